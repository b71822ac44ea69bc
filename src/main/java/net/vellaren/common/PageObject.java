/*
 * Holds the paging state of a list query: page size, current page and total item count, from which
 * repaginate derives the page count and the row window. The constructor and every setter call
 * repaginate, so the derived fields follow the inputs. initViewData stores the rows of the current
 * page and fills viewPages, and getAllViewPage builds a short label list with "..." gaps.
 */
package net.vellaren.common;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PageObject<T> {
	public static final int PAGESIZE_DEFAULT = 15;
	public static final int VIEW_NUM_DEFAULT = 5;
	private int pageSize;
	private int curPage;
	private int totalItem;
	private int totalPage;
	private int startRow;
	private int endRow;
	private List<T> datas;
	private List<String> viewPages = new ArrayList<String>();

	public List<T> getDatas() {
		return datas;
	}

	public void setDatas(List<T> datas) {
		this.datas = datas;
	}

	public List<String> getViewPages() {
		return viewPages;
	}

	public void setViewPages(List<String> viewPages) {
		this.viewPages = viewPages;
	}

	/**
	 * A null or non-positive curPage becomes 1, and a null pageSize becomes 15; repaginate
	 * replaces a pageSize below 1 with 15.
	 */
	public PageObject(Integer curPage, Integer pageSize, int totalItem) {
		if (curPage == null) {
			curPage = 1;
		}
		this.curPage = curPage;
		if (curPage <= 0) {
			this.curPage = 1;
		}
		
		if (pageSize == null) {
			pageSize = PAGESIZE_DEFAULT;
		}
		this.pageSize = pageSize;
		
		this.totalItem = totalItem;

		repaginate();
	}

	public PageObject(Integer curPage, int totalItem) {
		this(curPage, PAGESIZE_DEFAULT, totalItem);
	}

	public boolean isFirstPage() {
		return curPage <= 1;
	}

	public boolean isMiddlePage() {
		return !isFirstPage() && !isLastPage();
	}

	public boolean isLastPage() {
		// With totalPage 0 this is true even on page 1, so no next page is offered.
		return curPage >= totalPage;
	}

	public boolean isNextPageAvailable() {
		return !isLastPage();
	}

	/**
	 * @return 是否有上一页
	 */
	public boolean isPreviousPageAvailable() {
		return !isFirstPage();
	}

	public int getNextPage() {
		if (isLastPage()) {
			return totalPage;
		} else {
			return curPage + 1;
		}
	}

	public int getPreviousPage() {
		if (isFirstPage()) {
			return 1;
		} else {
			return curPage - 1;
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * 每页大小
	 * 
	 * @param pageSize
	 */
	public void setPageSize(int pageSize) {
		// Non-positive sizes become 20 here, whereas the constructor path falls back to 15.
		this.pageSize = (pageSize <= 0) ? 20 : pageSize;
		this.repaginate();
	}

	public int getCurPage() {
		return curPage;
	}

	/**
	 * 当前页
	 * 
	 * @param curPage
	 */
	public void setCurPage(int curPage) {
		// repaginate raises values below 1 to 1; values past totalPage are kept.
		this.curPage = curPage;
		this.repaginate();
	}

	public int getTotalItem() {
		return totalItem;
	}

	/**
	 * 总条目
	 * 
	 * @param totalItem
	 */
	public void setTotalItem(int totalItem) {
		this.totalItem = totalItem;
		this.repaginate();
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	private void repaginate() {
		if (pageSize < 1) {
			pageSize = PAGESIZE_DEFAULT;
		}

		if (curPage < 1) {
			curPage = 1;
		}

		// With totalItem of zero or less there is no page: totalPage and the rows are 0, and
		// isLastPage is true for every page.
		if (totalItem > 0) {
			// Ceiling division: 31 items at 15 per page gives 2 + 1 = 3 pages.
			totalPage = totalItem / pageSize + (totalItem % pageSize > 0 ? 1 : 0);
			// Zero-based, end-exclusive row range: page 3 at size 15 gives startRow 30 and endRow
			// 45, even when fewer items exist.
			endRow = curPage * pageSize;
			startRow = endRow - pageSize;
		} else {
			totalPage = 0;
			startRow = 0;
			endRow = 0;
		}
	}

	public static final String startSqlFlag = "rowBegin";
	public static final String lineSqlFlag = "rowNum";

	public void initViewData(int viewNum, List<T> datas) {
		setDatas(datas);
		initViewPage(viewNum);
	}

	public void initViewData(List<T> datas) {
		initViewData(VIEW_NUM_DEFAULT, datas);
	}

	/**
	 * Appends to the existing viewPages list rather than replacing it.
	 */
	public void initViewPage(int viewNum) {
		int viewStartPage = getCurPage();
		int beforeNum = 0;
		// Moves the start back at most viewNum/2 + 1 pages and never below 1: with viewNum 5 and
		// current page 10 it starts at 7.
		for (; viewStartPage > 1; viewStartPage--) {
			if (beforeNum++ >= viewNum / 2 + 1) {
				break;
			}
		}
		// Then adds up to viewNum consecutive pages, stopping at totalPage; from start 7 with 8
		// pages that gives 7 and 8.
		for (int j = 0, end = viewStartPage; j < viewNum && end <= getTotalPage(); j++, end++) {
			viewPages.add(end + "");
		}
	}
	
	/**
	 * Builds at most 7 page labels: first, last and current, filled outward from the current page.
	 * Gaps become "...". With no results the last page is page 1.
	 */
	public List<String> getAllViewPage(){
		int cur = getCurPage();
		// Treats zero pages as one, so an empty result still shows page 1.
		int max = Math.max(getTotalPage(), 1);
		
		// The TreeSet sorts the numbers and drops duplicates, as when cur equals 1 or max.
		TreeSet<Integer> views = new TreeSet<Integer>();
		views.add(1);
		views.add(max);
		views.add(cur);
		// With more than 7 pages, neighbours are added below and then above cur in turn until 7
		// numbers are held; cur 1 and max 11 give 1,2,3,4,5,6,11.
		if (max > 7) {
			int n = 1;
			while (views.size() < 7) {
				
				if (cur - n > 1) {
					views.add(cur-n);
				}
				if (views.size() == 7) {
					break;
				}
				if (cur + n < max) {
					views.add(cur+n);
				}
				
				n++;
			}
		} else {
			for (int i = 1; i <= max; i++) {
				views.add(i);
			}
		}
		
		List<String> rst = new ArrayList<String>();
		Integer last = null;
		for(Integer curNum : views) {
			if (last == null) {
				last = curNum;
			}
			
			// A jump of more than one between sorted numbers puts "..." in place of the later
			// number.
			if (curNum - last > 1) {
				rst.add("...");
			} else {
				rst.add(String.valueOf(curNum));
			}
			last = curNum;
		}
		// When the last label became "...", the label before it turns into "..." and the last
		// shows max: the example above ends as 1,2,3,4,5,...,11.
		if (rst.size() > 1 && rst.get(rst.size()-1).equals("...")) {
			rst.set(rst.size() - 2, "...");
			rst.set(rst.size() - 1, String.valueOf(max));
		}
		return rst;
	}
	
	/**
	 * Prints the labels for several pairs of current page and page count, at 10 items per page.
	 */
	public static void main(String[] args) {
		int cur = 1, max = 2;
		PageObject p = new PageObject(cur, 10, max*10);
		 List<String> views = p.getAllViewPage();
		 System.out.println("当前页数:" + cur + ",最大页数:" + max);
		 System.out.println(views);
		 for (cur = 1; cur < 12; cur += 2) {
			 for (max = 6; max < 12; max++) {
				 p = new PageObject(cur, 10, max*10);
				 views = p.getAllViewPage();
				 System.out.println("当前页数:" + cur + ",最大页数:" + max);
				 System.out.println(views);
			 }
		 }
	}

}

/*
 * Compares two directory trees by paths relative to their roots and returns the entries found only
 * on the left, only on the right, and on both sides. loopAll collects absolute file paths and, as
 * a side effect, every folder path; getAll then cuts the root prefix off both. A folder present on
 * only one side is reported as a single entry in place of everything under it.
 */
package net.vellaren.file.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.vellaren.file.entity.CompareResult;
import net.vellaren.file.entity.FileTree;
import net.vellaren.file.service.ListFileService;

public class CompareFile {

	public static void main(String[] args) {
		String leftFold = "/Users/demo/code/idea-recommend/sample-recommendcompute-service/sample-recommendcompute-server/src/main/java";
		String rightFold = "/Users/demo/Desktop/lib_hd";
		CompareResult cr = compare(leftFold, rightFold);
		System.out.println(leftFold + "多余文件:");
		System.out.println(cr.getLeftMore());
		System.out.println(rightFold + "多余文件:");
		System.out.println(cr.getRightMore());
	}

	public static CompareResult compare(String leftFold, String rightFold) {
		ListFileService listFileService = new ListFileService();
		FileTree leftTree = new FileTree(new File(leftFold), null);
		listFileService.fillChildren(leftTree);

		FileTree rightTree = new FileTree(new File(rightFold), null);
		listFileService.fillChildren(rightTree);

		Set<String> leftFolds = new HashSet<>();// leftFold向量差文件夹
		Set<String> rightFolds = new HashSet<>();// rightFold向量差文件夹
		// getAll also rewrites leftFolds in place to relative paths, so the folder sets are usable
		// only after these two calls.
		Set<String> leftFiles = new HashSet<>(getAll(new File(leftFold), leftFold, null, leftFolds));
		Set<String> rightFiles = new HashSet<>(getAll(new File(rightFold), rightFold, null, rightFolds));

		Set<String> sameFolders = new HashSet<>();// 两边都有的同名文件夹
		for (String folder : leftFolds) {
			if (rightFolds.contains(folder)) {
				sameFolders.add(folder);
			}
		}

		// Dropping the shared folders leaves in each set only the folders the other side lacks.
		for (String folder : sameFolders) {
			leftFolds.remove(folder);
			rightFolds.remove(folder);
		}
		// A folder inside another one-sided folder is part of that one entry.
		leftFolds.removeIf(f -> leftFolds.stream().anyMatch(o -> f.startsWith(o + File.separator)));
		rightFolds.removeIf(f -> rightFolds.stream().anyMatch(o -> f.startsWith(o + File.separator)));

		// Files under a one-sided folder are removed and the folder itself is then added, so "/a"
		// stands for both "/a/x.java" and "/a/b/y.java".
		leftFiles.removeIf(new Predicate<String>() {
			@Override
			public boolean test(String t) {
				for (String leftFold : leftFolds) {
					// The separator keeps folder "/a" from swallowing "/ab".
					if (t.startsWith(leftFold + File.separator)) {
						return true;
					}
				}
				return false;
			}
		});
		leftFiles.addAll(leftFolds);

		rightFiles.removeIf(new Predicate<String>() {
			@Override
			public boolean test(String t) {
				for (String rightFold : rightFolds) {
					if (t.startsWith(rightFold + File.separator)) {
						return true;
					}
				}
				return false;
			}
		});
		rightFiles.addAll(rightFolds);

		Set<String> same = new HashSet<>();
		for (String f : leftFiles) {
			if (rightFiles.contains(f)) {
				same.add(f);
			}
		}
		for (String f : rightFiles) {
			if (leftFiles.contains(f)) {
				same.add(f);
			}
		}
		// Entries seen on both sides are taken out of both result sets and kept only in same.
		for (String s : same) {
			leftFiles.remove(s);
			rightFiles.remove(s);
		}

		CompareResult cr = new CompareResult();
		cr.setLeftMore(leftFiles);
		cr.setRightMore(rightFiles);
		cr.setSameFiles(same);

		return cr;
	}

	/**
	 * Every path from loopAll must begin with prefix exactly; for example, prefix "/x/lib" turns
	 * "/x/lib/a/B.class" into "/a/B.class".
	 */
	public static List<String> getAll(File f, String prefix,String suffix, Set<String> folders) {
		List<String> cs = loopAll(f, folders);
		List<String> ncs = new ArrayList<>();
		for (String s : cs) {
			ncs.add(s.substring(prefix.length()));
		}
		Set<String> newFolders = new HashSet<>();
		for (String s : folders) {
			newFolders.add(s.substring(prefix.length()));
		}
		folders.clear();
		folders.addAll(newFolders);
		return ncs;
	}

	/**
	 * Recurses depth-first; a directory that cannot be listed contributes no entries, and folders
	 * collects absolute paths that getAll later shortens.
	 */
	public static List<String> loopAll(File f, Set<String> folders) {
		List<String> cs = new ArrayList<>();
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				if (c.isDirectory()) {
					folders.add(c.getAbsolutePath());
					cs.addAll(loopAll(c, folders));
				} else {
					cs.add(c.getAbsolutePath());
				}
			}
		}
		return cs;
	}

}

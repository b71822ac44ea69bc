package net.vellaren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PageObjectTest {

	static List<String> pages(int cur, int max) {
		// A total of max × 10 items at 10 per page gives exactly max pages.
		return new PageObject<Object>(cur, 10, max * 10).getAllViewPage();
	}

	@Test
	void allViewPageWindows() {
		// At most 7 entries are shown; the first and last pages always appear, and "..." stands
		// for each skipped run.
		assertEquals(List.of("1", "2"), pages(1, 2));
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), pages(3, 7));
		assertEquals(List.of("1", "2", "3", "4", "5", "...", "10"), pages(1, 10));
		assertEquals(List.of("1", "...", "4", "5", "6", "...", "10"), pages(5, 10));
		assertEquals(List.of("1", "...", "7", "8", "9", "10", "11"), pages(9, 11));
	}
}

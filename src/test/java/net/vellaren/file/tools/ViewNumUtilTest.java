package net.vellaren.file.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ViewNumUtilTest {

	@Test
	void timeViewAtUnitBoundaries() {
		// Below 1000 ms the value is shown in milliseconds. Seconds are truncated, not rounded:
		// 59999 ms gives "59秒".
		assertEquals("999毫秒", ViewNumUtil.getTimeView(999));
		assertEquals("1秒", ViewNumUtil.getTimeView(1000));
		assertEquals("59秒", ViewNumUtil.getTimeView(59999));
		assertEquals("1分0秒", ViewNumUtil.getTimeView(60000));
		assertEquals("59分59秒", ViewNumUtil.getTimeView(3599999));
		// From hours on only two units appear: 3725000 ms is 1 h 2 min 5 s, shown as "1小时2分".
		assertEquals("1小时2分", ViewNumUtil.getTimeView(3725000));
		assertEquals("23小时59分", ViewNumUtil.getTimeView(86399999));
		assertEquals("1天0小时", ViewNumUtil.getTimeView(86400000));
	}

	@Test
	void fileSizeViewAtUnitBoundaries() {
		// Below 1024 the value has one decimal and the unit B. Larger sizes have two decimals:
		// 1536 / 1024 = 1.50 KB.
		assertEquals("1023.0 B", ViewNumUtil.getFileSizeView(1023));
		assertEquals("1.00 KB", ViewNumUtil.getFileSizeView(1024));
		assertEquals("1.50 KB", ViewNumUtil.getFileSizeView(1536));
		assertEquals("1.00 MB", ViewNumUtil.getFileSizeView(1024 * 1024));
		assertEquals("1.00 GB", ViewNumUtil.getFileSizeView(1024L * 1024 * 1024));
		assertEquals("3.00 GB", ViewNumUtil.getFileSizeView(3L * 1024 * 1024 * 1024));
	}
}

/*
 * Formats millisecond durations and byte counts as short strings with Chinese unit names, using
 * the largest unit the value reaches.
 */
package net.vellaren.file.tools;

import java.text.DecimalFormat;

public class ViewNumUtil {

	public static String getTimeView(long time) {
		if (time < 1000) {
			return time + "毫秒";
		} else if (time < 60000) {
			return (time / 1000) + "秒";
		} else if (time < 3600000) {
			return (time / 60000) + "分" + ((time % 60000) / 1000) + "秒";
		} else if (time < 86400000) {
			// Lower units are truncated: 3,725,000 ms gives "1小时2分", dropping the remaining 5
			// seconds.
			return ((time / 1000) / 3600) + "小时" + (((time / 1000) % 3600) / 60) + "分";
		}
		return ((time / 1000) / 86400) + "天" + (((time / 1000) % 86400) / 3600) + "小时";
	}

	public static String getFileSizeView(long len) {// len字节
		double size = len * 1.0;
		DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
		if (len < 1024) {// 小于1024 不需要换算
			// Sizes under 1024 print the double unformatted, so 512 gives "512.0 B".
			return size + " B";
		} else if (len < 1024 * 1024) { // 小于1024*1024就显示KB
			// Larger sizes keep two decimals, so 1536 gives "1.50 KB".
			return df.format(size / 1024) + " KB";
		} else if (len < 1024 * 1024 * 1024) { // 小于1024*1024*1024就显示MB
			return df.format((size / 1024 / 1024)) + " MB";
		}else{	// 默认GB 单位
			return df.format((size / 1024 / 1024/1024)) + " GB";
		}
	}
}

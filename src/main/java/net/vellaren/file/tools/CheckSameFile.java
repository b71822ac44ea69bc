package net.vellaren.file.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class CheckSameFile {

	/**
	 * 文件内容的MD5,32位小写十六进制
	 */
	public static String getMD5Checksum(File file) throws Exception {
		// Every Java platform has to provide MD5, so this lookup does not fail in practice.
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			// The file is read 8 KB at a time, so its size is not bounded by memory.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// %02x keeps the leading zero of each byte, so the 16 digest bytes always give 32
			// characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}

/*
 * Copies a list of relative paths, read one per line from a text file, from a source root into a
 * target folder that is emptied first. The first pass checks that every listed path exists and
 * stops at the first missing one; only after that is the target deleted, recreated and filled.
 */
package net.vellaren.file.tools;

import cn.hutool.core.io.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class BakFiles {

	public static void main(String[] args) throws Exception {
		String parent = "/Users/demo/code/idea-recommend/sample-recommend-service/";
		String filePath = "/Users/demo/Desktop/bak.txt";
		String targetPath = "/Users/demo/Desktop/bakFiles/";
		File file = new File(filePath);
		BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), "UTF-8"));
		String tmp = null;
		while ((tmp = br.readLine()) != null) {
			File tmpFile = new File(parent + tmp);
			// Returning here leaves the existing target folder untouched.
			if (tmpFile.exists() == false) {
				System.out.println("没有文件:" + parent + tmp);
				return;
			}
		}
		br.close();
		br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		File target = new File(targetPath);
		if (target != null) {
			boolean delRst = FileUtil.del(target);
			if (delRst == false) {
				System.err.println("清理失败:"+target);
				return;
			}
		}
		target.mkdir();
		tmp = null;
		while ((tmp = br.readLine()) != null) {
			String targ = targetPath + tmp;
			// A directory is copied into the parent of its target path so it lands at the same
			// relative place; for example, "src/main" goes into "bakFiles/src".
			if (new File(parent + tmp).isDirectory()) {
				targ = new File(targ).getParent();
			}
			FileUtil.copy(parent + tmp, targ, true);
		}
		System.out.println("备份成功!");
		br.close();
	}
}

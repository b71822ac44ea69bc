/*
 * Builds a FileTree of one fixed folder and then deletes every directory named ".svn" found in it,
 * together with all its contents. fillChildren has to run first because delSvn only follows the
 * children lists that fillChildren sets.
 */
package net.vellaren.file.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.vellaren.file.entity.FileTree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelSvnFile {

	private static Log log = LogFactory.getLog(DelSvnFile.class);

	public static void main(String[] args) {
		File parent = new File(
				"/Users/demo/work/sample_公司/发布/svn_bak");
		FileTree ft = new FileTree(parent, null);
		fillChildren(ft);
		delSvn(ft);
	}

	/**
	 * Same walk as ListFile.fillChildren: directories are recursed, and an empty or unreadable
	 * directory gets an empty child list plus a warning.
	 */
	public static void fillChildren(FileTree parent) {
		List<FileTree> fileList = new ArrayList<FileTree>();
		if (parent != null) {
			File parentFile = parent.getFile();
			if (parentFile != null) {
				File[] files = parentFile.listFiles();
				if (files != null && files.length != 0) {
					for (File f : files) {
						FileTree sf = new FileTree(f, parent);

						if (f.isDirectory()) {
							fillChildren(sf);
						}
						fileList.add(sf);
					}
				} else {
					log.warn(parentFile.getPath() + " is empty!");
				}
			}
		} else {
			log.error("file is null " + parent);
		}
		parent.setChildren(fileList);
	}

	public static void delSvn(FileTree parent) {
		if (parent != null) {
			List<FileTree> sfList = parent.getChildren();
			if (sfList == null) {
				System.out.println(parent + " children is null");
			}
			for (FileTree sf : sfList) {// 下面是文件夹
				// A ".svn" folder is deleted whole and not descended into; other folders are
				// searched recursively, and plain files are ignored.
				if (sf.getFile().isDirectory() == true) {
					if (sf.getFile().getName().equals(".svn")) {
						deleteDir(sf.getFile().getAbsolutePath());
						System.out.println("del:"+sf.getFile().getAbsolutePath());
					} else {
						delSvn(sf);
					}
				}
			}
		}
	}

	/**
     * 删除文件夹 或 文件
     */
    public static void deleteDir(String dirPath) {
        // Children are removed before their folder because File.delete fails on a non-empty
        // directory; delete results are not checked.
        File file = new File(dirPath);
        if (file.isFile()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            // listFiles gives null for a missing or unreadable path, and then only the path itself
            // is attempted.
            if (files == null) {
                file.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteDir(files[i].getAbsolutePath());
                }
                file.delete();
            }
        }
    }
}

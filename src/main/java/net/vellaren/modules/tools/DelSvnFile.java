/*
 * Builds an in-memory tree of a directory and then deletes every directory named .svn inside it.
 * fillChildren walks the file system depth-first and gives each directory node a list of FileTree
 * children. delSvn walks only those lists, so fillChildren must run on the root first. deleteDir
 * then works on the disk path, removing contents before the directory.
 */
package net.vellaren.modules.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.vellaren.file.entity.FileTree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelSvnFile {
	private static Log log = LogFactory.getLog(DelSvnFile.class);

	public static void main(String[] args) {
		File parent = new File("/Users/exampleuser/code/eclipse-workspace/filemanager");
		FileTree ft = new FileTree(parent, null);
		fillChildren(ft);
		delSvn(ft);
	}

	/**
	 * Directories are filled recursively before being added to their parent's list. A directory
	 * that is empty or cannot be listed (listFiles returns null) still gets an empty list. Plain
	 * files are never passed back in, so their children are not set here.
	 */
	public static void fillChildren(FileTree parent) {
		List<FileTree> fileList = new ArrayList<>();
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

	/**
	 * Only directory children are checked. A .svn directory is deleted whole and not descended
	 * into, while any other directory is searched recursively.
	 */
	public static void delSvn(FileTree parent) {
		if (parent != null) {
			List<FileTree> sfList = parent.getChildren();
			if (sfList == null) {
				System.out.println(parent+" children is null");
			}
			for (FileTree sf : sfList) {
				if (sf.getFile().isDirectory()) {
					if (sf.getFile().getName().equals(".svn")) {
						deleteDir(sf.getFile().getAbsolutePath());
						System.out.println("del:" + sf.getFile().getAbsolutePath());
					} else {
						delSvn(sf);
					}
				}
			}
		}
	}

	/**
	 * Deletion goes depth-first, entries before their directory, because File.delete fails on a
	 * non-empty directory. Results of delete are ignored, so a failure is silent.
	 */
	public static void deleteDir(String dirPath) {
		File file = new File(dirPath);
		if (file.isFile()) {
			file.delete();
		} else {
			File[] files = file.listFiles();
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

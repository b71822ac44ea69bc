/*
 * Walks the disk recursively from a root into an in-memory FileTree. It skips /proc, /sys and the
 * Library folder in a home directory under "/User". While it walks, it counts the entries it adds
 * and records the current path, so another thread can poll progress. loopAllFile flattens a built
 * tree into a list, and printTree prints it indented with readable sizes.
 */
package net.vellaren.file.service;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.vellaren.file.entity.FileTree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class ListFileService {

    private static Log log = LogFactory.getLog(ListFileService.class);

    private DecimalFormat df = new DecimalFormat("0.##");

    private AtomicInteger fileNum = new AtomicInteger();

    private String curFilePath;


    /**
     * Replaces the counter rather than zeroing it, so call this before a new scan to start from 0.
     */
    public void reset() {
        this.fileNum = new AtomicInteger();
    }

    public Integer getFileNum() {
        return this.fileNum.get();
    }

    public String getCurFilePath(){
        return curFilePath == null ? "" : curFilePath;
    }

    /**
     * Recursion depth follows directory depth, and every non-null node gets a children list, empty
     * when listFiles returns null or nothing. That happens for files, empty folders and folders
     * that cannot be read.
     */
    public FileTree fillChildren(FileTree parent) {
        String userHome = System.getProperty("user.home");

        List<FileTree> fileList = new ArrayList<>();
        if (parent != null) {
            File parentFile = parent.getFile();


            if (parentFile != null) {
                File[] files = parentFile.listFiles();
                if (files == null || files.length == 0) {
                    log.debug(parentFile.getPath() + " is empty!");

                } else {
                    for (File f : files) {
                        curFilePath = f.getAbsolutePath();

                        // This is a plain string prefix test, so a sibling such as "/process" is
                        // skipped as well.
                        if(curFilePath != null && (curFilePath.startsWith("/proc") || curFilePath.startsWith("/sys"))){
                            log.info("curFilePath proc:" + curFilePath + " parent:" + f.getParentFile().getName());
                            continue;
                        }

                        // Both tests must hold: with home "/Users/a", "/Users/a/Library" is
                        // skipped and the walk never descends into it.
                        if(curFilePath != null && (curFilePath.startsWith("/User") && curFilePath.startsWith(userHome + File.separatorChar + "Library"))){
                            continue;
                        }

                        // Counts files and directories alike, but only those that pass the skips
                        // above.
                        fileNum.getAndIncrement();
                        FileTree sf = new FileTree(f, parent);

                        if (f.isDirectory()) {

                            fillChildren(sf);
                        }

                        fileList.add(sf);
                    }
                }

            }
        } else {
            log.error("file is null " + parent);
            return parent;
        }
        parent.setChildren(fileList);
        return parent;
    }


    /**
     * Lists the root, every directory and every file. A root holding one folder with two files
     * gives [root, folder, f1, f2], size 4. It needs each node's children set, as fillChildren
     * does.
     */
    public List<File> loopAllFile(FileTree parent){


        List<File> files = new ArrayList<>();
        if(parent == null || parent.getFile() == null){
            return files;
        }

        files.add(parent.getFile());
        for(FileTree ft : parent.getChildren()){
            if(ft.getFile().isDirectory()){
                files.addAll(loopAllFile(ft));
            }else{
                files.add(ft.getFile());
            }

        }

        return files;
    }


    /**
     * 打印文件树
     * @param tabNum 需要打印的 制表符数目
     */
    public void printTree(int tabNum, FileTree parent) {

        if (parent != null) {
            List<FileTree> sfList = parent.getChildren();

            if (sfList == null) {
                System.out.println(parent + " children is null");
                return;
            }

            for (FileTree sf : sfList) {
                for (int i = 0; i < tabNum; i++) {
                    System.out.print("\t");
                }
                System.out.println(sf.getFile().getName() + "\t" + formatSize(sf.getFile().length()));

                if (sf.getFile().isDirectory()) {
                    printTree(tabNum + 1, sf);
                }

            }
        } else {
            System.out.println("input is null");
        }
    }

    public static void main(String[] args) {
        String path = "/Users/demo/Documents/sample-app-1.0.0-SNAPSHOT";
        ListFileService service = new ListFileService();
        FileTree fileTree = service.fillChildren(new FileTree(new File(path), null));
        List<File> files = service.loopAllFile(fileTree);
        System.out.println(files.size());
    }


    /**
     * The "0.##" format drops trailing zeros, so 1536 gives "1.5KB" and 2048 gives "2KB". Anything
     * from 1 MB up stays in MB, so 5 GB gives "5120MB".
     */
    private String formatSize(long size){

        if(size < 1024){
            return size + "字节";
        }else  if(1024 <= size && size < 1024 * 1024){
            return df.format(size *1.0/1024) + "KB";
        }else{
            return df.format(size * 1.0/1024/1024) + "MB";
        }
    }

}

/*
 * Scans a directory tree and stores it through importFileTreeService, and reports progress from
 * shared static state. main reads -d and -p, builds the Spring context and calls storeFile on the
 * Main bean. storeFile lets only one scan run at a time: a second call returns at once while doing
 * is set. It may recreate the tables, then runs loopStore for each chosen root. loopStore fills a
 * FileTree through listFileService and then saves it, and the two phases are marked by stepScaned.
 * getStep and getInfo only read that state and the services' counters.
 */
package net.vellaren.file;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.vellaren.file.entity.FileTree;
import net.vellaren.file.service.ImportFileTreeService;
import net.vellaren.file.service.ListFileService;
import net.vellaren.file.tools.ViewNumUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class Main {
    private static Log log = LogFactory.getLog(Main.class);
    @Autowired
    private ImportFileTreeService importFileTreeService;
    @Autowired
    private ListFileService listFileService;

    public static void main( String[] args ) throws IOException {
        String path = null;
        Boolean delete = false;
        try {
            for (String arg : args) {
                if (arg != null) {
                    if (arg.startsWith("-d")) {
                        // "-dtrue" gives TRUE; any other suffix, including a bare "-d", gives
                        // false, because Boolean.valueOf accepts only "true" in any case.
                        delete = Boolean.valueOf(arg.substring(2));
                    } else if (arg.startsWith("-p")) {
                        // The path must follow the flag directly, as in "-p/data"; a separate
                        // "/data" argument is ignored.
                        path = arg.substring(2);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Boolean.valueOf never returns null, so only a missing -p leads to the usage text.
        // -dtrue empties the data first: storeFile then receives attach false.
        if (path != null && delete != null) {
            ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                    "classpath*:spring/spring-context.xml");
            Main m = context.getBean(Main.class);
            m.storeFile(path, !delete);
        }else {
            System.out.println("输入参数错误:");
            System.out.println("-d[true/false]\t true先删除数据库数据再插入,false不删除");
            System.out.println("-p[path]\tpath文件夹路径");
            System.out.println("例:-dfalse -p/Users/exampleuser/Downloads");
        }
    }

    /**
     * These static fields hold progress shared by every instance so that getStep can report on a
     * scan running elsewhere. storeFile checks and sets doing under the lock of Main.class.
     */
    public static volatile boolean doing = false;
    /**
     * This is false while files are being listed and true once loopStore has moved on to saving.
     */
    public static boolean stepScaned = false;
    public static String lastStoreInfo = "";
    static Calendar startTime = Calendar.getInstance();
    static String PREFIX = "jdbc:hsqldb:file:";

    public String getPath() throws IOException {
        String dbUrl = importFileTreeService.getDbUrl();
        try {
            // For "jdbc:hsqldb:file:/data/db" this returns "/data/db". A null or shorter URL
            // throws, and then the raw URL is returned below.
            return extractAddress(dbUrl);
        }catch (Exception e) {}
        return dbUrl;
    }

    public static String extractAddress(String url) {
        // This removes the first PREFIX.length() characters, which is 17, whatever the URL
        // actually starts with.
        return url.substring(PREFIX.length());
    }

    public String getInfo() throws IOException {
        return getPath() + getStep();
    }

    public String getStep() {
        // When idle, it reports the summary of the last finished loopStore and the file count left
        // from that run.
        if (!doing) {
            return "当前未运行。"+ lastStoreInfo + "扫描文件数:" + listFileService.getFileNum() + "\r\n";
        }
        // Elapsed time is measured from startTime, which storeFile resets when each run begins.
        String info = "已运行时间:"+ ViewNumUtil.getTimeView(Calendar.getInstance().getTimeInMillis()-startTime.getTimeInMillis()) + "<br/>";
        info += "扫描文件数:" + listFileService.getFileNum() + "\r\n";
        if (stepScaned) {
            info += "扫描文件完成,";
        }else {
            info += "扫描文件未完成,";
        }
        info += "最后扫描:" + listFileService.getCurFilePath() + "<br/>";
        info += importFileTreeService.getStepInfo() + "\r\n";
        return info;
    }

    public void createTable(Boolean attach) {
        // Only an explicit FALSE runs the create script, so null or TRUE keeps the existing data
        // and appends to it.
        if (attach != null && !attach) {
            importFileTreeService.createTable("/create_hsqldb.sql");
        }
    }

    private void loopStore(File file) {
        stepScaned = false;
        Calendar startLoopFile = Calendar.getInstance();
        FileTree sf = new FileTree(file, null);
        // The counter is reset for each root, so the file count and lastStoreInfo describe only
        // the most recent root.
        listFileService.reset();
        listFileService.fillChildren(sf);
        stepScaned = true;
        Calendar startStore = Calendar.getInstance();
        importFileTreeService.startSaveAll(sf);
        Calendar end = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        lastStoreInfo = "end time:"+sdf.format(end.getTime())+ "。 file num:" + listFileService.getFileNum() +
                " loop file time:" + (startStore.getTimeInMillis()-startLoopFile.getTimeInMillis())/1000 +
                " seconds. store time:" + (end.getTimeInMillis()-startStore.getTimeInMillis())/1000 + " seconds.";
        log.info(lastStoreInfo);
    }

    public void storeFile(String path,Boolean attach) {
        // The check and the set happen under one lock, so two concurrent callers cannot both pass.
        synchronized (Main.class) {
            if (doing) {
                return;
            }
            doing = true;
        }
        startTime = Calendar.getInstance();
        try {
            stepScaned = false;

            createTable(attach);

            if (StringUtils.isBlank(path)) {
                File[] root = File.listRoots();
                if (root != null) {
                    // With several roots, such as multiple drives, each is scanned whole. A single
                    // root is scanned child by child so the named system directories can be
                    // skipped.
                    if (root.length > 1) {
                        for (File f : root) {
                            loopStore(f);
                        }
                    } else {
                        File[] fs = root[0].listFiles();
                        for (File f : fs) {
                            String fileName = f.getName();
                            if (fileName.equals("proc") || fileName.equals("sys")) {
                                log.info("debug");
                                continue;
                            }
                            //跳过系统目录
                            if (fileName.equals("var") || fileName.equals("Library") || fileName.equals("System")
                                    || fileName.equals("private") || fileName.equals("Volumes") || fileName.equals("Applications")) {
                                continue;
                            }
                            loopStore(f);
                        }
                    }
                }
            } else {
                File file = new File(path);
                loopStore(file);
            }
        } finally {
            // The flag is cleared even when the scan throws, so a later storeFile call can still
            // start.
            doing = false;
        }
    }

    public static boolean getFlag() {
        return doing;
    }
}

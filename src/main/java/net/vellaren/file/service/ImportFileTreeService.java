/*
 * Writes a scanned FileTree into the file table depth first, one StoreFile record per node. Each
 * record is built with the MD5 service. A running count and a progress text let another caller
 * poll the save. Before use, createTable drops the file table, makes sure md5cache exists, and
 * runs a classpath SQL script over plain JDBC. At startup the configured JDBC URL is rewritten so
 * that the database path lands under the user's home directory.
 */
package net.vellaren.file.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Data;
import net.vellaren.file.entity.FileTree;
import net.vellaren.file.entity.StoreFile;
import net.vellaren.file.mapper.file.FileMapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Service;

@Data
@Service
public class ImportFileTreeService {

    private static Log log = LogFactory.getLog(ImportFileTreeService.class);

    @Autowired
    private DataSourceTransactionManager transactionManager;

    @Autowired
    private FileMapper fileMapper;

    @Autowired
    private Md5Service md5Service;


    @Value("${jdbc.driver}")
    private String driverClass;

    @Value("${jdbc.url}")
    private String dbUrl;

    @Value("${jdbc.username}")
    private String dbUsername;

    @Value("${jdbc.password}")
    private String dbPassword;

    /**
     * Count of saved nodes. The service is one shared instance, so the count carries over between
     * runs until startSaveAll clears it.
     */
    private int num = 0;

    private String stepInfo;

    /**
     * Gives "" before the first save has run, never null.
     */
    public String getStepInfo() {
        return stepInfo == null ? "" : stepInfo;
    }

    @PostConstruct
    public void setDbUrl(){
        if(StringUtils.isNotBlank(dbUrl)){
            // Splits at the last colon and puts the home directory before what follows it. For
            // example, "a:b:files" with home "/home/u" becomes "a:b:/home/u/files". The URL needs
            // at least one colon, because with none lastIndexOf gives -1 and substring(0, -1)
            // throws.
            dbUrl = dbUrl.substring(0, dbUrl.lastIndexOf(":")) + ":" + (System.getProperty("user.home") == null ? "" : System.getProperty("user.home") + "/") + dbUrl.substring(dbUrl.lastIndexOf(":") + 1);
        }
    }

    public String getDbUrl(){
        return dbUrl;
    }

    public void delete() {
        fileMapper.delete();
    }

    public List<String> queryFileByType(int type){
        return fileMapper.queryFileByType(type);
    }

    /**
     * Entry point for a fresh save, because it clears the counter that saveAll only increments.
     */
    public void startSaveAll(FileTree parent) {
        num = 0;

        saveAll(parent);

    }

    public void saveAll(FileTree parent) {

        if (parent != null) {
            StoreFile sf = new StoreFile(parent, md5Service);
            try {
                // A failed insert is only logged, and the walk goes on with the node's children.
                fileMapper.save(sf);
            } catch (Exception e) {
                log.error(e.getMessage());
            }

            stepInfo = "已保存:" + num + "个文件,当前保存文件:" + sf.getPath();
            // The post-increment logs at the 1st, 1001st and 2001st node, and so on. stepInfo
            // shows the count before the current node.
            if ((num++) % 1000 == 0) {
                log.info(stepInfo);
            }

            // Copies the id that the save left on the record back onto the tree node.
            parent.setId(sf.getId());
            List<FileTree> sfList = parent.getChildren();

            if (sfList != null) {

                loopSaveAll(sfList, parent);
            }

        }
    }

    /**
     * The branch tests the parent, not the child; the caller passes a node with children, and a
     * node only gets children when it is a directory, so each child is saved and counted through
     * saveAll.
     */
    private void loopSaveAll(List<FileTree> sfList, FileTree parent) {
        for (FileTree ft : sfList) {
            if (parent.getFile().isDirectory()) {
                saveAll(ft);
            } else {
                StoreFile sfc = new StoreFile(ft, md5Service);
                try {
                    fileMapper.save(sfc);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
                parent.setId(sfc.getId());
            }

        }
    }

    public void createTable(String createSqlFile){
        Connection conn = null;

        try {
            Class.forName(driverClass);

            conn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            Statement stm = conn.createStatement();

            StringBuffer sb = new StringBuffer();
            // The drop fails when the table does not exist yet, as on a first run; the failure is
            // logged and setup continues.
            try {
                stm.execute("drop table file");
            } catch (Exception e) {
                log.error(e.getMessage(),e);
            }
            // If md5cache already exists the create fails and is logged, so cached sums survive a
            // rebuild.
            try {
                stm.execute("create table md5cache(path varchar(1024)  PRIMARY KEY ,md5 varchar(64));");
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            conn.commit();

            BufferedReader br = new BufferedReader(new InputStreamReader(readFromResource(createSqlFile),"UTF-8"));
            String tmp = null;
            while ((tmp = br.readLine()) != null) {
                // Lines keep their line break, so the words on either side of it stay apart and a
                // "--" comment ends with its line.
                sb.append(tmp).append("\n");
            }
            br.close();
            // Splits naively on ";", so a semicolon inside a string literal or comment in the
            // script would cut a statement in two. The trim removes the final newline, so a script
            // ending "a;b;" splits into just "a" and "b", because split drops trailing empty
            // pieces.
            String[] sqls = sb.toString().trim().split(";");
            for (String sql : sqls) {

                // The first failing statement throws out of the loop, and the remaining statements
                // are skipped.
                stm.execute(sql);

            }
            conn.commit();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }finally {
            if(conn != null){
                try {
                    // Commits even after a failure, so the statements that already ran are kept.
                    conn.commit();

                    conn.close();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Tries the context class loader first, where the name is relative to the classpath root. It
     * then falls back to the class's own lookup, which without a leading "/" resolves relative to
     * this package. If both fail it returns null, and createTable's reader then throws, which its
     * catch logs.
     */
    public InputStream readFromResource(String resource) throws IOException{
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        log.info("thread getResrouce:" + in);
        if(in == null){
            in = this.getClass().getResourceAsStream(resource);
            log.info("class getResrouce:" + in);
        }

        return in;
    }
}

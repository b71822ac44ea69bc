package net.vellaren.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.vellaren.TestFiles;
import net.vellaren.file.service.ImportFileTreeService;
import net.vellaren.file.tools.DelFile;
import net.vellaren.proxyclient.Server;
import net.vellaren.worker.ContextUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class MainTest {

    /**
     * Static, so all tests in this class share one home and therefore one database.
     */
    @TempDir
    static Path home;

    static String userHome;

    @BeforeAll
    static void pointHomeAtTempFolder() {
        userHome = System.getProperty("user.home");
        // This must happen before Main or any context builds the database path from user.home.
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    /** the file database that the scan writes under the temporary home */
    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:hsqldb:file:" + home + "/filemanager/db/filedb", "SA", "");
    }

    /** PATH -> {ID, PARENT_ID, TYPE, IS_DIRECTORY, MD5} of the rows below root */
    static Map<String, Object[]> rows(Path root) throws Exception {
        Map<String, Object[]> rows = new HashMap<>();
        try (Connection conn = db()) {
            ResultSet rs = conn.createStatement().executeQuery("select * from file");
            while (rs.next()) {
                String path = rs.getString("PATH");
                // Only rows below root count, because other tests write into the same database.
                if (path.startsWith(root.toString())) {
                    // If a path appears twice, the merge function returns null, which removes it,
                    // so a duplicate row shows up as a missing key. The root itself maps to "".
                    rows.merge(root.relativize(Path.of(path)).toString(), new Object[] { rs.getObject("ID"),
                            rs.getObject("PARENT_ID"), rs.getObject("TYPE"), rs.getObject("IS_DIRECTORY"),
                            rs.getObject("MD5") }, (a, b) -> null);
                }
            }
        }
        return rows;
    }

    static Path scan(Path root, String delete) throws Exception {
        Main.main(new String[] { "-d" + delete, "-p" + root });
        return root;
    }

    static Path tree(Path tmp) throws Exception {
        Path root = tmp.resolve("tree");
        TestFiles.write(root, "a.txt", "sub/x.log", "sub/deep/A.java");
        // a.txt now holds the 5 bytes of "hello".
        Files.write(root.resolve("a.txt"), "hello".getBytes());
        return root;
    }

    @Test
    void scanStoresEveryFileAndFolder(@TempDir Path tmp) throws Exception {
        Map<String, Object[]> rows = rows(scan(tree(tmp), "true"));
        // The six rows are the root, a.txt, sub, sub/x.log, sub/deep and sub/deep/A.java.
        assertEquals(6, rows.size(), rows.keySet().toString());
        // Type codes: 3 for txt, 10 for log, 5 for java. IS_DIRECTORY is 1 for folders and 0 for
        // files.
        assertEquals(3, rows.get("a.txt")[2]);
        assertEquals(10, rows.get("sub/x.log")[2]);
        assertEquals(5, rows.get("sub/deep/A.java")[2]);
        assertEquals(1, rows.get("sub")[3]);
        assertEquals(0, rows.get("a.txt")[3]);
        // Regular files get an MD5 during the scan.
        assertEquals("5d41402abc4b2a76b9719d911017c592", rows.get("a.txt")[4]);
        assertEquals(rows.get("sub")[0], rows.get("sub/x.log")[1]);
        assertEquals(rows.get("sub/deep")[0], rows.get("sub/deep/A.java")[1]);
        // The root's id is the parent id of sub.
        assertEquals(rows.get("")[0], rows.get("sub")[1]);
    }

    @Test
    void deleteTrueReplacesTheRowsAndDeleteFalseAddsToThem(@TempDir Path tmp) throws Exception {
        Path root = scan(tree(tmp), "true");
        scan(root, "true");
        // A second -dtrue scan still leaves 6 rows, so true replaces the rows instead of adding to
        // them.
        assertEquals(6, rows(root).size());
        scan(root, "false");
        try (Connection conn = db()) {
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from file");
            rs.next();
            // The count is over the whole table, so -dtrue must have emptied all of it: 6 rows
            // from the true scan plus 6 from the false scan make 12.
            assertEquals(12, rs.getInt(1));
        }
    }

    @Test
    void createTableRunsAStatementSpreadOverLines() throws Exception {
        // createTable reads the resource from the classpath. The query below fails if a statement
        // written over several lines was not run.
        new ClassPathXmlApplicationContext("classpath*:spring/spring-context.xml")
                .getBean(ImportFileTreeService.class).createTable("/two_lines.sql");
        try (Connection conn = db()) {
            conn.createStatement().executeQuery("select count(*) from two_lines");
        }
    }

    @Test
    void noPathPrintsTheUsage() throws Exception {
        assertTrue(TestFiles.printed(() -> Main.main(new String[] { "-dtrue" })).contains("-p[path]"));
    }

    @Test
    void delFileRemovesTheRecordedLogFiles(@TempDir Path tmp) throws Exception {
        Path root = tree(tmp);
        TestFiles.write(root, "b.log");
        scan(root, "true");
        // DelFile works from the rows stored by the scan above. Only the .log files go; other
        // files stay.
        DelFile.main(new String[0]);
        assertFalse(Files.exists(root.resolve("b.log")));
        assertFalse(Files.exists(root.resolve("sub/x.log")));
        assertTrue(Files.exists(root.resolve("a.txt")));
        assertTrue(Files.exists(root.resolve("sub/deep/A.java")));
    }

    @Test
    void contextUtilsGivesTheDataSourceOfTheFileDatabase() throws Exception {
        // main fills the static context that is read on the next line.
        ContextUtils.main(new String[0]);
        DataSource ds = (DataSource) ContextUtils.context.getBean("dataSource");
        try (Connection conn = ds.getConnection()) {
            assertTrue(conn.getMetaData().getURL().startsWith("jdbc:hsqldb:file:" + home + "/filemanager/db/filedb"));
        }
        // This only checks that start returns without throwing.
        new Server().start();
    }
}

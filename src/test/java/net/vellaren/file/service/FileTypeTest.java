package net.vellaren.file.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FileTypeTest {

    @Test
    void typeCodesBySuffix() {
        // Suffixes match regardless of case.
        assertEquals(1, FileType.getType("jpg"));
        assertEquals(1, FileType.getType("JPG"));
        assertEquals(4, FileType.getType("asf"));
        assertEquals(5, FileType.getType("java"));
        // "DS_Store" is the suffix that StoreFile derives from ".DS_Store", because only what
        // follows the last dot is kept.
        assertEquals(8, FileType.getType("DS_Store"));
        assertEquals(10, FileType.getType("log"));
        // null gives -1 instead of throwing.
        assertEquals(-1, FileType.getType(null));
    }

    @Test
    void typeNamesByFileName() {
        // Only the last suffix counts, so "a.tar.gz" is classed by "gz".
        assertEquals("压缩", FileType.getTypeName("a.tar.gz"));
        assertEquals("文档", FileType.getTypeName("report.pdf"));
        assertEquals("图片", FileType.getTypeName("IMG_0001.JPG"));
        // A name with no dot, or null, gives "OTHER".
        assertEquals("OTHER", FileType.getTypeName("Makefile"));
        assertEquals("OTHER", FileType.getTypeName(null));
    }

    @Test
    void enumNamesByCode() {
        // -1 has a name, but a code with no constant gives null.
        assertEquals("未知", FileType.TYPE_ENUM.getName(-1));
        assertEquals("日志", FileType.TYPE_ENUM.getName(10));
        assertNull(FileType.TYPE_ENUM.getName(99));
    }
}

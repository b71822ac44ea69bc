package net.vellaren.file.entity;

import java.io.File;

import lombok.Data;
import net.vellaren.file.service.FileType;
import net.vellaren.file.service.Md5Service;

/**
 * 文件表的一行:一个文件或文件夹
 */
@Data
public class StoreFile {
    /**
     * 插入后由数据库生成
     */
    private Integer id;

    private Integer parentId;

    private String name;

    private String path;

    /**
     * FileType.TYPE_ENUM的code
     */
    private Integer type;

    /**
     * 字节数,文件夹为0
     */
    private long size;

    /**
     * 1文件夹,0文件
     */
    private Integer isDirectory;

    /**
     * Only for regular files, and only when an Md5Service is given.
     */
    private String md5;

    /**
     * parentId stays null for the root node, and also when the parent has not been stored yet.
     */
    public StoreFile(FileTree fileTree, Md5Service md5Service) {
        File file = fileTree.getFile();
        if (fileTree.getParent() != null) {
            this.parentId = fileTree.getParent().getId();
        }
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        // The suffix is whatever follows the last dot: "a.tar.gz" gives "gz". A name with no dot
        // gives -1 + 1 = 0, so the whole name is used, e.g. "Makefile".
        this.type = FileType.getType(name.substring(name.lastIndexOf(".") + 1));
        // length is read only for regular files, so folders always get 0.
        this.size = file.isFile() ? file.length() : 0;
        this.isDirectory = file.isDirectory() ? 1 : 0;
        if (md5Service != null && file.isFile()) {
            this.md5 = md5Service.getMd5(file);
        }
    }
}

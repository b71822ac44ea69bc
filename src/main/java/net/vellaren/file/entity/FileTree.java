package net.vellaren.file.entity;

import java.io.File;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 文件树节点
 */
@Data
public class FileTree {
    /**
     * 入库后的id,子节点以它作为父id
     */
    private Integer id;

    private File file;

    /**
     * Parent and children link both ways, so they stay out of toString, equals and hashCode.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private FileTree parent;

    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<FileTree> children;

    /**
     * Children are left null here. The parent's id is read later, by StoreFile, so the parent row
     * must be stored before its children.
     */
    public FileTree(File file, FileTree parent) {
        this.file = file;
        this.parent = parent;
    }
}

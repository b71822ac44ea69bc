/*
 * Holds a comparison of two file sets: paths only on the left, only on the right, in both, and a
 * note.
 */
package net.vellaren.file.entity;

import java.util.Set;

import lombok.Data;

/**
 * 文件比较结果
 */
@Data
public class CompareResult {
    /**
     * 左边多余
     */
    private Set<String> leftMore;
    /**
     * 右边多余
     */
    private Set<String> rightMore;
    /**
     * 相同的文件
     */
    private Set<String> sameFiles;

    private String info;
}

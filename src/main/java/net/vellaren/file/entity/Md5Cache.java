package net.vellaren.file.entity;

import lombok.Data;

/**
 * md5cache表的一行
 */
@Data
public class Md5Cache {
    private String path;

    private String md5;
}

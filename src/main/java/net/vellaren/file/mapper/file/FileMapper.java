/*
 * MyBatis mapper for stored file records, lookups by numeric file type code, and a cache pairing
 * file paths with MD5 sums.
 */
package net.vellaren.file.mapper.file;

import java.util.List;

import net.vellaren.file.entity.Md5Cache;
import net.vellaren.file.entity.StoreFile;

import org.apache.ibatis.annotations.Param;

public interface FileMapper {

    void delete();

    void save(StoreFile file);

    List<String> queryFileByType(@Param("type") int type);

    List<Md5Cache> queryMd5();

    void saveMd5(String path,String md5);


}

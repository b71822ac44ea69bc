/*
 * Caches MD5 sums by absolute path in a static map backed by the md5cache table. The first lookup
 * fills the map from the table. A path missing from the map is hashed, then written to both the
 * map and the table.
 */
package net.vellaren.file.service;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.vellaren.file.entity.Md5Cache;
import net.vellaren.file.mapper.file.FileMapper;
import net.vellaren.file.tools.CheckSameFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * MD5缓存
 */
@Service
public class Md5Service {

    private static Log log = LogFactory.getLog(Md5Service.class);

    private static Map<String,String> fileMd5 = new ConcurrentHashMap<>();
    @Autowired
    private FileMapper fileMapper;

    public void loadCache(){
        List<Md5Cache> rstList = fileMapper.queryMd5();
        for(Md5Cache m : rstList){
            fileMd5.put(m.getPath(),m.getMd5());
        }
    }

    public String getMd5(File file){

        // The map stays empty while the table is empty, so each call queries the table again until
        // one sum is stored.
        if(fileMd5.isEmpty()){
            loadCache();
        }
        // A missing or zero-length file returns "" without hashing.
        if(file == null || file.length() == 0){
            return "";
        }

        String md5 = fileMd5.get(file.getAbsolutePath());
        if(md5 == null){
            try {
                md5 = CheckSameFile.getMD5Checksum(file);
                if(md5 != null){
                    fileMd5.put(file.getAbsolutePath(),md5);

                    fileMapper.saveMd5(file.getAbsolutePath(),md5);
                }
            } catch (Exception e) {
                log.error(e.getMessage(),e);
            }
        }

        // Null when hashing threw or returned null; nothing is cached then, so the next call tries
        // again.
        return md5;

    }
}

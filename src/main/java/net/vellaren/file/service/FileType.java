/*
 * Sorts files into coarse categories, each with a numeric code and a Chinese label, by the suffix
 * of the file name. A suffix table is filled once when the class loads and ignores case.
 * getTypeName takes a whole file name and cuts the suffix after its last dot. getType expects the
 * bare suffix. Any suffix the table lacks falls back to OTHER, code -1.
 */
package net.vellaren.file.service;

import java.util.Map;
import java.util.TreeMap;

public class FileType {

    /**
     * 文件类型
     */
    public enum TYPE_ENUM {
        /**
         * UNKNOW and OTHER share code -1, so a code lookup cannot tell them apart.
         */
        UNKNOW(-1,"未知"),
        IMG(1,"图片"),
        MOVIE(2,"视频"),
        DOC(3,"文档"),
        MUSIC(4,"音乐"),
        CODE(5,"代码"),
        ZIP(6,"压缩"),
        EXE(7,"安装包"),
        TMP(8,"软件临时文件"),
        VPN(9,"VPN"),
        LOG(10,"日志"),
        OTHER(-1,"OTHER"),
        ;
        private Integer code;
        private String des;
        TYPE_ENUM(int code,String des){
            this.code = code;
            this.des = des;
        }

        public Integer getCode() {
            return code;
        }

        public String getDes() {
            return des;
        }

        /**
         * Returns the label of the first constant whose code matches, in declaration order, so -1
         * yields UNKNOW's "未知" rather than "OTHER"; an unused code such as 42 yields null.
         */
        public static String getName(int code) {
            for (TYPE_ENUM type : TYPE_ENUM.values()) {
                // getCode() returns an Integer, which is unboxed here, so the values are compared
                // rather than the object identities.
                if (type.getCode() == code) {
                    return type.getDes();
                }
            }

            return null;
        }
    }


    /**
     * Built once when the class loads; keys are suffixes without the dot, looked up whatever their
     * case.
     */
    private static Map<String, TYPE_ENUM> fileTypeMap = getFileTypes();

    /**
     * 加载文件类型
     */
    private static Map<String, TYPE_ENUM> getFileTypes() {

        // Later puts overwrite earlier ones: "asf" is listed under video and again under music,
        // and ends as MUSIC because the music loop runs later. The repeated "vqf" just writes the
        // same value twice.
        Map<String, TYPE_ENUM> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String[] img = new String[]{"bmp", "jpg", "jpeg", "png", "tiff", "gif", "pcx", "tga", "exif", "fpx", "svg", "psd",
                "cdr", "pcd", "dxf", "ufo", "eps", "ai", "raw", "wmf"};
        for (String key : img) {
            map.put(key, TYPE_ENUM.IMG);
        }

        String[] document = new String[]{"txt", "doc", "docx", "xls", "xlsx", "rtf", "wpd", "wps", "pdf", "ppt", "pptx",
                "csv", "numbers", "pages", "vsd", "eap", "xmind"};
        for (String key : document) {
            map.put(key, TYPE_ENUM.DOC);
        }

        String[] video = new String[]{"mp4", "avi", "mov", "wmv", "asf", "navi", "3gp", "mkv", "f4v", "rmvb", "webm"};
        for (String key : video) {
            map.put(key, TYPE_ENUM.MOVIE);
        }

        String[] music = new String[]{"mp3", "wma", "wav", "mod", "ra", "cd", "md", "asf", "aac", "vqf", "ape", "mid", "ogg",
                "m4a", "vqf"};
        for (String key : music) {
            map.put(key, TYPE_ENUM.MUSIC);
        }

        String[] codeSource = new String[]{"htm", "html", "css", "js", "java", "c", "class", "xml", "properties", "py", "jsp",
                "asp", "php", "sql", "jar", "yml","gitignore","jmx","json"};
        for (String key : codeSource) {
            map.put(key, TYPE_ENUM.CODE);
        }

        String[] zip = new String[]{"zip", "gz", "rar", "tar", "war"};
        for (String key : zip) {
            map.put(key, TYPE_ENUM.ZIP);
        }

        String[] exe = new String[]{"exe", "msi", "apk", "dmg", "bin", "cmd"};
        for (String key : exe) {
            map.put(key, TYPE_ENUM.EXE);
        }

        // The map ignores case, so "DS_Store" also matches "ds_store", and "JPG" matches "jpg".
        String[] tmpFile = new String[]{"svn-base","classpath","DS_Store","MF"};
        for (String key : tmpFile) {
            map.put(key, TYPE_ENUM.TMP);
        }

        String[] log = new String[]{"log"};
        for (String key : log) {
            map.put(key, TYPE_ENUM.LOG);
        }

        return map;
    }

    /**
     * 获取文件类型名称
     */
    public static String getTypeName(String fileName){
        if(fileName != null){
            // With no dot, lastIndexOf gives -1 and the +1 makes it 0, so the whole name is the
            // key. "Makefile" is looked up as "Makefile", ".gitignore" becomes "gitignore" (CODE),
            // and "a.tar.gz" becomes "gz" (ZIP).
            String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
            TYPE_ENUM typeEnum = fileTypeMap.get(suffix);
            if(typeEnum == null){
                // Unknown suffixes return OTHER's label "OTHER", never null.
                return TYPE_ENUM.OTHER.getDes();
            }
            return typeEnum.getDes();
        }
        return TYPE_ENUM.OTHER.getDes();
    }

    /**
     * 获取文件类型code
     */
    public static Integer getType(String suffix){

        if(suffix == null){
            return TYPE_ENUM.OTHER.getCode();
        }

        Integer code = null;
        TYPE_ENUM typeEnum = fileTypeMap.get(suffix);
        if(typeEnum != null){
            code = typeEnum.getCode();
        }

        if(code != null){
            return code;
        }
        return TYPE_ENUM.OTHER.getCode();
    }

}

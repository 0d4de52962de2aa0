/*
 * Holds the fixed key strings used to read app data out of JSON. APPS and MS name array entries,
 * APP and R name object entries, and the nested AppItem class lists one key per app property,
 * matching the fields of the model class that has the same name. Because the nested class is also
 * called AppItem, code that imports both must qualify one of them.
 */
package com.solletia.nscreen.mobile.model;

/**
 * 数据字段转换类
 * 分析Json数据时，转换使用
 * */
public class FieldNames {
    /**
     * Key-Array类
     * */
    public static final String APPS = "apps";
    public static final String MS = "ms";
    
    /**
     * Key-Object类
     * */
    public static final String APP = "app";
    public static final String R = "r";
    
    /**
     * App-Data类
     * */
    public class AppItem {
        /**
         * 应用项ID字段标识
         * */
        public static final String ID = "id";
        /**
         * Keys for the tag list, platform and time. Unlike ID, they start with a capital letter,
         * and JSON key lookups are case-sensitive, so they must be used exactly as written.
         */
        public static final String TAG = "Tag";
        public static final String PLATFORM = "Platform";
        public static final String TIME = "Time";
        /**
         * 应用名称字段标识
         * */
        public static final String NAME = "Name";
        
        /**
         * 应用显示名称字段标识
         * */
        public static final String DISPLAY_NAME = "DisplayName";
        
        /**
         * 应用版本名称字段标识
         * */
        public static final String EDITION = "Edition";
        
        /**
         * 应用图标字段标识
         * */
        public static final String ICON = "Icon";
        
        /**
         * 应用描述信息字段标识
         * */
        public static final String DESCRIPTION = "Description";
        
        /**
         * 应用详细信息字段标识
         * */
        public static final String DETAIL = "Detail";
        
        /**
         * 应用更新日志字段标识
         * */
        public static final String CHANGELOG = "ChangeLog";
        
        /**
         * 应用发行公司字段标识
         * */
        public static final String RELEASE_COMPANY = "ReleaseCompany";
        
        /**
         * 应用发行日期字段标识
         * */
        public static final String RELEASE_DATE = "ReleaseDate";
        
        /**
         * 应用兼容字段标识
         * */
        public static final String COMPATIBILITY = "Compatibility";
        
        /**
         * 应用示意图片字段标识
         * */
        public static final String IMAGES = "Image";
        
        /**
         * 应用更新模式字段标识
         * */
        public static final String UPDATE_MODE = "UpdateMode";
        
        /**
         * 应用安装模式字段标识
         * */
        public static final String INSTALL_MODE = "InstallMode";
        
        /**
         * 应用包名称字段标识
         * */
        public static final String PACKAGE = "Package";
        
        /**
         * 应用软件包大小字段标识
         * */
        public static final String PACKAGE_SIZE = "PackageSize";
    }
    
}

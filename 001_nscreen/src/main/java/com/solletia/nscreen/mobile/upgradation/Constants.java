package com.solletia.nscreen.mobile.upgradation;

public class Constants {
	/**
	 * Application state from local.
	 * <p>
	 * 本地4种状态：未安装、未下载，未安装、已下载，已安装、最新，已安装、有新版本
	 * 8种状态：
	 * <p> UNINSTALL_UNDOWNLOAD	: 从未在本地安装也从未下载
	 * <p> DOWNLOADING 正在下载
	 * <p> UNINSTALLED_DOWNLOADED_OLDVERSION	: 未安装、已下载老版本
	 * <p> UNINSTALLED_DOWNLOADED_NEWVERSION	: 未安装、已下载最新版本
	 * <p> INSTALLED_NEWVERSION		: 已安装本地最新版本（可能曾经下载/其余apk、从未下载）
	 * <p> INSTALLED_OLDVERSION_UNDOWNLOAD	: 已安装非最新版本，未下载
	 * <p> INSTALLED_OLDVERSION_DOWNLOADED_OLDVERSION	: 已安装非最新版本、已下载下老版本
	 * <p> INSTALLED_OLDVERSION_DOWNLOADED_NEWVERSION	: 已安装非最新版本、已下载最新版本
	 */
	public enum AppState{
		UNINSTALL_UNDOWNLOAD,	
		DOWNLOADING,
		UNINSTALLED_DOWNLOADED_OLDVERSION,	
		UNINSTALLED_DOWNLOADED_NEWVERSION,	
		INSTALLED_NEWVERSION,			
		INSTALLED_OLDVERSION_UNDOWNLOAD,		
		INSTALLED_OLDVERSION_DOWNLOADED_OLDVERSION,
		INSTALLED_OLDVERSION_DOWNLOADED_NEWVERSION;
	}
	 
	public enum DownLoadDataType{
		APKINFO,
		APKLIST,
		APK,
		BITMAP;
	}
	
	/**
	 * Exception type when downloading from remote service.
	 * 
	 * <p>
	 * network exception.
	 * <p>
	 * storage exception.
	 */
	public enum ExceptionType{
		NETWORK,
		STORAGE;
	}
	
	/**
	 * Joins the fields of user-data messages. A field containing this char can't be told apart
	 * from a separator.
	 */
	public static final char SPLIT_CODE = '\u2640';
	public static final String FILE_SAVE_PATH ="com.solletia.nscreen.mobile.dapingmu";
	public static final String APK_SUB_DIR = "APK";
	public static final String APP_INFO_FILE_NAME = "appinfo.txt";
	public static final String APP_LIST_JSON_FILE_NAME = "applist.txt";
	
	protected static String MAINURL = "http://update.vendor.example/";
	protected static String MAIN_URL_KEY ="MAINURL";
	/**
	 * %s takes the app Name, inserted as given, so it must already be URL-safe.
	 */
	public static String APK_JSON_URL_SUFFIX =  "/application/getAppInfo?&Name=%s&Platform=Android";	
	/**
	 * %s takes the tag; page=1 with size=all asks for the whole list in one page.
	 */
	public static String APK_LIST_JSON_URL_SUFFIX = "/application/getTagListNodes?Tag=%s&Platform=Android&page=1&size=all";
	
	protected static String PROPERTIESPATH = "constant.properties";
	
	protected static final int CONNECTION_TIMEOUT = 5000;
	protected static final int TIMEOUT = 30000;
	protected static final int READER_TIMEOUT = 5000;
	protected static final String GET = "GET";

}

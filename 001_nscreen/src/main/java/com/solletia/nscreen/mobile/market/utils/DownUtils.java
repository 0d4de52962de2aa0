/*
 * Names saved files after package names by turning each '.' into Constants.SPLIT_CODE, and keeps
 * them in Constants.FILE_SAVE_PATH under the external storage root. It also reads version data
 * from installed packages and downloaded APKs through PackageManager. isPackageDownloaded and
 * AppStateManager depend on getApkPath producing the same name each time for a package. Missing
 * information comes back as null or -1, and compareVersionName compares dotted version names.
 */
package com.solletia.nscreen.mobile.market.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * 下载工具类，本应用是根据包名作为唯一标识，因此各种工具计算都避免不了使用包名
 *
 */
public class DownUtils {
	// 应用包名--》文件路径与文件名
	public static String getApkPath(String packageName) {
		// packageName must be non-null; the result is null when storage is not mounted.
		return getFilePath(packageName.replace('.', Constants.SPLIT_CODE)+".apk");
	}

	// 应用包名--》文件路径与文件名
	public static String getFilePath(String fileUrl, String packageName) {
		// The suffix comes from the URL but the base name from the package, so a URL ending in
		// ".png" gives the package name with SPLIT_CODE separators plus ".png".
		String suffix=getSuffixFromUrl(fileUrl);
		return getFilePath(packageName.replace('.', Constants.SPLIT_CODE)+"."+suffix);
	}

	/**
	 * Uses only the last element, so the array must be non-empty.
	 */
	public static String getImagePathJsonPath(String[] urlstrings){
		String string=getFilePath(urlstrings[urlstrings.length-1]);
		return string;
	}

	protected static String getSuffixFromUrl(String url){
		if(url == null){
			return null;
		}

		// Returns the text after the last dot; split drops trailing empty parts, so "a.b." gives
		// "b", and a string without dots is returned whole.
		String[] strings=url.split("\\.");
		return strings[strings.length-1];
	}

	public static String getFileNameFromUrl(String url){
		if(url == null){
			return null;
		}

		// Returns the last path segment, so "d/e/f.apk" gives "f.apk"; "a/b/" gives "b" because
		// trailing empty parts are dropped.
		String[] strings=url.split("/");
		return strings[strings.length-1];
	}

	public static String getFilePath(String filename) {
		// Returns null when no storage is mounted or the name is blank.
		if (FileUtils.getSDPath() == null || filename == null || "".equals(filename.trim())) {
			return null;
		}
		String file_path = FileUtils.getSDPath() + "/"+Constants.FILE_SAVE_PATH;
		File file = new File(file_path);
		if (!file.exists()) {
			// mkdir creates only the last directory level, which is enough here because the
			// storage root already exists.
			file.mkdir();
		}
		return file_path + "/" + filename;
	}

	// 获取下载文件的版本号 versionName
	public static String getDownloadedApkVersionName(Context context, String apkPath) {
		// "".endsWith(s) is true only for an empty s, so this is an emptiness test on the trimmed
		// path.
		if (apkPath == null || "".endsWith(apkPath.trim())) {
			return null;
		}
		if (!apkPath.endsWith(".apk")) {
			return null;
		}
		// getPackageArchiveInfo parses the file itself; a missing or unparsable APK yields null.
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			return packageInfo.versionName;
		}
		return null;
	}

	// 获取下载文件的版本号 versionCode
	public static int getDownloadedApkVersionCode(Context context, String apkPath) {
		if (apkPath == null || "".endsWith(apkPath.trim())) {
			return -1;
		}
		if (!apkPath.endsWith(".apk")) {
			return -1;
		}
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			return packageInfo.versionCode;
		}
		return -1;
	}

	// 获取本地安装包的versionName
	public static String getInstalledApkVersionName(Context context,String packageName) {
		PackageInfo packageInfo = getPackageInfo(context,packageName);
		if (packageInfo != null) {
			return packageInfo.versionName;
		}
		return null;
	}

	// 获取本地安装包的versionCode
	public static int getInstalledApkVersionCode(Context context , String packageName ) {
		PackageInfo packageInfo = getPackageInfo(context,packageName);
		if (packageInfo != null) {
			return packageInfo.versionCode;
		}
		// -1 means not installed, which any positive server version exceeds.
		return -1;
	}

	// 获取本应用的安装包信息
	public static PackageInfo getPackageInfo(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		if(applicationInfo==null){
			return null;
		}else{
			return getPackageInfo(context,applicationInfo.packageName);
		}

	}
	//获得对应包名的安装apk信息
	public static PackageInfo getPackageInfo(Context context,String packageName) {
		PackageInfo packageInfo = null;
		if(context == null || packageName == null || "".endsWith(packageName.trim())){
			return null;
		}
		try {
			// NameNotFoundException means the package is not installed, so null is the "not
			// installed" answer that AppStateManager relies on.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return packageInfo;
	}

    /**
     * 判断该应用是否已下载
     *
     * @param packageName
     * @return
     */
    public static boolean isPackageDownloaded(String packageName) {
        String filePath = getApkPath(packageName);
        boolean result = false;
        if (filePath != null){
			File saveFile = new File(filePath);
			Log.d("cc","filePath="+filePath+" "+saveFile.exists()+" "+saveFile.isFile());
			// A directory at the APK path does not count as a download.
			if(saveFile.exists() && saveFile.isFile()){
				result = true;
			}
        }
        return result;
    }

	/**
	 * 比较两个版本号大小，格式为 A.B ....
	 * @param serviceVersion  服务器返回版本号
	 * @param appVersion  应用当前版本号
	 * @return  若 serviceVersion 大于 appVersion , true  or  false
	 */
	public static boolean compareVersionName(String serviceVersion , String appVersion) {
		// A null appVersion always means a newer service version; a null serviceVersion against a
		// present appVersion, or equal strings, gives false.
		if((appVersion == null && serviceVersion ==null) || (appVersion == null && serviceVersion != null)){
			return true;
		}
		if(appVersion != null && serviceVersion == null){
			return false;
		}
		if(serviceVersion.equals(appVersion)){
			return false;
		}

		String[] apps = appVersion.split("\\.");
		String[] services = serviceVersion.split("\\.");
		int maxLeng = 0;
		int appLen = apps.length;
		int serLen = services.length;
		// When the segment counts differ the loop is skipped and the result is true, so service
		// "1.2.0" against app "1.2" gives true.
		maxLeng = appLen > serLen ? appLen : serLen;
		// TODO 有待改进
		if(appLen == serLen){
			// Segments compare numerically from left to right and the first difference decides, so
			// "1.10" beats "1.2"; a non-numeric segment gives false.
			for (int i = 0; i < maxLeng; i++) {
				int app ;
				int service ;
				try {
					app = Integer.valueOf(apps[i]);
					service = Integer.valueOf(services[i]);
				} catch (NumberFormatException e1) {
					return false;
				}

				if(service > app){
					return true;
				}
				if(service < app){
					return false;
				}
			}
			return false;
		}
		// 段数不同时视为有新版本
		return true;
	}
  
}

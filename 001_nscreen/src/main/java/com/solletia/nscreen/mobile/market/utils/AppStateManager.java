/*
 * Classifies an app by package name into an integer state from 256 to 263. It checks, in turn, the
 * download progress map, whether the package is installed, and the version code of any downloaded
 * APK against serviceVersion.
 */
package com.solletia.nscreen.mobile.market.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;

public class AppStateManager {
    public static final String TAG = "AppStateManager";
    
	/**
	 * 获取应用的状态
	 * 
	 * @param context
	 * @param packageName
	 *            当前应用包名
	 * @param serviceVersion
	 *            服务器返回的版本
	 * @return 应用状态码
	 */
	public static int getAppState(Context context, String packageName, int serviceVersion) {
		// 没安装,也没下载
		int currentAppState = 256;
		// Blank names return 256, the "nothing" state, before any lookup.
		if(packageName == null || "".equals(packageName.trim())){
			Log.e(TAG, "yh package name = null or \"\"");
			return 256;
		}
		// A progress value from 0 to 99, or -2 for a queued task, gives 257; 100 or any other
		// value falls through to the version checks.
		if(DownloadManager.getInstance(context).getDownloadAppMap().get(packageName)!=null){
			if((DownloadManager.getInstance(context).getDownloadAppMap().get(packageName)>=0 && DownloadManager.getInstance(context).getDownloadAppMap().get(packageName)<100)||
					DownloadManager.getInstance(context).getDownloadAppMap().get(packageName) == -2 /*进入等待队列*/)
			// 正在下载
			return 257;
		}
		
		Log.d(TAG, "yh serviceVersion="+serviceVersion+"  packageName="+packageName);
		// 有没安装过
		PackageInfo packageInfo = DownUtils.getPackageInfo(context, packageName);
		if (packageInfo != null) {
			// 当前版本
			int currentVersionCode = DownUtils.getInstalledApkVersionCode(context, packageName);
			Log.d("cc","serviceVersion="+serviceVersion+" localVersion="+currentVersionCode+"packageName="+packageName);
			// 安装了，但有更新版本
			if (serviceVersion > currentVersionCode) {
				// 有文件
				if (DownUtils.isPackageDownloaded(packageName)) {
					// An unreadable file gives -1, which is below any positive serviceVersion. For
					// example, with server 5 and installed 3, a file code of 4 gives 262 and a
					// file code of 5 gives 263.
					int apkCode = DownUtils.getDownloadedApkVersionCode(context, DownUtils.getApkPath(packageName));
					// 有文件，文件版本低于服务器版本
					if (serviceVersion > apkCode) {
						currentAppState = 262;
					}else{
						// 有文件，文件版本不低于服务器版本
						currentAppState = 263;
					}
					
				}else{// 没文件
					
					currentAppState = 261;
				}
			}else{// 安装了，版本最新
				// Reached when the installed code equals or exceeds serviceVersion.
				currentAppState = 260;
			}
		} else { // 没安装过
		    
		    Log.d(TAG,"yh pagccccc="+DownUtils.isPackageDownloaded(packageName));
			// 有文件
			if (DownUtils.isPackageDownloaded(packageName)) {
				// 比较当前版本与本地文件版本
				int apkVersionCode = DownUtils.getDownloadedApkVersionCode(context, DownUtils.getApkPath(packageName));
				// 文件版本较低，结果：有更新
				if (serviceVersion > apkVersionCode) {
					// For example, server 7 with a downloaded file of code 6 gives 258, while a
					// file of code 7 or 8 gives 259.
					currentAppState = 258;
				} else {// 文件版本较高
					currentAppState = 259;
				}
			} else {
				// 什么都没有
				currentAppState = 256;
			}
		}
		return currentAppState;
	}
}

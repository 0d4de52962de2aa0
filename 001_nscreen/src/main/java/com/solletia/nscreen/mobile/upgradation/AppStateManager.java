/*
 * Classifies an app into an AppState by combining an in-memory map of download flags with the
 * installed package version and the version of any downloaded apk, all read through DownUtils.
 * setAppState records flags into the shared static map under the class lock, and getAppState
 * checks that map before looking at the device.
 */
package com.solletia.nscreen.mobile.upgradation;

import android.content.Context;

import com.solletia.nscreen.mobile.upgradation.Constants.AppState;

import java.util.HashMap;

/**
 * Computes the local state of apps.
 * 
 * <p>
 * record app's download state.
 */
public class AppStateManager {
	private static final String TAG = "AppStateManager";

	private static volatile HashMap<String, AppState> mState = new HashMap<String, AppState>();

	
	public static AppState getAppState(Context context,String pkg, String version) {
	    // A null or blank package name yields UNINSTALL_UNDOWNLOAD without any lookups.
	    AppState mAppState = AppState.UNINSTALL_UNDOWNLOAD;
		if (pkg == null || "".equals(pkg.trim())){
			return mAppState;
		}
		mAppState = AppStateManager.getAppState(pkg);
		// A recorded DOWNLOADING state wins over installed or downloaded files.
		if (AppState.DOWNLOADING.equals(mAppState)){
		    mAppState = AppState.DOWNLOADING;
		} else if (DownUtils.getPackageInfo(context, pkg) != null){
		    String cVersionName = DownUtils.getInstalledApkVersionName(context, pkg);
		    // A true compareVersionName(version, installed) marks the installed copy as old; the
		    // downloaded apk is then compared with version the same way to choose between the two
		    // downloaded states.
		    if (DownUtils.compareVersionName(version, cVersionName)){
		        if (DownUtils.isPackageDownloaded(pkg)){
                    String subVersioName = DownUtils.getDownloadedApkVersionName(context, DownUtils.getApkPath(pkg));
                    if (DownUtils.compareVersionName(version, subVersioName)){
                        mAppState = AppState.INSTALLED_OLDVERSION_DOWNLOADED_OLDVERSION;
                    } else {
                        mAppState = AppState.INSTALLED_OLDVERSION_DOWNLOADED_NEWVERSION;
                    }
		        } else {
		            mAppState = AppState.INSTALLED_OLDVERSION_UNDOWNLOAD;
		        }
		    } else {
		        mAppState = AppState.INSTALLED_NEWVERSION;
		    }
		} else if (DownUtils.isPackageDownloaded(pkg)){
		    String subVersioName = DownUtils.getDownloadedApkVersionName(context, DownUtils.getApkPath(pkg));
		    if (DownUtils.compareVersionName(version, subVersioName)){
		        mAppState = AppState.UNINSTALLED_DOWNLOADED_OLDVERSION;
		    } else {
		        mAppState = AppState.UNINSTALLED_DOWNLOADED_NEWVERSION;
		    }
		} else {
		    mAppState = AppState.UNINSTALL_UNDOWNLOAD;
		}
		return mAppState;
	}
	
	/**
	 * Returns compareVersionName(downloaded, installed) only when the package is both installed
	 * and downloaded; any other case, including a blank name, gives false.
	 */
	public static boolean compareLocalAndDownloadVersion(Context context, String pkg){
		if (pkg == null || "".equals(pkg.trim())){
			return false;
		}
		if (DownUtils.getPackageInfo(context, pkg) != null){
		    String cVersionName = DownUtils.getInstalledApkVersionName(context, pkg);
			if (DownUtils.isPackageDownloaded(pkg)){
                    String subVersioName = DownUtils.getDownloadedApkVersionName(context, DownUtils.getApkPath(pkg));
                    return DownUtils.compareVersionName( subVersioName,cVersionName);
            }
		}
		return false;
	}	
	
	protected static synchronized void setAppState(String pkg, AppState state){
		mState.put(pkg, state);
	}
	
	protected static synchronized AppState getAppState(String pkg){
		// Returns null when nothing has been recorded for pkg.
		return mState.containsKey(pkg)?mState.get(pkg):null;
	}
}

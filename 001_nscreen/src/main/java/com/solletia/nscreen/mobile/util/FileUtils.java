package com.solletia.nscreen.mobile.util;

import android.os.Environment;

import java.io.File;

public class FileUtils {

	/**
	 * Returns the external storage root path, or null when storage is not mounted.
	 */
	public static String getSDPath() {
		// 判断sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			// 获取根目录
			File sdDir = Environment.getExternalStorageDirectory();
			return sdDir.getAbsolutePath();
		}
		return null;
	}

	/**
	 * create/enter sub directory in the ExternalStorageDirectory.
	 * 
	 * @param dirname
	 *            subDirName
	 * @return the subDirectory pathname, or the ExternalStorageDirectory
	 *         pathname if dirname is null or the directory cannot be created
	 */
	public static String getSubDir(String dirname) {
		String ret = null;
		String sdcard = getSDPath();
		if (sdcard == null) {
			return null;
		}
		ret = sdcard;
		if (dirname != null) {
			String filepath = new StringBuilder().append(sdcard).append("/")
					.append(dirname).append("/").toString();
			File file = new File(filepath);
			if (file.exists() && file.isDirectory()) {
				ret = file.getAbsolutePath();
			} else if (file.mkdir()) {
				ret = file.getAbsolutePath();
			}
		}
		return ret;
	}
	
	/**
	 * 判断是否存在sdcard
	 */
	public static boolean hasSdcard(){
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			return true;
		}else{
			return false;
		}
	}
}

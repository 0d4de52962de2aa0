/*
 * Static helpers for media listings: a mounted external storage check, the parent directory name
 * of a path, a size in kilobytes and a millisecond duration as hh:mm:ss. getDirName calls
 * hasSdcard first, so it returns null whenever storage is not mounted.
 */
package com.solletia.nscreen.mobile.video.utils;

import android.os.Environment;

public class MediasUtils {

	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { // 判断sd卡是否存在
			return true;
		}
		return false;
	}
	
	public static String getDirName(String path) {
		String back = null;
		if (!hasSdcard() || path == null || "".equals(path.trim())) {
			return back;
		}
		// For example, "/sdcard/Movies/a.mp4" splits to four parts and gives "Movies"; a path with
		// no slash is returned unchanged.
		String[] temp = path.split("/");
		if(temp.length < 2){
			return path;
		}else{
			back = temp[temp.length-2];
		}
		return back;
	}
	
	public static String getSizeName(long fileSize) {
		String back = "0";
		if (fileSize == 0) {
			return back;
		} else {
			// Truncating division plus one, so 100 bytes gives "1k" and 2048 gives "3k".
			back = ((int) (fileSize / 1024) + 1) + "k";
		}
		return back;
	}

	public static String getDurationTimeString(long time) {
		String back = null;
		if (time == 0) {
			back = "0";
			return back;
		} else {
			// Less than one second after this returns null; 3725000 ms gives "01:02:05".
			time = time / 1000;
			if (time >= 1) {
				int hour = (int) (time / 3600);
				int minute = (int) (time % 3600) / 60;
				int second = (int) (time % 60);

				String hourStr, minuteStr, secondStr;
				if (hour < 10) {
					hourStr = "0" + hour;
				} else {
					hourStr = "" + hour;
				}
				if (minute < 10) {
					minuteStr = "0" + minute;
				} else {
					minuteStr = "" + minute;
				}
				if (second < 10) {
					secondStr = "0" + second;
				} else {
					secondStr = "" + second;
				}
				back = new String(hourStr + ":" + minuteStr + ":" + secondStr);
			} else {
				return back;
			}
		}
		return back;
	}
}

package com.solletia.nscreen.mobile.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统相关工具类
 */
public class SystemUtility {
	private static final String TAG = "SystemUtility";

	/** File systems of removable cards and USB disks. */
	private static final String[] STORAGE_TYPES = { "vfat", "exfat", "ntfs", "fuse", "sdcardfs" };

	/**
	 * The mount points of external storage (SD cards, USB disks) read from /proc/mounts: those
	 * under /mnt/ or /storage/ with a card file system; empty when none is mounted.
	 */
	public static String[] findExternalPath() {
		List<String> paths = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// device mount-point type options ...
				String[] fields = line.split("\\s+");
				if (fields.length < 3
						|| !(fields[1].startsWith("/mnt/") || fields[1].startsWith("/storage/"))
						|| paths.contains(fields[1])) {
					continue;
				}
				for (String type : STORAGE_TYPES) {
					if (type.equals(fields[2])) {
						paths.add(fields[1]);
						break;
					}
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "findExternalPath: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return paths.toArray(new String[paths.size()]);
	}
}

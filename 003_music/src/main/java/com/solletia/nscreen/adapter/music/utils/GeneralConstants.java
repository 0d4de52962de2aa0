/*
 * Holds shared string constants and the local cache folders for songs, lyrics and thumbnails, all
 * built under one storage root that is chosen once when the class loads.
 */
package com.solletia.nscreen.adapter.music.utils;

import android.os.Environment;

public class GeneralConstants {

	public static final String REMOTE_APP_ID = "com.solletia.nscreen.adapter.music";
	public static final String SEPARATOR = "/";
	public static final String POINT = ".";
	public static final String LYRIC_SUFFIX = "lrc";
	public static final String UTF_8 = "UTF-8";

	/** 歌曲与歌词存放本地路径 */
	private static final String DOWNLOAD_MUSIC_CACHE_PATH = getStorageDirectory()+"/qvod/adapter.music.cache/";
	/**
	 * Static fields initialize in textual order, so these depend on the cache root above being set
	 * first; each path ends with a separator, so file names can be appended directly.
	 */
	public static final String DOWNLOAD_SONG_PATH = DOWNLOAD_MUSIC_CACHE_PATH + "songs/";
	public static final String DOWNLOAD_LYRIC_PATH = DOWNLOAD_MUSIC_CACHE_PATH + "lyric/";
	public static final String DOWNLOAD_THUMB_PATH = DOWNLOAD_MUSIC_CACHE_PATH + "thumb/";
	
    /** 获取sd卡路径，如果没有取手机路径 */
	private static String getStorageDirectory() {  
		  // Uses external storage when its state is mounted and the data directory otherwise; the
		  // choice is fixed for the process because the paths are static finals.
		  return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 
				  Environment.getExternalStorageDirectory().getAbsolutePath() : 
					  Environment.getDataDirectory().getAbsolutePath();
    }
}

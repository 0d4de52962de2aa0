package com.solletia.nscreen.mobile.audio.utils;

public class MediaConstants {
	public final static String UNKNOWN_STRING = "<unknown>";
	public final static String HTTPSERVER_HEAD = "http://";
	public final static String LYRIC_SUFFIX = "lrc";
	public final static String IS_PODCAST = "is_podcast";
	
	/**
	 * Package name and APK file name of the remote adapter app.
	 */
	public final static String REMOTE_APP_PACKAGE = "com.solletia.nscreen.adapter.music";
	public final static String REMOTE_APP_FILE_NAME = "N+Music_Adapter.apk";
	
	public final static String MUSIC_CONFIG_NAME = "music_config";
	public final static String BOOKMARK = "bookmark";

}

/*
 * Shared separator strings, an HTTP scheme prefix, a one-character split marker and the Android
 * package names of the video, music and photo remote apps, all exposed as static final values so
 * that other classes can refer to them without creating an instance.
 */
package com.solletia.nscreen.mobile.image;

public class UtilConstants {

	public static final String DOUBLE_COLON = "::";
	public static final String BACKSLASH = "/";
	public static final String COLON = ":";
	public static final String SEMICOLON = ";";
	public static final String HTTPSERVER_HEAD = "http://";
	/**
	 * A single char rather than a String, unlike the separators above, so it goes where a char is
	 * needed, such as String.split-free indexOf searches.
	 */
	public static final char SPLIT_CODE = '♀';

	public static final String REMOTE_APP_VIDEO_PACKAGE_NAME = "com.solletia.nscreen.adapter.player";
	public static final String REMOTE_APP_MUSIC_PACKAGE_NAME = "com.solletia.nscreen.adapter.music";
	public static final String REMOTE_APP_PHOTO_PACKAGE_NAME = "com.solletia.nscreen.adapter.media";

}

/*
 * String parts for building HTTP addresses, plus the package names of two remote adapter
 * applications.
 */
package com.solletia.nscreen.mobile.video.utils;

public class UtilConstants {

	public static final String BACKSLASH 						= "/";
	public static final String COLON 							= ":";
	public static final String HTTPSERVER_HEAD 					= "http://";
	
	
	public static final String REMOTE_APP_ITVPLAYER_PACKAGE_NAME  	= "com.solletia.nscreen.adapter.player";	// 远程应用 itvplayer 包名
	public static final String REMOTE_APP_NAVI_BROWSER_PACKAGE_NAME = "com.solletia.nscreen.adapter.navi";		// 远程应用 Navi 包名
	

}

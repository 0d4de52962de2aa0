/*
 * Names for remote launches: the intent action string and the extra key that carries the URI.
 */
package com.solletia.nscreen.mobile.navi.utils;

public class RemoteConstants {
	public static final String REMOTE_APP_PACKAGE_NAME = "com.solletia.nscreen.adapter.navi";
	public static String REMOTE_APP_ITVPLAYER_PACKAGE_NAME = "com.solletia.nscreen.intent.action.remote_internet_navigation";
	public static String REMOTE_URI = "REMOTE_URI";
}

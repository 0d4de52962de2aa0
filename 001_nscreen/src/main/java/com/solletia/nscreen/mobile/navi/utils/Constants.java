/*
 * Shared string constants for the start page and blank page addresses.
 */
package com.solletia.nscreen.mobile.navi.utils;

public class Constants {
	public static final String URL_ABOUT_START = "about:start";
	public static final String URL_ABOUT_BLANK = "about:blank";
}

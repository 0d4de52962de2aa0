/*
 * Wraps android.util.Log: the lowercase methods write only while ISDEBUG is true, and the
 * uppercase ones always write.
 */
package com.solletia.nscreen.adapter.music.utils;

public class LOG {
	
	private static final String TAG = "QVOD_MUSIC_ADAPTER";
	
	/**
	 * Only the lowercase methods check this flag; the uppercase methods below ignore it.
	 */
	private static boolean ISDEBUG = true;
	
	public static void i(String tag, String str)
	{
		if(ISDEBUG)
			android.util.Log.i(tag, str);
	}
	public static void w(String tag, String str)
	{
		if(ISDEBUG)
			android.util.Log.w(tag, str);
	}
	public static void d(String tag, String str)
	{
		if(ISDEBUG)
			android.util.Log.d(tag, str);
	}
	public static void e(String tag, String str)
	{
		if(ISDEBUG)
			android.util.Log.e(tag, str);
	}
	
	//直接将参数内容打印
	public static void I(String tag, String str) {
		android.util.Log.i(tag, str);
	}

	public static void W(String tag, String str) {
		android.util.Log.w(tag, str);
	}

	public static void D(String tag, String str) {
		android.util.Log.d(tag, str);

	}
	public static void E(String tag, String str) {
		android.util.Log.e(tag, str);
	}

}

/*
 * Wraps android.util.Log: the lowercase methods log only while ISDEBUG is true, and the uppercase
 * methods log every time, whatever the flag.
 */
package com.solletia.nscreen.mobile.audio.utils;

import android.util.Log;

public class LOG {
	private static final String TAG = "QVOD_MUSIC_ADAPTER";
	private static boolean ISDEBUG = true;
	
	public static void i(String tag,String info) {
		if(ISDEBUG){
			Log.i( tag,info);
		}
		
	}
	
	public static void w(String tag,String info) {
		if(ISDEBUG){
			Log.w( tag,info);
		}
		
	}
	
	public static void d(String tag,String info) {
		if(ISDEBUG){
			Log.d( tag,info);
		}
	}
	
	public static void e(String tag,String info) {
		if(ISDEBUG){
			Log.e( tag,info);
		}
	}
	
	/**
	 * The uppercase variants skip the ISDEBUG check, so they still log if the flag is turned off.
	 */
	public static void I(String tag,String info) {
		Log.i( tag,info);
	}
	
	public static void W(String tag,String info) {
		Log.w( tag,info);
	}
	
	public static void D(String tag,String info) {
		Log.d( tag,info);
	}
	
	public static void E(String tag,String info) {
		Log.e( tag,info);
	}
}

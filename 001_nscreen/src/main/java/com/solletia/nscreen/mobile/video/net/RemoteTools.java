/*
 * Declares only a private log tag, with no methods or other state.
 */
package com.solletia.nscreen.mobile.video.net;

public class RemoteTools {
	
	private static final String TAG = "RemoteTools";
	
}

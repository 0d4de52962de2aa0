package com.solletia.nscreen.client.net;

import java.lang.reflect.Method;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Tells whether the phone serves as a Wi-Fi hotspot.
 */
public class WifiAp {
	private static final String TAG = "WifiAp";

	private WifiManager wifiManager;

	public WifiAp(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean IsWifiApEnabled() {
		try {
			Method method = WifiManager.class.getMethod("isWifiApEnabled");
			return (Boolean) method.invoke(wifiManager);
		} catch (Exception e) {
			Log.w(TAG, "isWifiApEnabled: " + e);
			return false;
		}
	}
}

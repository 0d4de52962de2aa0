package com.solletia.nscreen.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class PeerTools {
	private static final String TAG = "PeerTools";

	/**
	 * The IPv4 address of this device: the Wi-Fi address, else the first non-loopback IPv4 address
	 * of an interface, else null.
	 */
	public static String getLocalIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
		if (ip != 0) {
			return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
					+ ((ip >> 24) & 0xFF);
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getLocalIpAddress", e);
		}
		return null;
	}

	/**
	 * The subnet broadcast address of the first interface that has one, or "255.255.255.255". The
	 * system property nscreen.broadcast, when set, is used instead.
	 */
	public static String getBcastAddress() {
		String configured = System.getProperty("nscreen.broadcast");
		if (configured != null) {
			return configured;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InterfaceAddress a : ni.getInterfaceAddresses()) {
					if (a.getBroadcast() != null) {
						return a.getBroadcast().getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getBcastAddress", e);
		}
		return "255.255.255.255";
	}

	/** Hands the APK file to the system's package installer; false when there is none or no file. */
	public static boolean installApk(Context context, String apkPath) {
		File apk = new File(apkPath);
		if (!apk.isFile()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "installApk", e);
			return false;
		}
	}
}

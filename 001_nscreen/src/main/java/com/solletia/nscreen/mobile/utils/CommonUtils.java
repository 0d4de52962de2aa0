package com.solletia.nscreen.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.image.PicUtils;
import com.solletia.nscreen.mobile.util.NetworkUtils;
import com.solletia.nscreen.mobile.util.NscreenUtils;

import java.util.Formatter;
import java.util.Locale;

/**
 * 公共工具类
 */
public class CommonUtils {

	/** The remote player is muted; flipped by the mute buttons of the remote screens. */
	public static boolean isMute = false;

	private static Context mContext;

	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
	private static final Object[] sTimeArgs = new Object[5];

	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Marks an intent for the TV as sent by this app; the TV hands the marks back in its player
	 * status, which tells our own playback from another sender's.
	 */
	public static Intent addSRCMessage(Intent intent) {
		intent.putExtra("SRC_PROTOCOL", "smartplay");
		intent.putExtra("SRC_PLATFORM", "Android");
		intent.putExtra("SRC_APP", mContext.getPackageName());
		intent.putExtra("DEVICE_ID", getLocalMacAddress());
		return intent;
	}

	/**
	 * 设置歌曲时间显示格式, e.g. 75 s gives "1:15" and 3725 s "1:02:05".
	 */
	public static String makeTimeString(long secs) {
		String durationformat = mContext.getString(secs < 3600 ? R.string.durationformatshort
				: R.string.durationformatlong);

		// Clears the previous result, since the Formatter keeps appending to the same builder.
		sFormatBuilder.setLength(0);

		final Object[] timeArgs = sTimeArgs;
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;

		return sFormatter.format(durationformat, timeArgs).toString();
	}

	/** True while the phone is attached to a TV box. */
	public static boolean isEnableRemote(Context context) {
		String id = PeerClientAdapter.getInstance(context).getAttachedPeerID();
		return id != null && !"".equals(id);
	}

	/** Named as its callers use it: true when the network is up. */
	public static boolean isNetworkError(Context context) {
		return NetworkUtils.isNetworkValid(context);
	}

	/**
	 * The host of a URL, e.g. "http://10.0.0.5:4369/a.mp3" gives "10.0.0.5"; "" when the text
	 * has no "scheme://".
	 */
	public static String getIpFromUrl(String url) {
		int start = url == null ? -1 : url.indexOf("://");
		if (start < 0) {
			return "";
		}
		start += 3;
		int end = start;
		while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '/') {
			end++;
		}
		return url.substring(start, end);
	}

	/** The Wi-Fi MAC address, "" when unknown. */
	public static String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}

	public static String getLocalIpAddress(Context context) {
		return PicUtils.getIpAddress(context);
	}

	public static String getLocalIpAddress() {
		return PicUtils.getIpAddress(mContext);
	}

	public static String urlEncode(String url) {
		return NscreenUtils.urlEncode(url);
	}
}

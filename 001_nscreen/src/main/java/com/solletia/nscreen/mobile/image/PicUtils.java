package com.solletia.nscreen.mobile.image;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solletia.nscreen.mobile.utils.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class PicUtils {

	private static String tok;

	/**
	 * 获得ip地址；
	 * 
	 * @param ctx
	 *            Context上下文对象
	 * @return {@link String}ip地址
	 */
	public static String getIpAddress(Context ctx) {
		String ipAddress = "";

		if (ctx != null) {
			String tempIpAddress = getWifiIpAddress(ctx);

			if (tempIpAddress == null || "".equals(tempIpAddress) || "0.0.0.0".equals(tempIpAddress)) {
				ipAddress = getLocalIpAddress();
			} else {
				ipAddress = tempIpAddress;
			}
		}

		return ipAddress;
	}

	/**
	 * 组合命令和filepath，形成url (会对文件路径进行编码)
	 * 
	 * @param context
	 *            上下文
	 * @param command
	 *            指令
	 * @param path
	 *            文件本地路径
	 * @return {@link String} 文件的url
	 */
	public static String getFileUrlWithCommand(Context context, String command, String path) {
		StringBuilder url = new StringBuilder();
		return url.append(command).append((char) '♀').append(getFileUrlNoCommand(context, path)).toString();
	}

	/**
	 * 重新组装url，对文件路径进行编码
	 * 
	 * @param context
	 *            上下文
	 * @param path
	 *            文件
	 * @return {@link String} 重新组装的url
	 */
	public static String getFileUrlNoCommand(Context context, String path) {
		return getFileUrlNoCommand(context, path, false);
	}

	/**
	 * 重新组装url
	 * 
	 * @param context
	 *            上下文
	 * @param path
	 *            文件本地路径
	 * @param isEncoding
	 *            文件名是否编码，保留此参数
	 * @return {@link String} 重新组装的url
	 */
	private static String getFileUrlNoCommand(Context context, String path, boolean isEncoding) {
		
		StringBuilder url = new StringBuilder();
		url.append("http://");
		url.append(getIpAddress(context));
		url.append(":");
		url.append(FileUtils.HTTPSERVER_PORT);
		// Text after the first "::" is kept unencoded. For example, "/sdcard/a b.jpg::3" becomes
		// ".../sdcard/a%20b.jpg::3", and a path without "::" gets a trailing "::".
		String[] pathArray = path.split("::");
		if (pathArray != null && pathArray.length > 1) {
			url.append(urlEncode(pathArray[0]) + "::" + pathArray[1]);
		} else {
			url.append(urlEncode(pathArray[0]) + "::");
		}

		return url.toString();
	}

	/**
	 * 对文件名进行编码，逐级编码
	 * 
	 * @param url
	 *            文件本地路径
	 * @return {@link String} 编码后的文件名
	 */
	private static String urlEncode(String url) {
		StringBuilder urlB = new StringBuilder();
		// Returning the delimiters as tokens keeps slashes literal and lets spaces become %20,
		// since URLEncoder would turn a space into "+". Every other segment is UTF-8 form-encoded,
		// so "a&b" becomes "a%26b".
		StringTokenizer st = new StringTokenizer(url, "/ ", true);
		while (st.hasMoreTokens()) {
			tok = st.nextToken();
			if (tok.equals("/")) {
				urlB.append("/");
			} else if (tok.equals(" ")) {
				urlB.append("%20");
			} else {
				try {
					urlB.append(URLEncoder.encode(tok, "UTF-8"));
				} catch (UnsupportedEncodingException uee) {
				}
			}
		}
		return urlB.toString();
	}

	/**
	 * 获取本地的ip地址
	 * 
	 * @return {@link String} ip地址
	 */
	private static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback address, in enumeration order, whose text passes
			// isIPV4Address, so IPv6 addresses are skipped. Returns "" if none matches or if the
			// enumeration throws SocketException.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ipAddress = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress() && isIPV4Address(ipAddress)) {
						return ipAddress;
					}
				}
			}
		} catch (SocketException ex) {
		}

		return "";
	}

	/**
	 * 判断是否为ipv4的ip地址
	 * 
	 * @param address
	 *            ip地址
	 * @return {@link Boolean} true or false
	 */
	private static boolean isIPV4Address(String address) {
		boolean matches = false;
		if (address != null) {
			String ipmatches = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
			matches = address.matches(ipmatches);
		}
		return matches;
	}

	/**
	 * 获取无线网络的ip
	 * 
	 * @param context
	 *            上下文
	 * @return {@link String} 无线网络的ip地址
	 */
	private static String getWifiIpAddress(Context context) {
		String ipadressString = "";
		if (context != null) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			int i = info.getIpAddress();
			ipadressString = (i & 0xff) + "." + ((i >> 8) & 0xff) + "." + ((i >> 16) & 0xff) + "." + ((i >> 24) & 0xff);
			if (ipadressString == null) {
				ipadressString = "";
			}
		}
		return ipadressString;
	}

}

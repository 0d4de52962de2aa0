/*
 * Checks for, compares and installs an app on a remote peer reached through a PeerClientAdapter,
 * and posts usage statistics over HTTP. Installing copies an apk from the assets into a folder on
 * external storage and serves that folder over a local NanoHTTPD server. It then asks the peer to
 * install from the URL-encoded path, deletes the copy on success and stops the server.
 * existsRemoteApp stores the peer's reported version in the static remoteAppVersion, which
 * isVersionMatch reads straight after calling it, so the two share state across all callers.
 */
package com.solletia.nscreen.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.core.net.NanoHTTPD;
import com.solletia.nscreen.mobile.upgradation.DownUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;

import org.json.JSONException;

/**
 * nscreen相关功能工具类
 */
public class NscreenUtils {
	/**
	 * Result codes returned by existsRemoteApp, isVersionMatch and installRmoteApp.
	 */
	public static final int SUCCESS = 0;
	/** 失败 */
	public static final int FAIL = -1;
	public static final int NETERROR = 1;

	private static final String TAG = "NscreenUtils";

	/**
	 * Last version string the peer reported; overwritten on every existsRemoteApp call with a
	 * non-null adapter.
	 */
	private static String remoteAppVersion = null;

	/**
	 * Port on which NanoHTTPD serves REMOTE_APP_SDCARD_DIR while an install is in progress.
	 */
	private static final int HTTPSERVER_PORT = 7169;

	/**
	 * Computed once when the class loads; copyAppToSD writes here and the HTTP server uses it as
	 * its root.
	 */
	private static final String REMOTE_APP_SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qvod/nscreen/apk/";

	/**
	 * 判断远端是否存在指定应用,并存在可用连接
	 */
	public static int existsRemoteApp(PeerClientAdapter peerClientAdapter, String appName) {

		int resultCode = FAIL;

		if (peerClientAdapter != null) {
			// A null reply maps to NETERROR, the literal "NameNotFoundException" maps to FAIL, and
			// any other string counts as the installed version.
			remoteAppVersion = peerClientAdapter.getAppVersion(appName);
			Log.d(TAG, "existsRemoteMusicApp remoteAppVersion111:" + remoteAppVersion);
			if (remoteAppVersion == null) {
				resultCode = NETERROR;
			} else if (remoteAppVersion.equals("NameNotFoundException")) {
				resultCode = FAIL;
			} else {
				resultCode = SUCCESS;
			}
		} else {
			resultCode = NETERROR;
		}
		return resultCode;
	}

	/**
	 * 判断指定应用的版本是否一致
	 */
	public static int isVersionMatch(PeerClientAdapter peerClientAdapter, String appName, Context context,
			String compareVersion) {

		int resultCode = FAIL;
		// This call refreshes remoteAppVersion, which the comparison below reads; when the app is
		// missing the stored value is "NameNotFoundException", so a normal version string gives
		// FAIL.
		int exitsCode = existsRemoteApp(peerClientAdapter, appName);

		if (exitsCode == NETERROR) {
			resultCode = NETERROR;
		} else {
			Log.d(TAG, "isVersionMatch remoteAppVersion:" + remoteAppVersion);
			Log.d(TAG, "isVersionMatch compareVersion:" + compareVersion);
			// compareVersion must be non-null, since equals is called on it; remoteAppVersion can
			// be null only in the NETERROR branch handled above.
			if (compareVersion.equals(remoteAppVersion)) {
				resultCode = SUCCESS;
			} else {
				resultCode = FAIL;
			}
		}
		return resultCode;
	}

	/**
	 * Copies the asset named appName to external storage, serves it, asks the peer to install it,
	 * then cleans up; it returns FAIL if the copy or the server start fails.
	 */
	public static int installRmoteApp(PeerClientAdapter peerClientAdapter, Context context, String appName) {

		int resultCode = FAIL;
		String appSdCardPath = REMOTE_APP_SDCARD_DIR + appName;
		boolean success = copyAppToSD(context, appSdCardPath, appName);
		if (success) {
		 	
			// 需解决url中存在空格的问题
			NanoHTTPD.stopServer();
			try {
				// The server is stopped first so that this start serves the apk folder; if
				// startServer throws, the method returns FAIL without calling the peer.
				NanoHTTPD.startServer(HTTPSERVER_PORT, new File(REMOTE_APP_SDCARD_DIR));
			} catch (IOException e) {
				e.printStackTrace();
				return resultCode;
			}
			// The local file path, not a full http URL, is encoded and sent; for example "/sd
			// card/x.apk" becomes "/sd%20card/x.apk".
			String appURL = urlEncode(appSdCardPath);
			int loc_appVersionCode = peerClientAdapter.installApp(appURL, 30000);
			// A reply of -1 from installApp is the only outcome treated as failure; the copied apk
			// is kept in that case.
			if (loc_appVersionCode != -1) {
				deleteSDFile(appSdCardPath);
				resultCode = SUCCESS;
			}
			// Runs after both success and failure of installApp, so the server only lives for the
			// duration of one install.
			NanoHTTPD.stopServer();
		}
		return resultCode;
	}

	/**
	 * 打开远端连接页面
	 */
	public static void openConnectUI(Context context) {
		Intent intent = new Intent("com.solletia.nscreen.DEVICES");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static String urlEncode(String url) {
		StringBuffer urlB = new StringBuffer();
		// With returnDelims true, each "/" and " " comes back as its own token; slashes are kept,
		// spaces become %20, and every other run is UTF-8 URL-encoded, e.g. "a+b" becomes "a%2Bb".
		StringTokenizer st = new StringTokenizer(url, "/ ", true);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("/")) {
				urlB.append("/");
			} else {
				if (tok.equals(" ")) {
					urlB.append("%20");
				} else {
					try {
						urlB.append(URLEncoder.encode(tok, "UTF-8"));
					} catch (UnsupportedEncodingException ex) {
					}
				}
			}
		}
		Log.d(TAG, "urlEncode urlB:" + urlB.toString());
		return urlB.toString();
	}
	
	public static String getLocalAppVersion(Context context) {
		// Stays "" when the app's own package cannot be found.
		String appVersion = "";
		PackageManager packManager = context.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packManager.getPackageInfo(context.getPackageName(), 0);
			appVersion = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	public static void showToast(Context context, int strId) {
		Toast.makeText(context, strId, Toast.LENGTH_LONG).show();
	}

	/**
	 * 将assets下的应用copy到sd卡上
	 */
	private static boolean copyAppToSD(Context context, String destFileName, String fileName) {

		boolean success = false;
		AssetManager assetManager = context.getAssets();
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			// mkdirs builds the whole path if it is missing; fileName is used both as the asset
			// name and as the file name in that folder.
			File file_des_dir = new File(REMOTE_APP_SDCARD_DIR);
			if (!file_des_dir.exists()) {
				file_des_dir.mkdirs();
			}
			File file = new File(destFileName);
			is = assetManager.open(fileName);

			byte[] by = new byte[1024];
			int len = 0;
			fos = new FileOutputStream(file);

			// Copies in 1024-byte chunks; success becomes true only after the whole stream has
			// been written and flushed.
			while ((len = is.read(by)) != -1) {
				fos.write(by, 0, len);
			}
			fos.flush();

			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failed close of one still lets the other
			// close.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return success;
	}

	/**
	 * 解压文件
	 */
	private static boolean upzipFile(String zipName, String targetDirName) {

		// Adds a trailing separator so entry names can be appended directly to form paths.
		if (!targetDirName.endsWith(File.separator)) {
			targetDirName += File.separator;
		}
		boolean success = false;
		try {
			Log.d(TAG, "解压缩" + zipName + "开始！");
			java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zipName);
			byte[] buffer = new byte[512];
			int bytes_read = 0;
			Enumeration<? extends ZipEntry> entrys = zipFile.entries();
			while (entrys.hasMoreElements()) {
				java.util.zip.ZipEntry zn = (java.util.zip.ZipEntry) entrys.nextElement();
				String entryName = zn.getName();
				String targetFileName = targetDirName + entryName;
				if (zn.isDirectory()) {
					File f = new File(targetFileName);
					f.mkdirs();
				} else {
					// Parent folders are created for every file entry, because a file entry can
					// come before, or without, its folder entry.
					File f = new File(targetFileName).getParentFile();
					f.mkdirs(); // 产生目录
					File targetFile = new File(targetFileName);
					Log.d(TAG, "正在创建文件：" + targetFile.getAbsolutePath());
					FileOutputStream os = new FileOutputStream(targetFile);
					InputStream is = zipFile.getInputStream(zn);

					while ((bytes_read = is.read(buffer)) != -1) {
						os.write(buffer, 0, bytes_read);
					}

					os.close();
					is.close();
				}
			}
			// Reached only if every entry was extracted; any IOException skips it and the method
			// returns false.
			success = true;
			Log.d(TAG, "解压缩" + zipName + "成功！");
		} catch (IOException err) {
			Log.e(TAG, "解压缩" + zipName + "失败: " + err);
		}

		return success;
	}

	/**
	 * 删除指定文件
	 */
	private static void deleteSDFile(String filePathAndName) {

		File file = new File(filePathAndName);
		// A missing file is skipped quietly; the log line is written either way.
		if (file.exists()) {
			file.delete();
		}
		Log.d(TAG, "deleteSDFile is success.....");
	}
	
	/**
	 * 向服务端发送统计数据
	 */
	public static void sendStatisticsToService(Context context,String staticUrl) {
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		// A null context sends nothing.
		if (context != null) {
			try {
				URL url = new URL(staticUrl);
                conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setDoInput(true);
	            conn.setDoOutput(true);
	            conn.setRequestMethod("POST");
	            PackageInfo info = null;
				info = DownUtils.getPackageInfo(context);
				outStream = new DataOutputStream(conn.getOutputStream());
				writeJsonData(outStream,info);
				// Calling getResponseCode makes the POST complete and reads the reply; the code
				// itself is not checked.
				conn.getResponseCode();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if (conn != null) {
					conn.disconnect();
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Writes {"version": versionName, "packagename": packageName} to out and returns the writer,
	 * or null when out or info is null.
	 */
	private static JSONWriter writeJsonData(DataOutputStream out, PackageInfo info) {
		JSONWriter writer = null;
		if (out != null && info != null) {
			String versioncode = info.versionName;
			String packagename = info.packageName;
			try {
				writer = new JSONWriter(new OutputStreamWriter(out,"UTF-8"));
				writer.beginObject();
				writer.key("version");
				writer.value(versioncode);
				writer.key("packagename");
				writer.value(packagename);
				writer.endObject();
				writer.flush();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}finally{
				if (writer != null) {
					writer.close();
				}
			}
		}
		return writer;
	}

}

/*
 * Downloads a URL to a local file, either on a new low-priority thread or by handing the job to
 * HttpDownloadService, and reports the outcome through broadcasts sent with
 * Peer.BROADCAST_PERMISSION. The constructor registers result and percent receivers only for the
 * listeners supplied, and each receiver forwards its broadcast to that listener; unregisterMessage
 * removes them. The static Download method does the GET, writes the body, optionally broadcasts
 * percent steps, and checks the static httpDownloadExit flag, which stop sets and every new
 * instance clears.
 */
package com.solletia.nscreen.mobile.httpdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.solletia.nscreen.client.Peer;
import com.solletia.nscreen.mobile.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownload {
	public static final String TAG = "HttpDownload";

	private Context context = null;
	private OnHttpDownloadResultListener downloadResultMessage = null;
	private OnHttpDownloadPercentListener downloadPercentMessage = null;
	private downloadResultMessageReceiver downloadResultReceiver = null;
	private downloadPercentMessageReceiver downloadPercentReceiver = null;

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static int downloadTimeOut = 15000;
	/**
	 * Because this flag is static and volatile, every running Download loop in the process reads
	 * it. A stop call on one instance therefore ends all of them, and constructing any instance
	 * resets the flag.
	 */
	private static volatile boolean httpDownloadExit = false;

	public interface OnHttpDownloadResultListener {
		public void HttpDownloadMessage(String url, String localFilePath, Boolean result);
	}

	public interface OnHttpDownloadPercentListener {
		/**
		 * @param url
		 * @param localFilePath
		 * @param percent
		 *            percent:int = 0 - 100
		 */
		public void HttpDownloadPercent(String url, String localFilePath, int percent);
	}

	/**
	 * getInterfaces lists only the interfaces the context's own class declares, not those of its
	 * superclasses. Each declared listener adds 1 for a result listener or 2 for a percent
	 * listener, so 3 means both. Example: an Activity implementing only the percent listener gets
	 * flag 2, which registers a percent receiver but no result receiver.
	 */
	public HttpDownload(Context ctext) {

		int flag = 0;

		Class[] cls = ctext.getClass().getInterfaces();
		for (int i = 0; i < cls.length; i++) {
			if (cls[i] == OnHttpDownloadResultListener.class) {
				flag += 1;
			} else if (cls[i] == OnHttpDownloadPercentListener.class) {
				flag += 2;
			}
		}

		if (flag == 1) {
			init(ctext, (OnHttpDownloadResultListener) ctext, null);
		} else if (flag == 2) {
			init(ctext, null, (OnHttpDownloadPercentListener) ctext);
		} else if (flag == 3) {
			init(ctext, (OnHttpDownloadResultListener) ctext, (OnHttpDownloadPercentListener) ctext);
		} else {
			init(ctext, null, null);
		}
	}

	public HttpDownload(Context ctext, OnHttpDownloadResultListener result, OnHttpDownloadPercentListener percent) {
		init(ctext, result, percent);
	}

	private void init(Context ctext, OnHttpDownloadResultListener result, OnHttpDownloadPercentListener percent) {
		// Clearing the flag here undoes an earlier stop for every download.
		httpDownloadExit = false;
		context = ctext;
		downloadResultMessage = result;
		downloadPercentMessage = percent;
		RegisterMessage();
	}

	/**
	 * RegisterMessage
	 */
	private void RegisterMessage() {
		Log.d(TAG, "Download Context: " + context);
		// A receiver is registered only for a non-null listener, and unregisterMessage checks the
		// same fields to decide which receivers to remove.
		if (downloadResultMessage != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(HttpDownloadService.HTTP_DOWNLOAD_BROADCAST_MESSAGE_ACTION);
			downloadResultReceiver = new downloadResultMessageReceiver();
			context.registerReceiver(downloadResultReceiver, filter, Peer.BROADCAST_PERMISSION, null);
		}
		if (downloadPercentMessage != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(HttpDownloadService.HTTP_DOWNLOAD_BROADCAST_PERCENT_ACTION);
			downloadPercentReceiver = new downloadPercentMessageReceiver();
			context.registerReceiver(downloadPercentReceiver, filter, Peer.BROADCAST_PERMISSION, null);
		}
	}

	/**
	 * stop http download
	 */
	public void stop() {
		httpDownloadExit = true;
	}

	/**
	 * unregister message
	 */
	public void unregisterMessage() {
		if (downloadResultMessage != null) {
			context.unregisterReceiver(downloadResultReceiver);
		}
		if (downloadPercentMessage != null) {
			context.unregisterReceiver(downloadPercentReceiver);
		}
	}

	/**
	 * The filter matches only the action, so this receiver gets the results of every download
	 * broadcast with it, including those from the service and from other instances; the URL and
	 * path tell them apart.
	 */
	private class downloadResultMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String[] downloadinfo = intent.getStringArrayExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PATH_FLAG);
			Boolean result = intent.getBooleanExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_RESULT_FLAG, false);
			// Index 0 is the URL and index 1 the local path, in the order both senders put them.
			Log.d(TAG, "Result ----- Thread ID:" + Thread.currentThread().getId() + "Download " + downloadinfo[1] + " " + result);
			if (downloadResultMessage != null) {
				downloadResultMessage.HttpDownloadMessage(downloadinfo[0], downloadinfo[1], result);
			}
		}
	}

	private class downloadPercentMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String[] downloadinfo = intent.getStringArrayExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PATH_FLAG);
			int result = intent.getIntExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PERCENT_FLAG, -1);
			Log.d(TAG, "Thread ID:" + Thread.currentThread().getId() + "Download " + downloadinfo[1] + " percent:" + result);
			// A percent of 0, and the -1 default for a missing extra, are not forwarded.
			if (downloadPercentMessage != null && result > 0) {
				downloadPercentMessage.HttpDownloadPercent(downloadinfo[0], downloadinfo[1], result);
			}
		}
	}

	/**
	 * Start downloading with thread
	 * 
	 * @param Url
	 *            HTTP url address
	 * @param LocalFilePath
	 *            Local save file name(Full path)
	 * @return Thread the started download thread
	 * 
	 */
	public Thread DownloadWithThread(String Url, String LocalFilePath) {
		// The thread is returned for tracking, but its result arrives only as a broadcast.
		HttpDownloadThread downloadThread = new HttpDownloadThread(Url, LocalFilePath);
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
		return downloadThread;
	}

	private class HttpDownloadThread extends Thread {
		private String downloadUrl;
		private String filePath;

		public HttpDownloadThread(String Url, String FilePath) {
			downloadUrl = Url;
			filePath = FilePath;
		}

		@Override
		public void run() {
			Boolean result = false;

			// Without an SD card no request is made, and a false result is still broadcast.
			if (FileUtils.hasSdcard()) {

				if (downloadPercentMessage != null) {
					result = Download(context, downloadUrl, filePath, true);
				} else {
					result = Download(context, downloadUrl, filePath, false);
				}
			}

			Log.d(TAG, "Thread ID:" + Thread.currentThread().getId() + "  " + "Download Url:" + downloadUrl + " " + result);

			// This is the same broadcast the service sends, so the result receiver handles both
			// paths.
			Intent intent = new Intent();
			intent.putExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PATH_FLAG, new String[] { downloadUrl, filePath });
			intent.setAction(HttpDownloadService.HTTP_DOWNLOAD_BROADCAST_MESSAGE_ACTION);
			intent.putExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_RESULT_FLAG, result);
			context.sendBroadcast(intent, Peer.BROADCAST_PERMISSION);
		}
	}

	/**
	 * Get http header field value
	 * 
	 * @param Url
	 *            HTTP url address
	 * @param HeaderFieldName
	 *            http header field name
	 * @return String[] http header field value
	 * 
	 */
	public static String[] GetHeaderFieldValue(String Url, String[] HeaderFieldName) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(Url);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(downloadTimeOut);
			urlConnection.setReadTimeout(downloadTimeOut);
			urlConnection.setRequestMethod("HEAD"); // Just Get http head

			// The array holds one value per requested name, in the same order, with null for a
			// header that is not present; any exception returns null for the whole array.
			String[] ss = new String[HeaderFieldName.length];
			for (int i = 0; i < HeaderFieldName.length; i++) {
				ss[i] = urlConnection.getHeaderField(HeaderFieldName[i].toLowerCase());
			}

			urlConnection.disconnect();
			return ss;
		} catch (Exception e) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			return null;
		}
	}

	/**
	 * Statical Method
	 * Direct download from HTTP address
	 * 
	 * @param ct
	 * 
	 * @param Url
	 *            HTTP url address
	 * @param LocalFilePath
	 *            Local save file name(Full path)
	 * @return boolean Result of this method
	 * 
	 */
	public static Boolean Download(Context ct, String Url, String LocalFilePath, boolean isSendPrecentMessage) {

		// This is used only on the exception path.
		Boolean Result = false;
		FileOutputStream fos = null;
		BufferedInputStream in = null;

		long readtotalcount = 0;
		long percent = 0;

		try {
			URL url = new URL(Url);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(downloadTimeOut);
			urlConnection.setReadTimeout(downloadTimeOut);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			// The length is read before the status check; a missing Content-length gives -1, which
			// turns off percent reporting below.
			int filelen = urlConnection.getHeaderFieldInt("Content-length", -1);
			Log.d(TAG, "File length:" + filelen);

			int code = urlConnection.getResponseCode();
			// Any status other than 200 returns false before the file is created.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "Download " + Url + " error!(" + code + "--" + urlConnection.getResponseMessage() + ")");
				urlConnection.disconnect();
				return false;
			} else {

				in = new BufferedInputStream(urlConnection.getInputStream());

				byte[] buf = new byte[1024 * 4];
				long readcount = 0;
				// The loop reads 4 KB chunks until end of stream or until httpDownloadExit is set.
				// The file is opened on the first non-empty chunk, so an empty body creates no
				// file.
				while ((readcount = in.read(buf)) > 0 && !httpDownloadExit) {
					if (fos == null) {
						fos = new FileOutputStream(LocalFilePath);
					}
					readtotalcount += readcount;
					fos.write(buf, 0, (int) readcount);

					// updata percent
					if (isSendPrecentMessage && (filelen > 0) && ((100 * readtotalcount / filelen) > percent)) {
						percent = 100 * readtotalcount / filelen;
						if (percent > 100) {
							percent = 100;
						}

						if (isSendPrecentMessage) {
							Intent intent = new Intent();
							intent.putExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PATH_FLAG, new String[] { Url, LocalFilePath });
							intent.setAction(HttpDownloadService.HTTP_DOWNLOAD_BROADCAST_PERCENT_ACTION);
							intent.putExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PERCENT_FLAG, (int) percent);
							ct.sendBroadcast(intent, Peer.BROADCAST_PERMISSION);
						}
					}
				}

				if (fos != null) {
					fos.close();
				}
				in.close();
			}

			// A stopped download deletes the partial file and returns false; this check runs after
			// the streams are closed.
			if (httpDownloadExit) {
				new File(LocalFilePath).delete();
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			// Any exception, such as a malformed URL or a timeout, closes whichever streams were
			// opened and returns false.
			Log.d(TAG, "Download " + Url + " error!(" + e.getMessage() + ")");

			Result = false;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			return Result;
		}
	}

	/**
	 * Start downloading with service
	 * 
	 * @param Url
	 *            HTTP url address
	 * @param LocalFilePath
	 *            Local save file name(Full path)
	 * 
	 */
	public void DownloadWithService(String Url, String LocalFilePath) {
		// The service reads the path array and the percent flag. Percent broadcasts are requested
		// only if a percent listener was given, and the result again comes back only through the
		// receivers.
		Intent i = new Intent();
		i.setClass(context, HttpDownloadService.class);
		if (downloadPercentMessage == null) {
			i.putExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PERCENT_FLAG, false);
		} else {
			i.putExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PERCENT_FLAG, true);
		}
		i.putExtra(HttpDownloadService.HTTP_DOWNLOAD_ARG_PATH_FLAG, new String[] { Url, LocalFilePath });
		context.startService(i);
	}

}

/*
 * Runs the downloads requested by HttpDownload.DownloadWithService one at a time on a single
 * background thread with its own Looper. Each start intent becomes a Message carrying the URL,
 * path and percent flag. The handler calls HttpDownload.Download and then broadcasts the result
 * with the finish action that HttpDownload's receivers listen for. The action and extra-key
 * constants here are shared by both classes.
 */
package com.solletia.nscreen.mobile.httpdownload;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solletia.nscreen.client.Peer;

public class HttpDownloadService extends Service {

	public static final String HTTP_DOWNLOAD_BROADCAST_MESSAGE_ACTION = "android.intent.action.downloadfinish";
	public static final String HTTP_DOWNLOAD_BROADCAST_PERCENT_ACTION = "android.intent.action.downloadpercent";

	public static final String HTTP_DOWNLOAD_ARG_PATH_FLAG = "download";
	public static final String HTTP_DOWNLOAD_ARG_RESULT_FLAG = "result";
	public static final String HTTP_DOWNLOAD_ARG_PERCENT_FLAG = "percent";

	private static final String TAG = "HttpDownloadService";

	private DownloadThread downloadThread;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downloadThread = new DownloadThread();
		downloadThread.start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d(TAG, "Start http download server,intent:" + intent);
		if (intent != null) {
			String[] strs = intent.getStringArrayExtra(HTTP_DOWNLOAD_ARG_PATH_FLAG);
			Log.d(TAG, "Start http download server, arg:" + strs);

			// wait until the download thread has created its handler
			while (downloadThread.downloadHandle == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}

			Message toMain = downloadThread.downloadHandle.obtainMessage();
			Bundle bd = new Bundle();
			// Only the first two entries are copied, so the intent must carry at least a URL and a
			// path.
			bd.putStringArray(HTTP_DOWNLOAD_ARG_PATH_FLAG, new String[] { strs[0], strs[1] });
			bd.putBoolean(HTTP_DOWNLOAD_ARG_PERCENT_FLAG, intent.getBooleanExtra(HTTP_DOWNLOAD_ARG_PERCENT_FLAG, false));
			toMain.setData(bd);
			// Messages queue on one looper, so a later request waits until earlier downloads
			// finish.
			downloadThread.downloadHandle.sendMessage(toMain);

		} else {
			return;
		}
	}

	@Override
	public void onDestroy() {
		// Quitting the looper ends the thread after the current download returns, and queued
		// requests are discarded. If the handler does not exist yet, nothing is quit.
		if (downloadThread.downloadHandle != null) {
			downloadThread.downloadHandle.getLooper().quit();
		}
		super.onDestroy();
	}

	public class DownloadThread extends Thread {
		/**
		 * This is assigned on the download thread and polled by onStart on the main thread.
		 */
		public Handler downloadHandle = null;

		@Override
		public void run() {
			Looper.prepare();

			downloadHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String[] downloadinfo = msg.getData().getStringArray(HTTP_DOWNLOAD_ARG_PATH_FLAG);
					boolean isPercent = msg.getData().getBoolean(HTTP_DOWNLOAD_ARG_PERCENT_FLAG);
					if (downloadinfo != null) {
						Boolean result;
						if (isPercent) {
							result = HttpDownload.Download(HttpDownloadService.this, downloadinfo[0], downloadinfo[1], true);
						} else {
							result = HttpDownload.Download(HttpDownloadService.this, downloadinfo[0], downloadinfo[1], false);
						}

						Intent intent = new Intent();
						intent.putExtra(HTTP_DOWNLOAD_ARG_PATH_FLAG, new String[] { downloadinfo[0], downloadinfo[1] });
						intent.setAction(HTTP_DOWNLOAD_BROADCAST_MESSAGE_ACTION);
						intent.putExtra(HTTP_DOWNLOAD_ARG_RESULT_FLAG, result);
						HttpDownloadService.this.sendBroadcast(intent, Peer.BROADCAST_PERMISSION);
					}
				}
			};

			// This blocks here, handling download messages, until onDestroy quits the looper.
			Looper.loop();
		}
	}

}

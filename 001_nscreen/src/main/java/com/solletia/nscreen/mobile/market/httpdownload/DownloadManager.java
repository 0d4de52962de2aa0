/*
 * Downloads app packages by HTTP GET on a fixed pool of five threads, writing each to the path
 * DownUtils.getFilePath builds from its URL and package name. downloadAppMap holds each package's
 * state, either a percent from 0 to 100 or one of the negative codes, and callers read it through
 * getDownloadAppMap. taskMap holds the running task per package, so a package already running is
 * not started twice. Each task removes itself from taskMap when its run ends. Both maps are
 * changed under this object's lock.
 */
package com.solletia.nscreen.mobile.market.httpdownload;

import android.content.Context;

import com.solletia.nscreen.mobile.market.utils.DownUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP 下载管理
 * 
 */
public class DownloadManager {
	public static final String TAG = "DownloadManager";

	/**
	 * Sixty seconds in milliseconds, used as both the connect timeout and the read timeout.
	 */
	private static final int DOWNLOAD_TIME_OUT =  1000 * 60;

	public static final int DOWNLOAD_PREPARE = -2;

	public static final int CONNECTED_ERROR = -3;

	public static final int DOWNLOAD_CANCELED = -1;
	
	public static final int DOWNLOAD_SUCCESS = 100;

	/** 初始化线程 ，线程池对象 */

	public static ExecutorService threadPool;

	private HashMap<String, Integer> downloadAppMap = new HashMap<String, Integer>();
	private HashMap<String, DownloadTask> taskMap = new HashMap<String, DownloadTask>();

	public interface downloadInterface {

		void onDownloadError(String package_name, int errorId);

		void onDownloadPercentChanged(String package_name, int percent);

		void onAddDownloadTask(String packageName);

		void onDeleteDownloadTask(String packageName);
	}

	private static DownloadManager instance;

	private DownloadManager(Context context) {
		// Holds five worker threads; tasks added beyond five wait in the executor's queue.
		threadPool = Executors.newFixedThreadPool(5);
	}

	public static DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}


	public synchronized void addDownloadTask(String packageName, String downloadUrl) {
		
		// Runs even when the package is already downloading, so a repeated add sets its state back
		// to -2 until the running task next passes a new whole percent.
		changeDownloadState(packageName, DOWNLOAD_PREPARE);
		if (taskMap.containsKey(packageName)) {
			return;
		}
		DownloadTask task = new DownloadTask(packageName, downloadUrl);
		taskMap.put(packageName, task);
		// DownloadTask extends Thread but is only run as a Runnable on a pool thread.
		threadPool.execute(task);
	}

	public synchronized boolean cancel(String packageName) {
		DownloadTask task = taskMap.get(packageName);
		try {
			downloadAppMap.remove(packageName);
		} catch (Exception e) {
		}
		if (task == null) {
			return false;
		} else {
			// Only sets the stop flag; the task quits after its next read, removes itself from
			// taskMap in its finally block, and its partial file is not deleted here.
			task.stopDownload();
		}

		return true;
	}
	
	public synchronized void cancelAll(){
		Iterator<Map.Entry<String,DownloadTask>> iter = taskMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,DownloadTask> entry = iter.next();
			String key = entry.getKey();
			DownloadTask val = entry.getValue();
			val.stopDownload();
			// Removing through the iterator keeps the loop valid; tasks that finish now wait for
			// this lock before removing themselves.
			iter.remove();
			downloadAppMap.remove(key);
			File file = new File(DownUtils.getFilePath(val.downloadUrl, val.packageName));
			if(file.exists()) file.delete();
		}
	}

	public HashMap<String, Integer> getDownloadAppMap() {
		// The internal map itself is returned, not a copy.
		return downloadAppMap;
	}

	public synchronized int getDownloadThreadMapSize() {
		return taskMap == null ? 0 : taskMap.size();
	}

	private synchronized void changeDownloadState(String packageName, int percent) {
		downloadAppMap.put(packageName, percent);
	}

	class DownloadTask extends Thread {
		private String packageName;
		private String downloadUrl;
		private volatile boolean stoped = false;

		public DownloadTask(String packageName, String downloadUrl) {
			this.packageName = packageName;
			this.downloadUrl = downloadUrl;
		}

		@Override
		public void run() {
			BufferedInputStream mis = null;
			FileOutputStream mfos = null;
			Long progress = 0l;
			Long percent = 0l;
			try {
				byte[] buffer = new byte[2048];
				int numread = 0;
				URL url = new URL(downloadUrl);
				HttpURLConnection urlCon = ((HttpURLConnection) url
						.openConnection());
				urlCon.setConnectTimeout(DOWNLOAD_TIME_OUT);
				urlCon.setReadTimeout(DOWNLOAD_TIME_OUT);
				urlCon.setRequestMethod("GET");
				urlCon.connect();
				// Is -1 when there is no Content-Length header; then no percent is ever recorded
				// and the state stays DOWNLOAD_PREPARE.
				int length = urlCon.getHeaderFieldInt("Content-length", -1);
				int responseCode = urlCon.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					urlCon.disconnect();// 断开连接
					changeDownloadState(packageName, CONNECTED_ERROR);
					return;
				}
				mis = new BufferedInputStream(urlCon.getInputStream());
				while ((numread = mis.read(buffer)) > 0) {
					// Checked after each read and before writing, so a stopped task writes nothing
					// more; the return still runs the finally block.
					if(stoped) return;
					// The file is created only when the first bytes arrive, so an empty body
					// leaves no file.
					if (mfos == null)
						mfos = new FileOutputStream(DownUtils.getFilePath(
								downloadUrl, packageName));
					progress += numread;
					mfos.write(buffer, 0, numread);
					// Example: with length 10,000, a first read of 2,048 bytes gives 20 and stores
					// 20; the next 2,048 give 40. Only rises are stored, and a body longer than
					// the header is held at 100.
					if (length > 0
							&& (progress * 100l / length) > percent) {
						percent = (progress * 100l / length);
						if (percent > 100)
							percent = 100l;
						changeDownloadState(packageName, percent.intValue());
					}
				}
			} catch (Exception e) {
				// Any failure, including a bad URL or a lost connection, is recorded as
				// CONNECTED_ERROR.
				changeDownloadState(packageName, CONNECTED_ERROR);
			} finally {
				// Runs on every exit, including stop and a non-200 answer, so the package can be
				// added again.
				synchronized (DownloadManager.this) {
					taskMap.remove(packageName);
				}
				if (mfos != null) {
					try {
						mfos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (mis != null) {
					try {
						mis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		public void stopDownload() {
			this.stoped = true;
		}
	}
}

/*
 * Downloads one package URL with Apache HttpClient into the path from DownUtils.getFilePath,
 * continuing from downloadPosition with a Range header when earlier bytes exist. Other threads
 * call pause or cancel to set flags, and the read loop checks those flags before writing each
 * chunk. Pause keeps the file and the position, so running the same instance again resumes the
 * download, and onStart clears the pause flag first. Cancel deletes the file. Progress percentages
 * and failures are passed to downloadListener when it is non-null.
 */
package com.solletia.nscreen.mobile.market.httpdownload;

import android.content.ContentValues;

import com.solletia.nscreen.mobile.market.utils.DownUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

/**
 * This class is used to run download task in a new thread.
 * 
 * 
 */
public final class DownloadTask implements Runnable {

	public static final int PROGRESS_CONTENT_LENGTH_NOT_KNOWN = -1;
	public static final int PROGRESS_RETRIEVING_CONTENT_LENGTH = -2;

	private String packageName;
	
	private String downloadUrl;

	/**
	 * Count of bytes already in the file; used as the Range start and to decide whether the file
	 * is opened for appending.
	 */
	private long downloadPosition;

	private int downloadProgress;

	/**
	 * Stays 0 until a response gives a positive length; progress is reported only while it is
	 * positive.
	 */
	private long targetSize;

	private int downloadStatus;

	private HttpClient httpClient = HttpClients.createSystem();

	public DownloadTask(String packageName, String downloadUrl) {
		// Null or empty arguments fail at construction rather than at run time.
		if (packageName == null || packageName.length() <= 0) {
			throw new RuntimeException(
					"packageName can not be null or \"\"");
		}

		if (downloadUrl == null || downloadUrl.length() <= 0) {
			throw new RuntimeException("downloadUrl can not be null or \"\"");
		}

		this.packageName = packageName;
		this.downloadUrl = downloadUrl;
	}

	@Override
	public void run() {

		FileOutputStream mfos = null;

		InputStream is = null;
		HttpGet get = null;
		try {
			onStart();

			get = new HttpGet(this.downloadUrl);

			// Example: after a pause with 10,000 bytes written, the next run sends "Range:
			// bytes=10000-".
			if (downloadPosition > 0) {
				get.setHeader("Range", "bytes=" + downloadPosition + "-");
			}

			HttpResponse response = httpClient.execute(get);
			int statuscode = response.getStatusLine().getStatusCode();

			// 200 and 206 go on to read the body. 416 (Range Not Satisfiable) means the file
			// already holds every byte. Any other status ends the task as an exception.
			if ((statuscode != HttpStatus.SC_OK)
					&& (statuscode != HttpStatus.SC_PARTIAL_CONTENT)
					&& (statuscode != 416)
					) {
				onException();
				return;
			}
			if (statuscode == 416) {
				onComplete();
				return;
			}
			// A 200 answer carries the whole file, so it replaces the earlier part.
			if (statuscode == HttpStatus.SC_OK) {
				downloadPosition = 0;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				is = entity.getContent();
				if (is == null) {
					throw new IOException("inputstream is null");
				}

				long length = entity.getContentLength();
				// A body of unknown length, reported as -1, ends the task as an exception.
				if(length < 0) {
					onException();
					return;
				}

				long oldSize = this.targetSize;
				if (downloadPosition > 0) {
					if ((targetSize < 0)) {
						if (length > 0) {
							targetSize = downloadPosition + length;
						}
					}

				} else {
					if (length > 0) {
						// For a fresh download, the target size is the length of the whole body.
						targetSize = length;
					}
				}

				if (targetSize < 0) {
					downloadProgress = PROGRESS_CONTENT_LENGTH_NOT_KNOWN;
				} else {
					if (oldSize < 0) {
						ContentValues values = new ContentValues();
						values.put("_size", targetSize);
					}
				}

				// Appends when resuming; from position 0 an existing file is overwritten.
				mfos = new FileOutputStream(DownUtils.getFilePath(downloadUrl, packageName), downloadPosition > 0);

				byte[] buffer = new byte[4096];// 4K
				int len = is.read(buffer);

				while (-1 != len) {
					// 当前线程是否被取消或者暂停
					boolean pause = false;// 是否暂停
					boolean cancel = false; // 是否取消
					// Both flags are read under the lock that cancel() uses to set them, so this
					// thread sees the two values together.
					synchronized (this) {
						pause = mPauseRequired;// 是否暂停
						cancel = mCancelRequired; // 是否取消
					}

					// 如果没有暂停又没有取消,则开始写文件
					if (!pause) {
						mfos.write(buffer, 0, len);
						downloadPosition += len;
						if (targetSize > 0) {
							// Example: target 20,000 with 5,000 bytes written gives 25; a body
							// longer than the target is held at 100.
							downloadProgress = (int) (downloadPosition * 100 /targetSize);
							if (downloadProgress > 100) {
								downloadProgress = 100;
							}
							if (downloadListener != null) {
								downloadListener.onProgressChanged(downloadProgress);
							}
							
						}
					} else {

						// 已取消则删除文件;否则继续读一个字节,如果读到了文件结尾,表示下载完成,否则表示下载暂停
						if (cancel) {
							onCancel();
						} else {
							// The chunk just read is not written and the position does not count
							// it, so a resumed run fetches it again. This extra byte only shows
							// whether the stream had ended.
							boolean completed = is.read() == -1;
							if (completed) {
								onComplete();
							} else {
								onPause();
							}
						}
						break;
					}
					len = is.read(buffer);
				}

				// If a pause was requested, nothing is reported here. Otherwise a cancel deletes
				// the file and any other end counts as complete.
				boolean pause = false;// 是否暂停
				boolean cancel = false; // 是否取消
				synchronized (this) {
					pause = mPauseRequired;// 是否暂停
					cancel = mCancelRequired; // 是否取消
				}

				// 没有暂停时,根据是否取消结束任务
				if (!pause) {
					if (cancel) {
						onCancel();
					} else {
						onComplete();
					}
				}
			} else {
				throw new IOException("entity is null");
			}
		} catch (Exception e) {
			e.printStackTrace();

			onException();
			if (downloadListener != null) {
				downloadListener.onDownloadException();
			}
		} finally {
			if (mfos != null) {
				try {
					mfos.close();
				} catch (IOException e1) {
				}
			}

			if (get != null) {
				// Aborting releases the request's connection even when the body was not read to
				// the end, as after a pause or cancel.
				get.abort();
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 开始
	 */
	private void onStart() {
		// A run after a pause resumes the download.
		mPauseRequired = false;
	}

	/**
	 * 下载结束
	 */
	private void onComplete() {
	}



	/**
	 * 暂停下载
	 */
	private void onPause() {
	}

	/**
	 * 取消任务
	 */
	private void onCancel() {
		File file = new File(DownUtils.getFilePath(downloadUrl, packageName));
		file.delete();
	}

	/**
	 * 下载异常
	 */
	private void onException() {
		if (downloadListener != null) {
			downloadListener.onDownloadException();
		}
	}

	public interface DownloadListener {
		public void onProgressChanged(int totalBytes);

		public void onDownloadException();
	}

	private DownloadListener downloadListener;

	public void pause() {
		// Takes effect at the next chunk; the file and downloadPosition are kept for a later run.
		mPauseRequired = true;
	}

	private boolean mPauseRequired;
	
	public void cancel() {
		synchronized(this) {
			// Setting pause as well sends the loop into its stop branch, where the cancel flag
			// chooses onCancel.
			mPauseRequired = true;
			mCancelRequired = true;
		}
	}

	private boolean mCancelRequired;

	public int getDownloadStatus() {
		return downloadStatus;
	}
}

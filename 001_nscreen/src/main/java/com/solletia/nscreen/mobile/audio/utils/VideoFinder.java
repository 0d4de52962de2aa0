/*
 * Scans storage folders for video files, records each one in the video content provider, and then
 * gives every recorded video a thumbnail and a duration. startScanVideo starts one ScanVideoThread
 * per root path, and each thread walks its folder tree and inserts or updates rows keyed by
 * m_path. The thread whose finish brings threadCount up to the number of paths calls scanFinish,
 * which notifies the listener and posts MSG_SCAN_FINISH to mHandler. The handler then starts a
 * worker that walks the image list with the visible grid range first, removing rows for files that
 * are gone and capturing frames through native calls. isScanning, isStopScan and the listener are
 * shared between these threads, and listener callbacks arrive on background threads.
 */
package com.solletia.nscreen.mobile.audio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.audio.providers.VideoProvider;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.ImageManager;
import com.solletia.nscreen.mobile.image.component.VideoObject;
import com.solletia.nscreen.mobile.jni.QVODFFmpegJni;
import com.solletia.nscreen.mobile.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoFinder {

	public static final String TAG = "VideoFinder";

	public static final int MSG_SCAN_FINISH = 12288 + 1;

	private Context mContext;

	private static VideoFinder mVideoFinder;

	/**
	 * Static, so it guards against overlapping scans across the whole process; set in
	 * startScanVideo and cleared only by the thumbnail worker or by a stopped scanFinish.
	 */
	public static boolean isScanning = false;

	/**
	 * Counts scan threads that have finished, not threads started; replaced by a fresh counter on
	 * each start and compared against mPath.length.
	 */
	private AtomicInteger threadCount = new AtomicInteger(0);

	/**
	 * Read between directories by every scan thread and reset to false by startScanVideo.
	 */
	private boolean isStopScan = false; // 外部调用结束扫描标志

	private String[] mPath;

	private ScanVideoListener mScanVideoListener;

	/**
	 * Matches a name ending in a dot plus one of the extensions from FileUtils; it is applied to
	 * the lowercased file name.
	 */
	public static final String regexp = "\\.("
			+ FileUtils.getVideoFileType() + ")$";

	private GridViewSpecial mGridViewSpecial;

	private VideoFinder(Context context) {
		this.mContext = context;
	}

	/**
	 * Lazily created singleton: the context passed on the first call is kept and later contexts
	 * are ignored.
	 */
	public static VideoFinder getInstance(Context context) {
		if (mVideoFinder == null) {
			mVideoFinder = new VideoFinder(context);
		}
		return mVideoFinder;
	}

	/**
	 * Its visible index range decides which videos get thumbnails first.
	 */
	public void setGridViewSpecial(GridViewSpecial gridViewSpecial) {
		this.mGridViewSpecial = gridViewSpecial;
	}

	public void startScanVideo(String[] allPath) {
		// The reset happens before the guard, so calling this during a running scan clears a
		// pending stop request without starting anything.
		isStopScan = false;
		if (isScanning || null == allPath)
			return;
		threadCount = new AtomicInteger(0);
		isScanning = true;
		mPath = allPath;
		Log.d(TAG, "yh scan path count = " + allPath.length);
		for (String path : allPath) {
			new ScanVideoThread(path).start();
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this VideoFinder, so
	 * MSG_SCAN_FINISH is handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VideoFinder.MSG_SCAN_FINISH:
				new Thread() {
					public void run() {
						Looper.prepare();
						long startTime = System.currentTimeMillis();
						ImageManager.isVideo = true;
						IImageList mAllImages = ImageManager.makeImageList(
								mContext.getContentResolver(), null, null, null);
						// Holds indices already handled; the values are unused placeholders and
						// only the keys matter.
						HashMap<Integer, String> tempImages = new LinkedHashMap<Integer, String>();
						int count = mAllImages.getCount();
						// Each pass handles one not-yet-handled index, so the loop runs at most
						// count times.
						for (int i = 0; i < count; i++) {
							int startIndex = 0;
							int endIndex = count;
							if (null != mGridViewSpecial) {
								startIndex = mGridViewSpecial
										.getStartVisibleIndex();
								endIndex = mGridViewSpecial
										.getEndVisibleIndex();
							}
							// The visible range is read again on each pass so scrolling redirects
							// the work. Example: count 100 and visible 40..60 handle 40..59 first,
							// then 0..39, then 60..99.
							int key = getKey(startIndex, endIndex, tempImages);
							if (key == -1) {
								key = getKey(0, startIndex, tempImages);
							}
							if (key == -1) {
								key = getKey(endIndex, count, tempImages);
							}
							if (key == -1) {
								break;
							}
							VideoObject vo = (VideoObject) mAllImages
									.getImageAt(key);
							// Unreadable entries are marked as handled so they are not picked
							// again.
							if (null == vo || null == vo.getDataPath()) {
								tempImages.put(key, "");
								continue;
							}
							// Names the thumbnail by the path's hashCode, so the same path always
							// maps to the same file; a negative hash gives a name such as
							// "-42.jpg".
							String thumbSavePath = FileUtils
									.getSaveThumbnailFolder()
									+ "/"
									+ vo.getDataPath().hashCode() + ".jpg";
							File videoFile = new File(vo.getDataPath());
							File thmFile = new File(thumbSavePath);
							if (!videoFile.exists()) { // 视频已经不存在
								if (thmFile.exists()) { // 删除之前生成的无用缩略图
									thmFile.delete();
								}
								mContext.getContentResolver().delete(
										VideoProvider.CONTENT_URI, "m_path=?",
										new String[] { vo.getDataPath() });
								if (null != mScanVideoListener) {
									mScanVideoListener.onScanInvalidate();
								}
								// Makes the final onScanFinish(false) fire once the pass ends.
								Music_Video.isMandatory = true;
							} else {
								Cursor cursor = mContext
										.getContentResolver()
										.query(VideoProvider.CONTENT_URI,
												new String[] { "m_path",
														"m_thumb_path",
														"m_duration" },
												"m_path=?",
												new String[] { vo.getDataPath() },
												null);
								if (null != cursor) {
									while (cursor.moveToNext()) {
										String thumbPath = cursor
												.getString(cursor
														.getColumnIndex("m_thumb_path"));
										int duration = cursor.getInt(cursor
												.getColumnIndex("m_duration"));
										// A thumbnail recorded under a different path than the one
										// derived here is deleted from disk.
										if (thumbPath != null
												&& !"".equals(thumbPath)
												&& !thumbSavePath
														.equals(thumbPath)) {
											File oldThumbFile = new File(
													thumbPath);
											if (oldThumbFile.exists()) {
												oldThumbFile.delete();
											}
										}
										// A row that already has the matching thumbnail file and a
										// positive duration is skipped, along with its update.
										if (thumbPath != null
												&& !"".equals(thumbPath)
												&& duration > 0
												&& thumbSavePath
														.equals(thumbPath)
												&& thmFile.exists()) {
											continue;
										} else {
											duration = QVODFFmpegJni
													.nativeVideoDuration(vo
															.getDataPath());
										}
										int flag = 0;
										if (!thmFile.exists()) {
											// For long videos a frame is taken at 5 and, if the
											// resulting file is under 8 KB, taken again at the
											// midpoint; for example duration 120 with a 6 KB first
											// frame captures again at 60.
											if (duration > 5) {
												flag = QVODFFmpegJni
														.nativeCaptureFrame(
																vo.getDataPath(),
																5, 320, 240,
																thumbSavePath);
												if (flag == 0
														&& thmFile.exists()
														&& thmFile.length() >= 0
														&& (thmFile.length() / 1024.0f) < 8.0f) {
													flag = QVODFFmpegJni
															.nativeCaptureFrame(
																	vo.getDataPath(),
																	duration / 2,
																	320, 240,
																	thumbSavePath);
												} else if (flag != 0) {
													Log.e(TAG,
															"yh capture Failed !");
												}
											} else {
												// Durations of 5 or less, including 0 from a failed
												// read, capture at 1 instead.
												flag = QVODFFmpegJni
														.nativeCaptureFrame(
																vo.getDataPath(),
																1, 320, 240,
																thumbSavePath);
											}
											if (flag != 0) {
												Log.e(TAG,
														"yh capture Failed !");
											}
										}
										// The row gets the thumbnail path and the new duration
										// even when the capture failed.
										ContentValues values = new ContentValues();
										values.put("m_thumb_path",
												thumbSavePath);
										values.put("m_duration", duration);
										mContext.getContentResolver().update(
												VideoProvider.CONTENT_URI,
												values, "m_path=?",
												new String[] { vo.getDataPath() });
										Music_Video.isMandatory = true;
									}
									cursor.close();
								} else {
									if (thmFile.exists()) {
										thmFile.delete();
									}
								}
							}
							// A local copy keeps release() from nulling the listener between the
							// check and the call.
							ScanVideoListener listener = mScanVideoListener;
							if (null != listener) {
								listener.onInvalidateImage(key);
							}
							tempImages.put(key, "");
						}
						// isScanning stays true until thumbnails are done, so no new scan can
						// start during this pass.
						isScanning = false;
						if (null != mScanVideoListener && Music_Video.isMandatory) {
							mScanVideoListener.onScanFinish(false);
						}
						long spend = System.currentTimeMillis() - startTime;
						Log.d(TAG, "yh end capture thread, use time = " + spend);
					};

					// Returns the first index in [start, end) that is not yet a key, or -1 when
					// the range is empty or fully handled.
					private int getKey(int start, int end,
							HashMap<Integer, String> hashMap) {
						int i = start;
						for (; i < end; i++) {
							if (!hashMap.containsKey(i)) {
								return i;
							}
						}
						return -1;
					}
				}.start();
				break;
			}

		}

	};

	/**
	 * Walks one root tree depth-first with an explicit stack instead of recursion.
	 */
	class ScanVideoThread extends Thread {

		private String scanPath = null;

		public ScanVideoThread(String path) {
			this.scanPath = path;
		}

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			if (scanPath != null && !"".equals(scanPath)) {
				Stack<String> stack = new Stack<String>();
				stack.push(scanPath);
				Cursor cursor = null;
				// The stop flag is checked only when a directory is popped, so the current listing
				// is finished first.
				while (!stack.isEmpty() && !isStopScan) {
					String parent = stack.pop();
					File path = new File(parent);
					// listFiles returns null for unreadable paths, which are skipped.
					File[] files = path.listFiles();
					if (files != null) {
						for (File f : files) {
							try {
								if (f.isDirectory() && !f.getName().equals(".")
										&& !f.getName().equals("..")) {
									// Hidden folders and folders more than 7 slashes deep are not
									// entered; "/sdcard/a/b" counts 3.
									if (!f.getName().startsWith(".")
											&& !f.getName().startsWith("..")
											&& getFolderCount(f
													.getAbsolutePath()) <= 7) {
										stack.push(f.getPath());
									}
								} else {
									Matcher mat = Pattern.compile(regexp)
											.matcher(f.getName().toLowerCase());
									if (mat.find()) {
										// Placeholder values; for an existing row the update also
										// overwrites its title, id, size and other fields with
										// these.
										ContentValues values = new ContentValues();
										values.put("m_id", 0);
										values.put("m_title",
												f.getName());
										values.put("m_album", "");
										values.put("m_artist", "");
										values.put("m_mimeType", "");
										values.put("m_path",
												f.getAbsolutePath());
										values.put("m_size", 0);
										values.put("m_addTime", 0);
										cursor = mContext
												.getContentResolver()
												.query(VideoProvider.CONTENT_URI,
														new String[] { "*" },
														"m_path=?",
														new String[] { f
																.getAbsolutePath() },
														null);
										boolean isVideoExist = false;
										if (null != cursor
												&& cursor.moveToFirst()) {
											isVideoExist = true;
										}
										if (null != cursor) {
											cursor.close();
										}
										if (isVideoExist) {
											mContext.getContentResolver()
													.update(VideoProvider.CONTENT_URI,
															values,
															"m_path=?",
															new String[] { f
																	.getAbsolutePath() });
										} else {
											mContext.getContentResolver()
													.insert(VideoProvider.CONTENT_URI,
															values);
											// Only newly inserted videos trigger onScanInvalidate.
											if (null != mScanVideoListener) {
												mScanVideoListener
														.onScanInvalidate();
											}
										}
									}

								}
							} catch (Exception e) {
								// A failure on one file is logged and the scan moves on to the
								// next file.
								e.printStackTrace();
							}
						}
					}
				}
				if (null != cursor) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Every thread increments, even with an empty path, and only one thread can see the
			// count equal the number of paths; with 3 paths the third finisher calls scanFinish.
			int finishedCount = threadCount.incrementAndGet();
			long spend = System.currentTimeMillis() - startTime;
			Log.d(TAG, "yh thread " + finishedCount
					+ " scan finish ! use time = " + spend);
			if (mPath != null && finishedCount == mPath.length)
				scanFinish();
		}
	}

	/**
	 * When a stop was requested this only clears isScanning; otherwise it reports
	 * onScanFinish(true) and posts the message that starts the thumbnail pass.
	 */
	private void scanFinish() {
		if (mPath != null && isStopScan && threadCount.get() == mPath.length)
			isScanning = false;
		if (mPath != null && !isStopScan && threadCount.get() == mPath.length) {
			Log.d(TAG, "yh end scanFile !!! thread num = " + threadCount.get());
			if (null != mScanVideoListener) {
				mScanVideoListener.onScanFinish(true);
			}
			mHandler.sendEmptyMessage(MSG_SCAN_FINISH);
		}
	}

	private int getFolderCount(String path) {
		int count = 0;
		if (path == null) {
			return 0;
		}
		// Counts "/" characters by repeatedly cutting the string after its first slash.
		while (path != null && path.indexOf("/") != -1) {
			path = path.substring(path.indexOf("/") + 1, path.length());
			count++;
		}
		return count;
	}

	/**
	 * Running threads keep going until their next stop check; only the listener is dropped at
	 * once.
	 */
	public void release() {
		isStopScan = true;
		if (null != mScanVideoListener) {
			mScanVideoListener = null;
		}
	}

	public void setmScanVideoListener(ScanVideoListener mScanVideoListener) {
		this.mScanVideoListener = mScanVideoListener;
	}

	public void setStopScan(boolean isStopScan) {
		this.isStopScan = isStopScan;
	}

	/**
	 * onScanFinish gets true after the file scan and false after the thumbnail pass;
	 * onInvalidateImage gets each image-list index handled by that pass.
	 */
	public interface ScanVideoListener {
		/**
		 * 扫描结束的回调方法
		 */
		public void onScanFinish(boolean isUpdate);

		public void onScanInvalidate();

		public void onInvalidateImage(int index);
	}
}

/*
 * Loads remote images as Drawables on background threads and hands them back through a Handler on
 * the thread that created the loader. A lookup tries an in-memory map of soft references first,
 * then a file on external storage named by the URL's MD5, then the network. lock() and unlock()
 * pause and resume pending requests. After a lock, setLoadLimit restricts which positions t are
 * loaded, which fits scrolling lists where only visible rows should fetch. Each loadImage call
 * starts its own thread.
 */
package com.solletia.nscreen.mobile.market.utils;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class SyncImageLoader {
	private Object lock = new Object();
	/**
	 * mAllowLoad gates both starting a load and delivering a success; firstLoad lets every request
	 * through until the first lock().
	 */
	private boolean mAllowLoad = true;
	private boolean firstLoad = true;
	/**
	 * Inclusive bounds on t, consulted once firstLoad has been cleared.
	 */
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;

	/**
	 * Created without a Looper argument, so it posts to the constructing thread, which must have a
	 * Looper.
	 */
	final Handler handler = new Handler();

	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public interface OnImageLoadListener {
		void onImageLoad(Integer t, Drawable drawable);

		void onError(Integer t);
	}

	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		// An inverted range such as (10, 5) is ignored and the previous bounds stay.
		if (startLoadLimit > stopLoadLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;
	}

	public void restore() {
		mAllowLoad = true;
		firstLoad = true;
	}

	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
	}

	public void unlock() {
		mAllowLoad = true;
		// notifyAll needs the monitor held; it wakes every request thread blocked in loadImage.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * 加载远程图片
	 * 
	 * @param t
	 *            一些传递参数
	 * @param imageUrl
	 *            图片地址
	 * @param listener
	 *            加载完图片后回调方法
	 */
	public void loadImage(final Integer t, final String imageUrl,
			final OnImageLoadListener listener) {
		final String mImageUrl = imageUrl;
		final OnImageLoadListener mListener = listener;
		final Integer mt = t;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// A request thread blocks here until unlock(), which sets mAllowLoad before
				// notifying, so a woken thread normally passes the checks below.
				synchronized (lock) {
					if (!mAllowLoad) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Before any lock() every request loads; afterwards only t inside the limits
				// loads, e.g. with limits 3..8 a request for 10 is dropped without calling the
				// listener.
				if (mAllowLoad && firstLoad) {
					loadImage(mImageUrl, mt, mListener);
				}

				if (mAllowLoad && mt <= mStopLoadLimit && mt >= mStartLoadLimit) {
					loadImage(mImageUrl, mt, mListener);
				}
			}
		}).start();
	}

	private void loadImage(String mImageUrl, final Integer mt,
			final OnImageLoadListener mListener) {

		// A key can outlive its referent once the garbage collector clears it; d is then null and
		// the image is fetched again.
		if (imageCache.containsKey(mImageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(mImageUrl);
			final Drawable d = softReference.get();
			if (d != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mAllowLoad && mListener != null) {
							mListener.onImageLoad(mt, d);
						}
					}
				});
				return;
			}
		}
		try {
			final Drawable d = loadImageFromUrl(mImageUrl);
			if (d != null) {
				// Only non-null results are cached, so a failed decode is retried on the next
				// request.
				synchronized (imageCache) {
					imageCache.put(mImageUrl, new SoftReference<Drawable>(d));
				}
			}
			// Posted even when d is null after a decode failure or out-of-memory, so listeners
			// must accept null. IOExceptions go to onError instead, which is delivered even while
			// locked.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mAllowLoad && mListener != null) {
						mListener.onImageLoad(mt, d);
					}
				}
			});
		} catch (IOException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onError(mt);
					}
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * With storage mounted, an existing cache file is decoded. Otherwise the image is fetched and
	 * decoded, then written by saveToLocaleFile, which opens the URL a second time. Without
	 * storage the image is fetched and decoded only. An OutOfMemoryError while decoding is
	 * swallowed and yields null.
	 */
	public static Drawable loadImageFromUrl(String url) throws IOException {
		Drawable d = null;
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			File f = new File(Environment.getExternalStorageDirectory()
					+ "/.n+market/"
					+ MD5.getMD5(url));
			URL m = new URL(url);
			if (f.exists()) {
				FileInputStream stream = new FileInputStream(f);
				try {
					d = Drawable.createFromStream(stream, "src");
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
				} finally {
					stream.close();
				}
			} else {
				InputStream i = (InputStream) m.getContent();
				try {
					d = Drawable.createFromStream(i, "src");
					saveToLocaleFile(m, f);
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
				} finally {
					i.close();
				}
			}
		} else {
			URL m = new URL(url);
			InputStream i = (InputStream) m.getContent();
			try {
				d = Drawable.createFromStream(i, "src");
			} catch (OutOfMemoryError oom) {
				oom.printStackTrace();
			} finally {
				i.close();
			}
		}

		return d;
	}

	/**
	 * Compares the cached file with the server's Content-Length first: a 2048-byte file for a
	 * 4096-byte response is deleted, so the following call downloads it again. getContentLength
	 * returns -1 when the length is unknown, which also deletes the file.
	 */
	public static Drawable loadImageFromUrl(String url, boolean isFirst)
			throws IOException {
		if (isFirst) {
			File f = new File(Environment.getExternalStorageDirectory()
					+ "/.n+market/"
					+ MD5.getMD5(url));
			URL m = new URL(url);
			if (f.exists()) {
				HttpURLConnection conn1 = (HttpURLConnection) m
						.openConnection();
				long length = conn1.getContentLength();
				if (length != f.length()) {// 如果文件的长度和HTTP响应中返回的不匹配，删除文件
					f.delete();
				}
				conn1.disconnect();
			}
		}
		return loadImageFromUrl(url);
	}

	/**
	 * Copies the URL's content into f in 1 KB chunks after creating the parent directory; both
	 * streams are closed even when the copy fails.
	 */
	private static void saveToLocaleFile(URL url, File f) throws IOException {
		InputStream i = (InputStream) url.getContent();
		DataInputStream in = new DataInputStream(i);
		try {
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			try {
				byte[] buffer = new byte[1024];
				int byteread = 0;
				while ((byteread = in.read(buffer)) != -1) {
					out.write(buffer, 0, byteread);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * True while the key exists, even after its soft reference is cleared, so
	 * loadDrawableFromCache may still return null.
	 */
	public boolean isCached(String url) {
		return imageCache.containsKey(url);
	}

	public Drawable loadDrawableFromCache(String url) {
		if (imageCache.containsKey(url)) {
			SoftReference<Drawable> softReference = imageCache.get(url);
			return softReference.get();
		}
		return null;
	}
}

package com.solletia.nscreen.mobile.image.component;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

/**
 * Makes the thumbnails of a grid on one worker thread, in the order they were asked for. The
 * result goes to the callback on the given handler's thread, or on the worker thread when the
 * handler is null.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	public interface LoadedCallback {
		void run(Bitmap result);
	}

	private static class WorkItem {
		final IImage mImage;
		final LoadedCallback mCallback;

		WorkItem(IImage image, LoadedCallback callback) {
			mImage = image;
			mCallback = callback;
		}
	}

	private final Handler mHandler;
	private final LinkedList<WorkItem> mQueue = new LinkedList<WorkItem>();
	private Thread mThread;
	private boolean mDone;

	/** Each item makes its thumbnail with its own resolver, so cr is not kept. */
	public ImageLoader(ContentResolver cr, Handler handler) {
		mHandler = handler;
	}

	/** Queues image; starts the worker again after stop(). */
	public void getBitmap(IImage image, LoadedCallback callback) {
		synchronized (mQueue) {
			if (mThread == null) {
				mDone = false;
				mThread = new Thread(new Worker(), TAG);
				mThread.setDaemon(true);
				mThread.start();
			}
			mQueue.add(new WorkItem(image, callback));
			mQueue.notifyAll();
		}
	}

	/** Drops every request not started yet. */
	public void clearQueue() {
		synchronized (mQueue) {
			mQueue.clear();
		}
	}

	/** Drops the queue and ends the worker thread. */
	public void stop() {
		Thread t;
		synchronized (mQueue) {
			mDone = true;
			mQueue.clear();
			mQueue.notifyAll();
			t = mThread;
			mThread = null;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException ex) {
				Log.w(TAG, "stop interrupted", ex);
			}
		}
	}

	private class Worker implements Runnable {
		public void run() {
			while (true) {
				WorkItem item;
				synchronized (mQueue) {
					while (!mDone && mQueue.isEmpty()) {
						try {
							mQueue.wait();
						} catch (InterruptedException ex) {
							return;
						}
					}
					if (mDone) {
						return;
					}
					item = mQueue.removeFirst();
				}
				Bitmap b = null;
				try {
					b = item.mImage.miniThumbBitmap();
				} catch (RuntimeException ex) {
					Log.e(TAG, "thumbnail of " + item.mImage.getTitle() + " failed", ex);
				}
				deliver(item.mCallback, b);
			}
		}
	}

	private void deliver(final LoadedCallback callback, final Bitmap b) {
		if (mHandler == null) {
			callback.run(b);
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					callback.run(b);
				}
			});
		}
	}
}

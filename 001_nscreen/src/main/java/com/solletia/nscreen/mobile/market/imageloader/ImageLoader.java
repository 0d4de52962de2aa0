package com.solletia.nscreen.mobile.market.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.solletia.nscreen.mobile.market.utils.SyncImageLoader;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图标异步加载：在后台线程经SyncImageLoader（文件缓存）取图，内存中软引用缓存，
 * 在主线程设置到ImageView。列表行会被复用，只有视图仍在等待同一地址时才设置。
 */
public class ImageLoader {
	private static final int THREAD_COUNT = 3;

	private final Handler mHandler;
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT,
			30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private final Map<String, SoftReference<Drawable>> mCache =
			Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	/** 每个ImageView最近一次请求的地址 */
	private final Map<ImageView, String> mViews = new WeakHashMap<ImageView, String>();
	private volatile boolean mCanceled = false;

	public ImageLoader(Context context) {
		mHandler = new Handler(context.getMainLooper());
		mExecutor.allowCoreThreadTimeOut(true);
	}

	public void loadImage(final String url, final ImageView view) {
		mViews.put(view, url);
		SoftReference<Drawable> ref = mCache.get(url);
		Drawable cached = ref == null ? null : ref.get();
		if (cached != null) {
			view.setImageDrawable(cached);
			return;
		}
		if (mCanceled) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable;
				try {
					drawable = SyncImageLoader.loadImageFromUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				if (drawable == null) {
					return;
				}
				mCache.put(url, new SoftReference<Drawable>(drawable));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mCanceled && url.equals(mViews.get(view))) {
							view.setImageDrawable(drawable);
						}
					}
				});
			}
		});
	}

	/**
	 * 停止所有未完成的加载，之后不再设置图片
	 */
	public void cancel() {
		mCanceled = true;
		mExecutor.shutdownNow();
		mHandler.removeCallbacksAndMessages(null);
		mViews.clear();
	}
}

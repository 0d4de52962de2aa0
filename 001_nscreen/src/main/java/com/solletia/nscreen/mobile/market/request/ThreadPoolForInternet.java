/*
 * Holds one lazily created, process-wide executor for network tasks with two core threads and an
 * unbounded LinkedBlockingQueue, so at most two requests run at once and the rest wait in
 * submission order.
 */
package com.solletia.nscreen.mobile.market.request;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络访问线程池. 建议使用这个线程池来完成网络访问功能
 */
public class ThreadPoolForInternet {
	// ======================CONST========================
	private static final int ALIVE_TIME = 30;

	/**
	 * With an unbounded queue, threads beyond the core count are never started, so this value only
	 * has to be at least CORE_POOL_SIZE.
	 */
	private static final int MAX_POOL_SIZE = 2;
	private static final int CORE_POOL_SIZE = 2;

	/*
	 * 接口请求并发有一定限制，
	 */
	private static class RequestPoolExecutor extends ThreadPoolExecutor {
		public RequestPoolExecutor() {
			// 第3个参数是空闲线程存活时间
			super(CORE_POOL_SIZE, MAX_POOL_SIZE, ALIVE_TIME, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(),
					new RejectedExecutionHandler() {
						@Override
						public void rejectedExecution(Runnable r,
								ThreadPoolExecutor executor) {
							// Because the queue has no bound, rejection happens only after
							// shutdown; the task is then dropped with just this log line.
							Log.e("nscreen", "Reject executing runnable "
									+ r.toString());
						}
					});
		}
	}

	// ======================Variable========================
	private static volatile ThreadPoolForInternet sInstance = null;
	private static byte[] SYNC = new byte[0];

	private RequestPoolExecutor mExecutor = new RequestPoolExecutor();

	/**
	 * Double-checked locking; sInstance is volatile, so a thread that skips the lock still sees a
	 * fully constructed instance.
	 */
	public static ThreadPoolForInternet getInstance() {
		if (sInstance == null) {
			synchronized (SYNC) {
				if (sInstance == null) {
					sInstance = new ThreadPoolForInternet();
				}
			}
		}
		return sInstance;
	}

	private ThreadPoolForInternet() {
	}

	public ThreadPoolExecutor getPoolExecutor() {
		return mExecutor;
	}
}

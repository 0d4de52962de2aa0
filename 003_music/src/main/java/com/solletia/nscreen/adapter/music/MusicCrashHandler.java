package com.solletia.nscreen.adapter.music;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

/**
 * 崩溃信息处理类：记录未捕获的异常，提示用户后结束程序
 */
public class MusicCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "MusicCrashHandler";
	private static final MusicCrashHandler INSTANCE = new MusicCrashHandler();
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private MusicCrashHandler() {
	}

	public static MusicCrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// installed once: a second init must not make this handler its own successor
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		// the crashed thread's looper may be gone: the notice gets a looper of its own
		Thread notice = new Thread() {
			public void run() {
				Looper.prepare();
				Toast.makeText(mContext, R.string.application_shut_down, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		};
		notice.setDaemon(true);
		notice.start();
		SystemClock.sleep(3000);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			Process.killProcess(Process.myPid());
		}
	}
}

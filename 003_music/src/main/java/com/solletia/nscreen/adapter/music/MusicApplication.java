/*
 * Installs the crash handler with the application context when the process starts.
 */
package com.solletia.nscreen.adapter.music;

import android.app.Application;

public class MusicApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		//注册崩溃信息处理类
		MusicCrashHandler crashHandler = MusicCrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}
}

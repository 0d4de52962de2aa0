package com.solletia.nscreen.mobile.market.utils;

import android.content.Context;
import android.content.Intent;

public class Util {

	/**
	 * 启动已安装的应用（其启动入口Activity）
	 */
	public static void startApp(String packageName, Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public static void Assert(boolean cond) {
		if (!cond) {
			throw new AssertionError();
		}
	}
}

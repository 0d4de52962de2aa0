package com.solletia.nscreen.mobile.utils;

import android.app.Activity;

import java.util.LinkedList;

/**
 * 退出应用程序：关闭登记过的所有界面
 */
public class CloseUtils {
	private static LinkedList<Activity> activities = new LinkedList<Activity>();

	public static void add(Activity act) {
		activities.add(act);
	}

	// 关闭程序
	public static void close() {
		Activity act;
		// Drains the list with poll; activities not already finishing are finished.
		while (activities.size() != 0) {
			act = activities.poll();
			if (!act.isFinishing()) {
				act.finish();
			}
		}
	}
}

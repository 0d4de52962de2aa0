package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.solletia.nscreen.marketserver.MarketServer;
import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's host for the market tests: external storage mounted with free space, and the
 * market server stand-in on loopback, reached from the *.example hosts as the JVM's http proxy.
 */
abstract class MarketHost {
	Application app;
	MarketServer server;

	@Before
	public void host() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		server = new MarketServer(null, 0).start();
		server.useAsProxy();
	}

	@After
	public void unhost() {
		DownloadManager.getInstance(app).cancelAll();
		server.stop();
	}

	/** Runs the main looper until the condition holds (requests run on pool threads). */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** An app installed on the phone at versionCode */
	void installed(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = versionCode + ".x";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}

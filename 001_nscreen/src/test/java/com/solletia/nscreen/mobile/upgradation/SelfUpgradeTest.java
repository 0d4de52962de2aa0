package com.solletia.nscreen.mobile.upgradation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.PhoneHost;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.RealTabs;
import com.solletia.nscreen.phone.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;

/** Job 1: the phone app's self-upgrade, driven by Main at start and by the settings' check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.NoSandbox.class })
public class SelfUpgradeTest extends UpgradeHost {
	ActivityController<Main> main;
	NotificationManager notifications;

	@Before
	public void phone() throws Exception {
		RealTabs.prepare(app);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(wifi);
		// a TV box was set up earlier, so no wizard comes first
		app.getSharedPreferences(Main.SP_KEY, Context.MODE_PRIVATE).edit().putString("N+tv", ";127.0.0.1;;N+tv;1").commit();
		app.getSharedPreferences(Main.SP_WIFI_PASSWORD_CONFIG_KEY, Context.MODE_PRIVATE).edit()
				.putBoolean(Main.SP_WIFI_ISCONFIG_STATE_KEY, true).commit();
		notifications = app.getSystemService(NotificationManager.class);
	}

	@After
	public void close() throws InterruptedException {
		if (main != null) {
			main.pause().stop().destroy();
		}
		PhoneHost.settle();
	}

	/** The shown dialog holding the view viewId, or null */
	static Dialog dialogWith(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return d;
			}
		}
		return null;
	}

	static String text(Dialog d, int viewId) {
		return ((TextView) d.findViewById(viewId)).getText().toString();
	}

	void checkForUpdate() {
		main.get().getTabHost().setCurrentTabByTag(Main.TAG_SETTING);
		Activity setting = main.get().getLocalActivityManager().getActivity(Main.TAG_SETTING);
		setting.findViewById(R.id.check_update_layout).performClick();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		File offered = offer("1.1");
		main = Robolectric.buildActivity(Main.class).setup();
		until("the download dialog", () -> dialogWith(R.id.download_btn) != null);
		assertEquals("Version 1.1 is available. Download it now?", text(dialogWith(R.id.download_btn), R.id.prompt_message));
		dialogWith(R.id.download_btn).findViewById(R.id.download_btn).performClick();

		File apk = new File(DownUtils.getApkPath(PKG));
		for (long end = System.currentTimeMillis() + 20000; !apk.exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(20); // the main looper stands still, so the progress messages wait in its queue
		}
		assertTrue("downloaded", apk.exists());
		for (int i = 0; shadowOf(notifications).getNotification(R.layout.downnotification) == null; i++) {
			assertTrue("no download notification", i < 1000);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("Downloading " + app.getString(R.string.app_name),
				shadowOf(notifications).getNotification(R.layout.downnotification).tickerText);

		until("the install dialog", () -> dialogWith(R.id.install_btn) != null);
		assertEquals(app.getString(R.string.finisheddownloadandinstall), text(dialogWith(R.id.install_btn), R.id.prompt_message));
		assertNull(shadowOf(notifications).getNotification(R.layout.downnotification));
		assertEquals(offered.length(), apk.length());
		dialogWith(R.id.install_btn).findViewById(R.id.install_btn).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void askedCheckSaysNewestWhenUpToDate() throws Exception {
		offer("1.0");
		main = Robolectric.buildActivity(Main.class).setup();
		checkForUpdate();
		until("the newest-version dialog", () -> dialogWith(R.id.installed_new_version_btn) != null);
		assertEquals(app.getString(R.string.installed_new_version),
				text(dialogWith(R.id.installed_new_version_btn), R.id.prompt_message_newest));
		assertNull(dialogWith(R.id.download_btn));
	}

	@Test
	public void offlineOffersANewerDownloadedApk() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(Main.class).setup();
		checkForUpdate();
		until("the no-network dialog", () -> dialogWith(R.id.installed_new_version_btn) != null);
		assertEquals(app.getString(R.string.network_connect_exception),
				text(dialogWith(R.id.installed_new_version_btn), R.id.prompt_message_newest));
		dialogWith(R.id.installed_new_version_btn).findViewById(R.id.installed_new_version_btn).performClick();

		File apk = downloaded(PKG, "1.1");
		checkForUpdate();
		until("the install dialog", () -> dialogWith(R.id.install_btn) != null);
		assertEquals(app.getString(R.string.have_local_new_app), text(dialogWith(R.id.install_btn), R.id.prompt_message));
		dialogWith(R.id.install_btn).findViewById(R.id.install_btn).performClick();
		assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
	}
}

package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.utils.DownUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest extends MarketHost {
	static final String PKG = "com.example.tv.chess";

	@Test
	public void downloadInstallThenLaunchFromTheDetail() throws Exception {
		// what the phone reads from the downloaded package file
		PackageInfo archive = new PackageInfo();
		archive.packageName = PKG;
		archive.versionCode = 12;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(DownUtils.getApkPath(PKG), archive);

		Intent intent = new Intent(app, AppDetail.class).setData(Uri.parse(PKG)).putExtra("appState", 256);
		final AppDetail detail = Robolectric.buildActivity(AppDetail.class, intent).setup().get();
		final TextView button = (TextView) detail.findViewById(R.id.app_download_text);
		waitFor("the details", () -> "Chess TV".equals(AppDetailTest.text(detail, R.id.detail_app_name)));

		detail.findViewById(R.id.app_state).performClick();
		waitFor("the download", () -> detail.getString(R.string.install).equals(button.getText().toString()));
		assertEquals(new File(server.getDataDir(), "apk/" + PKG + ".apk").length(),
				new File(DownUtils.getApkPath(PKG)).length());

		detail.findViewById(R.id.app_state).performClick();
		Intent install = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(DownUtils.getApkPath(PKG), install.getData().getPath());

		// the system installs it and tells the receivers
		installed(PKG, 12);
		ComponentName launcher = new ComponentName(PKG, PKG + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		waitFor("the open button", () -> detail.getString(R.string.app_item_start).equals(button.getText().toString()));

		detail.findViewById(R.id.app_state).performClick();
		Intent launch = shadowOf(detail).getNextStartedActivity();
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(launcher, launch.getComponent());
	}
}

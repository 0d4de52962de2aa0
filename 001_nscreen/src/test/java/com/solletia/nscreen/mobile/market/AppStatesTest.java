package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.DownUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** AppStateManager's codes from the installed, downloaded and server versions. */
@RunWith(RobolectricTestRunner.class)
public class AppStatesTest extends MarketHost {

	void downloaded(String pkg, int versionCode) throws Exception {
		new FileOutputStream(DownUtils.getApkPath(pkg)).close();
		PackageInfo archive = new PackageInfo();
		archive.packageName = pkg;
		archive.versionCode = versionCode;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(DownUtils.getApkPath(pkg), archive);
	}

	int state(String pkg, int serverVersion) {
		return AppStateManager.getAppState(app, pkg, serverVersion);
	}

	@Test
	public void notInstalled() throws Exception {
		assertEquals(256, state("n.none", 5));
		assertEquals(256, state(" ", 5));
		downloaded("n.old", 4);
		assertEquals(258, state("n.old", 5));
		downloaded("n.same", 5);
		assertEquals(259, state("n.same", 5));
		// a file the package manager cannot read counts as older
		new FileOutputStream(DownUtils.getApkPath("n.broken")).close();
		assertEquals(258, state("n.broken", 5));
	}

	@Test
	public void installed() throws Exception {
		installed("i.current", 5);
		assertEquals(260, state("i.current", 5));
		installed("i.nofile", 4);
		assertEquals(261, state("i.nofile", 5));
		installed("i.oldfile", 3);
		downloaded("i.oldfile", 4);
		assertEquals(262, state("i.oldfile", 5));
		installed("i.newfile", 3);
		downloaded("i.newfile", 5);
		assertEquals(263, state("i.newfile", 5));
	}

	@Test
	public void downloadingWinsUntilDoneOrFailed() throws Exception {
		installed("d.app", 5);
		DownloadManager manager = DownloadManager.getInstance(app);
		for (int progress : new int[] { -2, 0, 99 }) {
			manager.getDownloadAppMap().put("d.app", progress);
			assertEquals(257, state("d.app", 5));
		}
		for (int progress : new int[] { 100, -3 }) {
			manager.getDownloadAppMap().put("d.app", progress);
			assertEquals(260, state("d.app", 5));
		}
		manager.getDownloadAppMap().remove("d.app");
		new File(DownUtils.getApkPath("d.app")).delete();
	}
}

package com.solletia.nscreen.mobile.upgradation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.solletia.nscreen.mobile.upgradation.Constants.AppState;
import com.solletia.nscreen.mobile.upgradation.Constants.DownLoadDataType;
import com.solletia.nscreen.mobile.upgradation.Constants.ExceptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest extends UpgradeHost {
	static final String OTHER = "com.example.other", CUT = "com.example.cut", NONE = "com.example.none";

	/** What a download reported: "result <path> <ok>" or "exception <type>" */
	static class Calls implements UpgrationListener {
		final List<String> calls = new ArrayList<String>();

		public void progress(String fileName, String fileURL, String packageName, long readTotal, long fileSize,
				int percent, DownLoadDataType dataType) {
		}

		public void downloadResult(String fileURL, String filePath, String packageName, boolean result,
				DownLoadDataType dataType) {
			calls.add("result " + filePath + " " + result);
		}

		public void updateAction(String fileURL, String filePath, AppInfo appInfo, AppState appState) {
		}

		public void throwDownloadException(String fileURL, String filePath, String packageName,
				ExceptionType exceptionType, DownLoadDataType dataType) {
			calls.add("exception " + exceptionType);
		}
	}

	@Test
	public void versionsCompareByNumberPerPlace() {
		assertTrue(DownUtils.compareVersionName("1.1", "1.0"));
		assertTrue(DownUtils.compareVersionName("1.10", "1.9"));
		assertTrue(DownUtils.compareVersionName("2.0", "1.9"));
		assertFalse(DownUtils.compareVersionName("1.0", "1.0"));
		assertFalse(DownUtils.compareVersionName("1.9", "1.10"));
		assertFalse(DownUtils.compareVersionName("1.0", "2.0"));
		// a version of another length is another version, and nothing installed needs one
		assertTrue(DownUtils.compareVersionName("1.0", "1.0.1"));
		assertTrue(DownUtils.compareVersionName("1.0", null));
		assertFalse(DownUtils.compareVersionName(null, "1.0"));
	}

	@Test
	public void statesFollowInstalledDownloadedAndOfferedVersions() throws Exception {
		// this app is installed at 1.0
		assertEquals(AppState.INSTALLED_NEWVERSION, AppStateManager.getAppState(app, PKG, "1.0"));
		assertEquals(AppState.INSTALLED_OLDVERSION_UNDOWNLOAD, AppStateManager.getAppState(app, PKG, "1.1"));
		downloaded(PKG, "1.1");
		assertEquals(AppState.INSTALLED_OLDVERSION_DOWNLOADED_NEWVERSION, AppStateManager.getAppState(app, PKG, "1.1"));
		assertTrue(AppStateManager.compareLocalAndDownloadVersion(app, PKG));
		assertEquals(AppState.INSTALLED_OLDVERSION_DOWNLOADED_OLDVERSION, AppStateManager.getAppState(app, PKG, "1.2"));
		AppStateManager.setAppState(PKG, AppState.DOWNLOADING);
		assertEquals(AppState.DOWNLOADING, AppStateManager.getAppState(app, PKG, "1.2"));
		AppStateManager.setAppState(PKG, null);

		assertEquals(AppState.UNINSTALL_UNDOWNLOAD, AppStateManager.getAppState(app, OTHER, "3.0"));
		downloaded(OTHER, "3.0");
		assertEquals(AppState.UNINSTALLED_DOWNLOADED_NEWVERSION, AppStateManager.getAppState(app, OTHER, "3.0"));
		assertEquals(AppState.UNINSTALLED_DOWNLOADED_OLDVERSION, AppStateManager.getAppState(app, OTHER, "3.1"));
		assertFalse(AppStateManager.compareLocalAndDownloadVersion(app, OTHER));
	}

	@Test
	public void tmpFileIsRenamedOnlyWhenComplete() throws Exception {
		String apk = DownUtils.getApkPath(CUT);
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = cut.accept(); OutputStream out = s.getOutputStream()) {
					s.getInputStream().read(new byte[4096]);
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.write(new byte[2000]); // then the connection drops
				} catch (Exception e) {
				}
			}).start();
			Calls cutOff = new Calls();
			new DownLoadAnsycTask(app, cutOff).startDownFile("http://127.0.0.1:" + cut.getLocalPort() + "/other.apk",
					CUT, DownLoadDataType.APK);
			assertEquals("[exception NETWORK]", cutOff.calls.toString());
		}
		assertEquals(2000, new File(apk + ".tmp").length());
		assertFalse(new File(apk).exists());

		File offered = apk(new File(server.getDataDir(), "update/other.apk"), CUT, "3.0");
		Calls complete = new Calls();
		DownLoadAnsycTask task = new DownLoadAnsycTask(app, complete);
		task.startDownFile("http://update.vendor.example/update/other.apk", CUT, DownLoadDataType.APK);
		assertEquals("[result " + apk + " true]", complete.calls.toString());
		assertEquals(offered.length(), new File(apk).length());
		assertFalse(new File(apk + ".tmp").exists());

		// the same task downloads again into a new file, not onto the last one
		task.startDownFile("http://update.vendor.example/update/other.apk", CUT, DownLoadDataType.APK);
		assertEquals(offered.length(), new File(apk).length());

		// a cancelled task stops at its next read and reports nothing
		Calls cancelled = new Calls();
		DownLoadAnsycTask stopped = new DownLoadAnsycTask(app, cancelled);
		stopped.cancel(true);
		stopped.startDownFile("http://update.vendor.example/update/other.apk", NONE, DownLoadDataType.APK);
		assertEquals("[]", cancelled.calls.toString());
		assertFalse(new File(DownUtils.getApkPath(NONE)).exists());
	}

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		Calls missing = new Calls();
		new DownLoadAnsycTask(app, missing).startDownFile("http://update.vendor.example/update/none.apk", NONE,
				DownLoadDataType.APK);
		assertEquals("[exception NETWORK]", missing.calls.toString());
		assertFalse(new File(DownUtils.getApkPath(NONE)).exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Calls noCard = new Calls();
		new DownLoadAnsycTask(app, noCard).startDownFile("http://update.vendor.example/update/none.apk", NONE,
				DownLoadDataType.APK);
		assertEquals("[exception STORAGE]", noCard.calls.toString());
	}
}

package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;
import com.solletia.nscreen.mobile.market.utils.DownUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** DownloadManager's progress and failure codes against the market server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends MarketHost {

	@Test
	public void progressRisesToOneHundredAndTheFileIsWhole() throws Exception {
		final DownloadManager manager = DownloadManager.getInstance(app);
		final String pkg = "com.example.tv.chess";
		final List<Integer> seen = new ArrayList<Integer>();
		manager.addDownloadTask(pkg, "http://market.example/apk/" + pkg + ".apk");
		waitFor("the download", () -> {
			Integer now = manager.getDownloadAppMap().get(pkg);
			if (now != null && (seen.isEmpty() || !now.equals(seen.get(seen.size() - 1)))) {
				seen.add(now);
			}
			return manager.getDownloadThreadMapSize() == 0;
		});
		assertEquals(Integer.valueOf(100), manager.getDownloadAppMap().get(pkg));
		for (int i = 1; i < seen.size(); i++) {
			assertFalse(seen.toString(), seen.get(i) < seen.get(i - 1));
		}
		assertEquals(new File(server.getDataDir(), "apk/" + pkg + ".apk").length(),
				new File(DownUtils.getApkPath(pkg)).length());
	}

	@Test
	public void missingFileOrServerGivesConnectError() throws Exception {
		final DownloadManager manager = DownloadManager.getInstance(app);
		manager.addDownloadTask("x.missing", "http://market.example/apk/x.missing.apk");
		waitFor("the missing file", () -> manager.getDownloadThreadMapSize() == 0);
		assertEquals(Integer.valueOf(DownloadManager.CONNECTED_ERROR), manager.getDownloadAppMap().get("x.missing"));
		assertFalse(new File(DownUtils.getApkPath("x.missing")).exists());

		server.stop();
		manager.addDownloadTask("com.example.tv.go", "http://market.example/apk/com.example.tv.go.apk");
		waitFor("the refused connection", () -> manager.getDownloadThreadMapSize() == 0);
		assertEquals(Integer.valueOf(DownloadManager.CONNECTED_ERROR),
				manager.getDownloadAppMap().get("com.example.tv.go"));
		assertFalse(manager.cancel("x.none"));
	}
}

package com.solletia.nscreen.mobile.httpdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solletia.nscreen.mobile.upgradation.UpgradeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 2: the generic HTTP download, on its own thread and through HttpDownloadService. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest extends UpgradeHost {
	final List<String> results = new CopyOnWriteArrayList<String>();
	final List<Integer> percents = new CopyOnWriteArrayList<Integer>();

	HttpDownload download() {
		return new HttpDownload(app, (url, path, result) -> results.add(path + " " + result),
				(url, path, percent) -> percents.add(percent));
	}

	@Test
	public void downloadsByThreadAndByServiceWithPercentAndFinish() throws Exception {
		byte[] body = new byte[40000];
		new Random(7).nextBytes(body);
		Files.write(new File(server.getDataDir(), "files.bin").toPath(), body);
		String url = "http://files.example/files.bin";
		HttpDownload download = download();

		File byThread = new File(tmp.getRoot(), "thread.bin");
		download.DownloadWithThread(url, byThread.getPath());
		until("the thread's result", () -> results.size() == 1);
		assertEquals(byThread + " true", results.get(0));
		assertArrayEquals(body, Files.readAllBytes(byThread.toPath()));
		assertEquals(100, (int) percents.get(percents.size() - 1));

		percents.clear();
		File byService = new File(tmp.getRoot(), "service.bin");
		download.DownloadWithService(url, byService.getPath());
		Intent start = shadowOf(app).getNextStartedService();
		assertNotNull("declared in the manifest", app.getPackageManager().resolveService(start, 0));
		Robolectric.buildService(HttpDownloadService.class, start).create().startCommand(0, 1);
		until("the service's result", () -> results.size() == 2);
		assertEquals(byService + " true", results.get(1));
		assertArrayEquals(body, Files.readAllBytes(byService.toPath()));
		assertEquals(100, (int) percents.get(percents.size() - 1));
		download.unregisterMessage();
	}

	@Test
	public void failedDownloadReportsFalse() throws Exception {
		File target = new File(tmp.getRoot(), "none.bin");
		download().DownloadWithThread("http://files.example/none.bin", target.getPath());
		until("the result", () -> results.size() == 1);
		assertEquals(target + " false", results.get(0));
		assertFalse(target.exists());
	}
}

package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;

import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.core.PeerServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 1: the launcher shows its tabs and starts the peer client, the file server and the polling. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends PhoneHost {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startShowsTheTabsServesFilesAndPollsTheTv() throws Exception {
		final AtomicInteger polls = new AtomicInteger();
		PeerServices.Stub.asInterface(box.get().onBind(null)).setMediaNotice(new IRemoteMediaNotice.Stub() {
			public void onInfoReceive(int msgId, String msgInfo) {
			}

			public String onInfoRequest(int requestId) {
				polls.incrementAndGet();
				return "END;";
			}
		});
		saved(BOX, TV, 1);
		Main m = startMain();

		TabWidget tabs = m.getTabHost().getTabWidget();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText()).append(' ');
		}
		assertEquals("Photos Media Market Websites Settings Control ", titles.toString());
		assertEquals(Main.TAG_IMAGE, m.getTabHost().getCurrentTabTag());

		File song = tmp.newFile("song.txt");
		Files.write(song.toPath(), "la la".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = new URL("http://127.0.0.1:4369" + song.getAbsolutePath()).openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
			assertEquals("la la", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		until("attach", 20, () -> BOX.equals(attached()));
		until("status poll", 10, () -> polls.get() > 0);
	}
}

package com.solletia.nscreen.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class NanoHTTPDTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		NanoHTTPD.stopServer();
	}

	@Test
	public void servesTheFileAtTheDecodedPathUnderItsRootWithItsLength() throws Exception {
		File dir = tmp.newFolder("my+music");
		FileOutputStream out = new FileOutputStream(new File(dir, "歌 1.mp3"));
		out.write(new byte[] {1, 2, 3, 4, 5});
		out.close();
		NanoHTTPD server = NanoHTTPD.startServer(0, new File("/"));
		String path = "";
		for (String segment : new File(dir, "歌 1.mp3").getPath().substring(1).split("/")) {
			path += "/" + URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ path).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals(5, c.getContentLength());
		InputStream in = c.getInputStream();
		assertEquals(5, in.read(new byte[16]));
		in.close();

		// the root moves with setDocumentDir; "+" is no space in a path; a missing file is 404
		server.setDocumentDir(dir);
		assertEquals(dir.getPath(), NanoHTTPD.getInstance().getDocumentDir());
		assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/%E6%AD%8C%201.mp3").openConnection()).getResponseCode());
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/%E6%AD%8C+1.mp3").openConnection()).getResponseCode());
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/none.mp3").openConnection()).getResponseCode());

		NanoHTTPD.stopServer();
		assertNull(NanoHTTPD.getInstance());
	}
}

package com.solletia.nscreen.core.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP file server, one per process: GET /path answers the file at the URL-decoded path
 * under the document dir, with its Content-Length, or 404.
 */
public class NanoHTTPD implements Runnable {
	private static final String TAG = "NanoHTTPD";
	private static NanoHTTPD instance = null;

	private final ServerSocket serverSocket;
	private volatile File documentDir;

	private NanoHTTPD(int port, File root) throws IOException {
		serverSocket = new ServerSocket(port);
		documentDir = root;
		Thread t = new Thread(this, "NanoHTTPD:" + port);
		t.setDaemon(true);
		t.start();
	}

	public static synchronized NanoHTTPD startServer(int port, File root) throws IOException {
		instance = new NanoHTTPD(port, root);
		return instance;
	}

	public static synchronized void stopServer() {
		if (instance != null) {
			try {
				instance.serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

	public static NanoHTTPD getInstance() {
		return instance;
	}

	public String getDocumentDir() {
		return documentDir.getPath();
	}

	public void setDocumentDir(String dir) {
		documentDir = new File(dir);
	}

	public void setDocumentDir(File dir) {
		documentDir = dir;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket s = serverSocket.accept();
				new Thread("NanoHTTPD request") {
					public void run() {
						serve(s);
					}
				}.start();
			} catch (IOException e) {
				Log.d(TAG, "server stopped: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
					StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				// request headers are not used
			}
			OutputStream out = s.getOutputStream();
			String path = request.length > 1 ? request[1] : "/";
			int q = path.indexOf('?');
			// a path keeps "+" as it is: only %XX escapes are decoded
			File dir = documentDir;
			File f = new File(dir, URLDecoder.decode((q < 0 ? path : path.substring(0, q))
					.replace("+", "%2B"), "UTF-8"));
			String root = dir.getCanonicalPath();
			if (!root.endsWith(File.separator)) root += File.separator;
			if (!f.isFile() || !f.getCanonicalPath().startsWith(root)) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"
						.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				String type = URLConnection.guessContentTypeFromName(f.getName());
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: "
						+ (type == null ? "application/octet-stream" : type) + "\r\nContent-Length: "
						+ f.length() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				InputStream file = new FileInputStream(f);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = file.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				} finally {
					file.close();
				}
			}
			out.flush();
		} catch (IOException | IllegalArgumentException e) {
			Log.e(TAG, "serve", e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}

package com.solletia.nscreen.tvbox;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.core.IRemoteMediaRender;
import com.solletia.nscreen.core.IRemoteProgressNotice;
import com.solletia.nscreen.core.Peer;
import com.solletia.nscreen.core.PeerAPKInstaller;
import com.solletia.nscreen.core.PeerClientAdapter;
import com.solletia.nscreen.core.PeerListener;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerServices;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the TV box, the device the phone attaches to (not part of this project). It runs
 * as a Service in the TV apps' process and is the PeerServices that PeerServerAdapter binds:
 * <ul>
 * <li>UDP port 5998 at the address of the system property nscreen.tv (default 127.0.0.1):
 * discovery, attach, versions from its PackageManager and Build, acks, status polls answered by
 * the registered IRemoteMediaNotice; startApp intents start the TV apps; seek, volume, exit,
 * pause and resume go to the registered IRemoteMediaRender, keys to the resumed activity, APK
 * installs to PeerAPKInstaller, every other phone message to the registered PeerListener; a
 * code asked for to set its hotspot password is made at random and shown in its log, and the
 * password sent with that code is kept;</li>
 * <li>HTTP port 10101 at the same address: the media listing
 * /nplus?m=get_state|get_folders|get_folder_files&amp;path= of the folder named by the system
 * property nscreen.tv.media (default the external storage directory).</li>
 * </ul>
 */
public class TvBoxService extends Service {
	private static final String TAG = "TvBoxService";
	public static final int HTTP_PORT = 10101;
	private static final List<String> MUSIC = Arrays.asList("mp3", "wma", "aac", "m4a", "ogg",
			"flac", "wav", "ape");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "rmvb",
			"rm", "flv", "wmv", "mov", "ts", "mpg");

	private String address;
	private String deviceId;
	private DatagramSocket socket;
	private ServerSocket http;
	private Handler main;
	private volatile SocketAddress phone;
	private volatile PeerListener listener;
	private volatile IRemoteMediaNotice notice;
	private volatile IRemoteMediaRender render;
	private volatile Activity resumed;
	private volatile String code;
	private volatile String hotspotPassword;

	private final Application.ActivityLifecycleCallbacks tracker =
			new Application.ActivityLifecycleCallbacks() {
		public void onActivityResumed(Activity a) {
			resumed = a;
		}

		public void onActivityPaused(Activity a) {
			if (resumed == a) {
				resumed = null;
			}
		}

		public void onActivityCreated(Activity a, Bundle b) {
		}

		public void onActivityStarted(Activity a) {
		}

		public void onActivityStopped(Activity a) {
		}

		public void onActivitySaveInstanceState(Activity a, Bundle b) {
		}

		public void onActivityDestroyed(Activity a) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		address = System.getProperty("nscreen.tv", "127.0.0.1");
		deviceId = "N+" + Build.MODEL;
		main = new Handler(Looper.getMainLooper());
		((Application) getApplicationContext()).registerActivityLifecycleCallbacks(tracker);
		try {
			socket = new DatagramSocket(new InetSocketAddress(address, Peer.SERVER_UDP_PORT));
			http = new ServerSocket(HTTP_PORT, 50, InetAddress.getByName(address));
		} catch (IOException e) {
			throw new IllegalStateException("TV box cannot listen at " + address, e);
		}
		new Thread("TvBox UDP") {
			public void run() {
				receive();
			}
		}.start();
		new Thread("TvBox HTTP") {
			public void run() {
				accept();
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		((Application) getApplicationContext()).unregisterActivityLifecycleCallbacks(tracker);
		socket.close();
		try {
			http.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void receive() {
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			try {
				socket.receive(p);
				handle(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
			} catch (Exception e) {
				Log.d(TAG, "UDP: " + e);
			}
		}
	}

	private void handle(byte[] data, SocketAddress from) throws Exception {
		PeerMessage.Header h = PeerMessage.Resolver.getHeader(data);
		ByteBuffer p = PeerMessage.Resolver.getPayload(data);
		int type = h.getDataType();
		Log.d(TAG, "received " + type + " from " + from);
		switch (type) {
		case 36865: // discovery
			reply(h, from, address + ";" + deviceId + ";" + Build.MODEL);
			return;
		case 36866: // attach
			phone = from;
			reply(h, from, 0);
			return;
		case 61443: // heartbeat of the attached phone, with the system upgrade on offer if one is set
			if (from.equals(phone)) {
				reply(h, from, System.getProperty("nscreen.tv.upgrade", ""));
			}
			return;
		case 36867:
			reply(h, from, startApp(Intent.parseUri(PeerMessage.Resolver.readString(p), 0)));
			return;
		case 36868:
			reply(h, from, startApp(getPackageManager().getLaunchIntentForPackage(
					PeerMessage.Resolver.readString(p))));
			return;
		case 36871:
			reply(h, from, PeerAPKInstaller.getInstance(this).install(
					PeerMessage.Resolver.readString(p)));
			return;
		case 36872:
			reply(h, from, PeerAPKInstaller.getInstance(this).getProgress());
			return;
		case 36875:
			reply(h, from, appVersion(PeerMessage.Resolver.readString(p)));
			return;
		case 36877:
			reply(h, from, Build.HARDWARE);
			return;
		case 36879:
			reply(h, from, Build.DISPLAY);
			return;
		case 61467: // the system software version
			reply(h, from, System.getProperty("nscreen.tv.system", Build.VERSION.RELEASE));
			return;
		case 36881:
			reply(h, from, address);
			return;
		case 36883:
			Activity a = resumed;
			reply(h, from, a == null ? "" : a.getPackageName());
			return;
		case 61456:
			reply(h, from, deviceId);
			return;
		case 61454:
		case 61455:
		case 61470: // status polls
			IRemoteMediaNotice n = notice;
			if (n != null) {
				reply(h, from, n.onInfoRequest(type));
			}
			return;
		case 32769:
			injectKey(new KeyEvent(0, 0, p.getInt(), p.getInt(), p.getInt(), p.getInt()));
			return;
		case 61472: // a code for setting the hotspot password, shown on the TV
			code = String.valueOf(1000 + new Random().nextInt(9000));
			Log.i(TAG, "code shown on the TV: " + code);
			reply(h, from, 0);
			return;
		case 61473: // the hotspot password, taken only with the code shown
			boolean right = PeerMessage.Resolver.readString(p).equals(code);
			if (right) {
				hotspotPassword = PeerMessage.Resolver.readString(p);
			}
			reply(h, from, right ? 0 : -2);
			return;
		}
		IRemoteMediaRender r = render;
		if (r != null && toRender(r, type, p)) {
			return;
		}
		PeerListener l = listener;
		if (l != null) {
			l.onMessage(Peer.PEER_CLIENT_IP, data, data.length);
		}
		if (type == 61440 || type == 61458 || type == 61459 || type == 61466) { // the phone waits for these
			reply(h, from, 0);
		}
	}

	private boolean toRender(IRemoteMediaRender r, int type, ByteBuffer p) throws Exception {
		switch (type) {
		case 61449:
			r.onRemoteSeek(p.getInt());
			return true;
		case 61463:
			r.onRemoteVolume(p.getInt());
			return true;
		case 61452:
			r.onRemoteExit(p.getInt(), PeerMessage.Resolver.readString(p));
			return true;
		case 61450:
			r.onRemotePause();
			return true;
		case 61444:
			r.onRemoteResume();
			return true;
		default:
			return false;
		}
	}

	private int startApp(Intent intent) {
		if (intent == null) {
			return -1;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
			return 0;
		} catch (RuntimeException e) {
			Log.e(TAG, "startApp " + intent, e);
			return -1;
		}
	}

	private String appVersion(String pkg) {
		try {
			return getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "NameNotFoundException";
		}
	}

	private void injectKey(final KeyEvent event) {
		main.post(new Runnable() {
			public void run() {
				Activity a = resumed;
				if (a != null) {
					a.dispatchKeyEvent(event);
				} else {
					Log.w(TAG, "no activity for key " + event.getKeyCode());
				}
			}
		});
	}

	/** Answers with the request's sequence and type. */
	private void reply(PeerMessage.Header h, SocketAddress to, Object... fields) throws IOException {
		PeerMessage.Header rh = new PeerMessage.Header(h.getSequence(), h.getDataType(),
				PeerClientAdapter.PEER_PROTOCOL_VERSION, 0);
		byte[] buf = fields.length == 0 ? PeerMessage.Builder.build(rh)
				: fields[0] instanceof Integer ? PeerMessage.Builder.buildResponse(rh, (Integer) fields[0])
				: PeerMessage.Builder.build(rh, (String) fields[0]);
		socket.send(new DatagramPacket(buf, buf.length, to));
	}

	private int sendToPhone(byte[] data, int len) {
		SocketAddress to = phone;
		if (to == null) {
			return -1;
		}
		try {
			socket.send(new DatagramPacket(data, len, to));
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "sendToPhone", e);
			return -1;
		}
	}

	private void accept() {
		while (!http.isClosed()) {
			try {
				Socket s = http.accept();
				try {
					answer(s);
				} finally {
					s.close();
				}
			} catch (IOException e) {
				Log.d(TAG, "HTTP: " + e);
			}
		}
	}

	private void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
				StandardCharsets.UTF_8));
		String[] request = String.valueOf(in.readLine()).split(" ");
		Map<String, String> query = new HashMap<String, String>();
		String target = request.length > 1 ? request[1] : "";
		int q = target.indexOf('?');
		if (q >= 0) {
			for (String kv : target.substring(q + 1).split("&")) {
				int e = kv.indexOf('=');
				if (e > 0) {
					query.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
				}
			}
		}
		String body = null;
		if (target.startsWith("/nplus")) {
			body = listing(query.get("m"), query.get("path"));
		}
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = s.getOutputStream();
		out.write(((body == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
				+ "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length
				+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	/** The media listing: "mounted;scanFinished;folderCount", the folders, or a folder's files. */
	private String listing(String m, String path) {
		File root = new File(System.getProperty("nscreen.tv.media",
				Environment.getExternalStorageDirectory().getPath()));
		try {
			if ("get_state".equals(m)) {
				return root.isDirectory() + ";true;" + folders(root, new JSONArray()).length();
			} else if ("get_folders".equals(m)) {
				JSONArray folders = folders(root, new JSONArray());
				return folders.length() == 0 ? "0" : folders.toString();
			} else if ("get_folder_files".equals(m) && path != null) {
				JSONArray files = new JSONArray();
				for (File f : list(new File(path))) {
					String t = mediaType(f);
					if (t != null) {
						files.put(new JSONObject().put("path", f.getPath()).put("name", f.getName())
								.put("type", t));
					}
				}
				return files.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "listing " + m, e);
		}
		return null;
	}

	/** Adds every folder under dir (dir included) that directly holds a media file. */
	private JSONArray folders(File dir, JSONArray out) throws Exception {
		boolean media = false;
		List<File> subdirs = new ArrayList<File>();
		for (File f : list(dir)) {
			if (f.isDirectory()) {
				subdirs.add(f);
			} else if (mediaType(f) != null) {
				media = true;
			}
		}
		if (media) {
			out.put(new JSONObject().put("path", dir.getPath()).put("name", dir.getName()));
		}
		for (File d : subdirs) {
			folders(d, out);
		}
		return out;
	}

	private static List<File> list(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static String mediaType(File f) {
		String name = f.getName().toLowerCase();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		return !f.isFile() ? null : MUSIC.contains(ext) ? "music" : VIDEO.contains(ext) ? "video" : null;
	}

	/** The PeerServices of the TV side: what the TV apps register and send through. */
	private final PeerServices.Stub binder = new PeerServices.Stub() {
		public int setListener(PeerListener l) {
			listener = l;
			return 0;
		}

		public int setMediaNotice(IRemoteMediaNotice n) {
			notice = n;
			return 0;
		}

		public int setMediaRender(IRemoteMediaRender r) {
			render = r;
			return 0;
		}

		public int sendMessage(int channel, byte[] data, int len) {
			return sendToPhone(data, len);
		}

		public int sendMessageNoWait(int channel, byte[] data, int len) {
			return sendToPhone(data, len);
		}

		public String getAttachedPeerID() {
			SocketAddress to = phone;
			return to == null ? null : ((InetSocketAddress) to).getAddress().getHostAddress();
		}

		public String getPeerIP() {
			return getAttachedPeerID();
		}

		public int detachPeer() {
			phone = null;
			return 0;
		}

		public int isNetworkAvaiable() {
			return socket.isClosed() ? -1 : 0;
		}

		public int installApp(String url, int timeout) {
			return PeerAPKInstaller.getInstance(TvBoxService.this).install(url);
		}

		public String getAppVersion(String packageName) {
			return appVersion(packageName);
		}

		public String getHardwareVersion() {
			return Build.HARDWARE;
		}

		public String getFirmwareVersion() {
			return Build.DISPLAY;
		}

		public String getRemoteWiFiSSID() {
			return deviceId;
		}

		// A box neither searches nor attaches to peers, nor sets up its Wi-Fi for a TV app.
		public int searchPeer() {
			return -1;
		}

		public int attachPeer(String peerInfo, String vcode, String extra) {
			return -1;
		}

		public int startWiFi(String ssid, String algorithm, String key) {
			return -1;
		}

		public int getWiFiMode() {
			return -1;
		}

		public int installApp2(String url, int timeout, IRemoteProgressNotice n) {
			return -1;
		}

		public int uninstallApp(String packageName) {
			return -1;
		}

		public int getRemoteWiFiConfiged() {
			return -1;
		}
	};
}

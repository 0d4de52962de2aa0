package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.solletia.nscreen.core.PeerListener;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerServices;
import com.solletia.nscreen.phone.MediaStoreProvider;
import com.solletia.nscreen.tvbox.TvBoxService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The phone's host for the tests: Wi-Fi on at a loopback address, peer broadcasts to it, web
 * requests to a closed loopback port, the MediaStore stand-in, mounted storage, and the TV box
 * stand-in at that address recording what the phone sends it that it hands on.
 */
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.NoSandbox.class })
abstract class PhoneHost {
	static final String BOX = "N+robolectric";
	/** The loopback address of phone and TV box in these tests (other runs on this machine use others). */
	static final String TV = "127.0.0.7";

	Application app;
	ServiceController<TvBoxService> box;
	ActivityController<Main> main;
	final List<byte[]> atTv = new CopyOnWriteArrayList<byte[]>();

	@Before
	public void host() throws Exception {
		System.setProperty("nscreen.broadcast", TV);
		System.setProperty("nscreen.tv", TV);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		app = RuntimeEnvironment.getApplication();
		RealTabs.prepare(app);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		shadowOf(wifi).setInetAddress(InetAddress.getByName(TV));
		shadowOf(wm).setConnectionInfo(wifi);
		// a fresh phone: no attach state or connection objects left by an earlier test in this JVM
		app.removeStickyBroadcast(new Intent("QVOD.NSCREEN.ACTION.STATE_CHANGE"));
		app.removeStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		if (ConnectionTools.mConnectionTools != null) {
			ConnectionTools.mConnectionTools.release();
		}
		com.solletia.nscreen.client.PeerClientAdapter.getInstance(app).release(app);
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		for (long end = System.currentTimeMillis() + 120000; box == null; Thread.sleep(500)) {
			try {
				box = Robolectric.buildService(TvBoxService.class).create();
			} catch (IllegalStateException e) { // the port is taken by another run on this machine
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
		PeerServices.Stub.asInterface(box.get().onBind(null)).setListener(new PeerListener.Stub() {
			public int onMessage(int sender, byte[] data, int len) {
				atTv.add(data.clone());
				return 0;
			}
		});
	}

	@After
	public void unhost() {
		if (main != null && !main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
		if (box != null) {
			box.destroy();
		}
	}

	/** A TV box that an earlier run attached: saved under id, at ip, at the given time. */
	void saved(String id, String ip, long time) {
		app.getSharedPreferences(Main.SP_KEY, Context.MODE_PRIVATE).edit()
				.putString(id, ";" + ip + ";;" + id + ";" + time).commit();
		app.getSharedPreferences(Main.SP_WIFI_PASSWORD_CONFIG_KEY, Context.MODE_PRIVATE).edit()
				.putBoolean(Main.SP_WIFI_ISCONFIG_STATE_KEY, true).commit();
	}

	Main startMain() {
		main = Robolectric.buildActivity(Main.class).setup();
		return main.get();
	}

	String attached() {
		return com.solletia.nscreen.client.PeerClientAdapter.getInstance(app).getAttachedPeerID();
	}

	/** Runs the main looper (its clock twice as fast as the wall clock) until the condition holds. */
	void until(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("no " + what + " within " + seconds + " s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** The messages of the given type that reached the TV box's listener. */
	int toTv(int type) {
		int n = 0;
		for (byte[] m : atTv) {
			if (PeerMessage.Resolver.getHeader(m).getDataType() == type) {
				n++;
			}
		}
		return n;
	}
}

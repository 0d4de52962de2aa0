package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solletia.nscreen.client.PeerClientAdapter;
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
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The phone's host for the tests: Wi-Fi on at a loopback address, peer broadcasts to it, web
 * requests to a closed loopback port, the MediaStore stand-in, mounted storage, and the TV box
 * stand-in at that address recording what the phone sends it that it hands on. The photo and media
 * tests' hosts extend it with a host() of their own, built from the same pieces.
 */
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.NoSandbox.class })
public abstract class PhoneHost {
	public static final String BOX = "N+robolectric";
	/** The loopback address of phone and TV box in these tests (other runs on this machine use others). */
	static final String TV = "127.0.0.7";

	public Application app;
	public ServiceController<TvBoxService> box;
	public ActivityController<Main> main;
	public final List<byte[]> atTv = new CopyOnWriteArrayList<byte[]>();

	@Before
	public void host() throws Exception {
		System.setProperty("nscreen.tv", TV);
		app = phone(TV);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		onWifi(app, TV);
		fresh(app);
		startBox();
	}

	/** A fresh phone: no attach state or connection objects left by an earlier test in this JVM. */
	public static void fresh(Application app) {
		app.removeStickyBroadcast(new Intent("QVOD.NSCREEN.ACTION.STATE_CHANGE"));
		app.removeStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		if (ConnectionTools.mConnectionTools != null) {
			ConnectionTools.mConnectionTools.release();
		}
		PeerClientAdapter client = ReflectionHelpers.getStaticField(PeerClientAdapter.class, "instance");
		if (client != null) { // released, not made to be released
			client.release(app);
		}
	}

	/**
	 * No new auto-attach, and the running one (up to three tries of a box out of reach) ended with
	 * the looper's clock going on, so that it attaches nothing in the next test.
	 */
	public static void settle() throws InterruptedException {
		if (ConnectionTools.mConnectionTools != null) {
			ConnectionTools.mConnectionTools.release();
		}
		until("the auto-attach ended", 30, () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().endsWith("$AutoAttachTask"))));
	}

	/** Peer broadcasts to tv, web requests to a closed loopback port; the application, its tabs able to start. */
	public static Application phone(String tv) {
		System.setProperty("nscreen.broadcast", tv);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		Application app = RuntimeEnvironment.getApplication();
		RealTabs.prepare(app);
		return app;
	}

	/** Wi-Fi connected at the address ip, as the context c sees it. */
	public static WifiInfo onWifi(Context c, String ip) throws Exception {
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wm).setConnectionInfo(wifi);
		return wifi;
	}

	/** Wi-Fi switched on, and the TV box stand-in started, recording in atTv what it hands on. */
	public PeerServices startBox() throws Exception {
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
		return listen(box, atTv);
	}

	/** The TV box's side of the peer service, handing the messages for its apps to atTv. */
	public static PeerServices listen(ServiceController<TvBoxService> box, final Collection<byte[]> atTv)
			throws RemoteException {
		PeerServices tvSide = PeerServices.Stub.asInterface(box.get().onBind(null));
		tvSide.setListener(new PeerListener.Stub() {
			public int onMessage(int sender, byte[] data, int len) {
				atTv.add(data.clone());
				return 0;
			}
		});
		return tvSide;
	}

	@After
	public void unhost() throws InterruptedException {
		if (main != null && !main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
		settle();
		if (box != null) {
			box.destroy();
		}
	}

	/** A TV box that an earlier run attached: saved under id, at ip, at the given time. */
	public static void saved(String id, String ip, long time) {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(Main.SP_KEY, Context.MODE_PRIVATE).edit()
				.putString(id, ";" + ip + ";;" + id + ";" + time).commit();
		app.getSharedPreferences(Main.SP_WIFI_PASSWORD_CONFIG_KEY, Context.MODE_PRIVATE).edit()
				.putBoolean(Main.SP_WIFI_ISCONFIG_STATE_KEY, true).commit();
	}

	/** Wi-Fi scans find these networks, given as SSID and capabilities ("[ESS]" open, "[WPA2-PSK-CCMP][ESS]" WPA2). */
	public void inRange(String... ssidCaps) {
		List<ScanResult> found = new ArrayList<ScanResult>();
		for (int i = 0; i < ssidCaps.length; i += 2) {
			found.add(ShadowScanResult.newInstance(ssidCaps[i], "02:00:00:00:00:0" + i, ssidCaps[i + 1], -50, 2412));
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(found);
	}

	/** The network that the phone asked Android to join; null before it asks. */
	public WifiConfiguration joining() {
		ShadowWifiManager wm = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
		return wm.getLastEnabledNetwork() == null ? null : wm.getWifiConfiguration(wm.getLastEnabledNetwork().first);
	}

	public Main startMain() {
		main = Robolectric.buildActivity(Main.class).setup();
		return main.get();
	}

	public String attached() {
		return PeerClientAdapter.getInstance(app).getAttachedPeerID();
	}

	/** The connection state that ConnectionTools' notification shows. */
	public String notified() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(9001);
		View v = n.contentView.apply(app, null);
		return ((TextView) v.findViewById(R.id.state_tv)).getText().toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (its clock twice as fast as the wall clock) until the condition holds. */
	public static void until(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("no " + what + " within " + seconds + " s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** A finger tap at (x, y) of the view. */
	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The messages of this type that reached the TV box's listener, oldest first. */
	public List<byte[]> sent(int type) {
		List<byte[]> out = new ArrayList<byte[]>();
		for (byte[] m : atTv) {
			if (PeerMessage.Resolver.getHeader(m).getDataType() == type) {
				out.add(m);
			}
		}
		return out;
	}

	/** How many messages of the given type reached the TV box's listener. */
	public int toTv(int type) {
		return sent(type).size();
	}

	/** The next activity the TV box started for this action. */
	public Intent startedOnTv(String action, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && action.equals(started.getAction())) {
				return started;
			}
			if (started == null) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
		throw new AssertionError("the TV box started nothing for " + action);
	}
}

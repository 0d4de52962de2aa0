package com.solletia.nscreen.mobile.navi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.mobile.dapingmu.PhoneHost;
import com.solletia.nscreen.mobile.navi.adapter.component.QvodGridView;
import com.solletia.nscreen.mobile.navi.providers.QVODDBHelper;
import com.solletia.nscreen.mobile.navi.ui.activities.QVODBrowserCompositeActivity;
import com.solletia.nscreen.tvbox.TvBoxService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host side of the navi tests: Wi-Fi on 127.0.0.1, the TV box stand-in listening on a loopback
 * address of this test run's own (test runs in parallel keep their boxes apart), and the phone's
 * peer client, attached to the box on request. Messages the box hands to its TV apps
 * land in {@link #atTv}.
 */
final class AttachedTv {
	static final String ADDRESS = "127.2." + ProcessHandle.current().pid() / 250 % 250 + "."
			+ (1 + ProcessHandle.current().pid() % 250);
	static final String NAVI_ACTION = "com.solletia.nscreen.intent.action.remote_internet_navigation";

	final Application app = RuntimeEnvironment.getApplication();
	final BlockingQueue<byte[]> atTv = new LinkedBlockingQueue<byte[]>();
	private ServiceController<TvBoxService> box;

	AttachedTv() throws Exception {
		System.setProperty("nscreen.broadcast", "127.0.0.1");
		PhoneHost.onWifi(app, "127.0.0.1");
		for (long end = System.currentTimeMillis() + 120000; box == null; ) {
			System.setProperty("nscreen.tv", ADDRESS);
			try {
				box = Robolectric.buildService(TvBoxService.class).create();
			} catch (IllegalStateException e) { // another run on this machine holds the box's ports
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(500);
			} finally {
				System.clearProperty("nscreen.tv");
			}
		}
		PhoneHost.listen(box, atTv);
		PhoneHost.fresh(app);
		PeerClientAdapter.getInstance(app);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		idle();
	}

	/** Attaches the phone's peer client to the box. */
	void attach() throws Exception {
		PeerClientAdapter phone = PeerClientAdapter.getInstance(app);
		// the client's socket opens on its own thread
		for (int i = 0; phone.getAttachedPeerID() == null && i < 50; i++) {
			phone.attachPeer(ADDRESS + ";N+" + Build.MODEL + ";" + Build.MODEL, "", Build.MODEL);
			Thread.sleep(100);
			idle();
		}
		assertEquals("N+" + Build.MODEL, phone.getAttachedPeerID());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next message of this type that reached the TV's apps. */
	byte[] take(int type) throws InterruptedException {
		for (byte[] m; (m = atTv.poll(10, TimeUnit.SECONDS)) != null;) {
			if (PeerMessage.Resolver.getHeader(m).getDataType() == type) {
				return m;
			}
		}
		throw new AssertionError("the TV got no message " + type);
	}

	/** The user data of the next 61440 message, as the phone wrote it. */
	String takeUserData() throws InterruptedException {
		return new String(PeerMessage.Resolver.readBytes(PeerMessage.Resolver.getPayload(take(61440))));
	}

	/** The next web page the TV box started its browser for. */
	Intent takeNavigation() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && NAVI_ACTION.equals(started.getAction())) {
				return started;
			}
			if (started == null) {
				Thread.sleep(100);
				idle();
			}
		}
		throw new AssertionError("the TV opened no page");
	}

	/** Detaches the phone, stops the box and forgets the state the classes keep in statics. */
	void close() throws Exception {
		PhoneHost.fresh(app);
		if (box != null) {
			box.destroy();
		}
		Field helper = QVODDBHelper.class.getDeclaredField("mSQLiteOpenHelper");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((SQLiteOpenHelper) helper.get(null)).close();
			helper.set(null, null);
		}
		QvodGridView.mLongPress = false;
		QVODBrowserCompositeActivity.mInputId = -1;
	}
}

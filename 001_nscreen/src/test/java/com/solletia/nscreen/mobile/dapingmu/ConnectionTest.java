package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Job 2 (find, attach, save, notify) and the rules of ConnectionTools it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends PhoneHost {

	private String savedIp() {
		return app.getSharedPreferences(Main.SP_KEY, Context.MODE_PRIVATE).getString(BOX, "").split(";")[1];
	}

	/**
	 * Waits for the auto-attach (a 3 s Timer) with the main looper no faster than the wall clock,
	 * as on a phone: Main's check 5 s after its start (a looper message) then comes after it,
	 * instead of attaching the only box found (here N+robolectric) before the saved TV.
	 */
	private void autoAttached() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; attached() == null; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("no attach within 15 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void findsTheBoxAttachesSavesAndNotifies() throws Exception {
		saved(BOX, "127.0.0.77", 1); // the box answered at another address last time
		startMain();
		assertEquals(app.getString(R.string.no_connection), notified());
		until("the found address saved", 10, () -> TV.equals(savedIp()));
		until("attach", 30, () -> BOX.equals(attached()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.connect_to_text) + BOX, notified());
		long time = Long.parseLong(app.getSharedPreferences(Main.SP_KEY, Context.MODE_PRIVATE).getString(BOX, "").split(";")[4]);
		assertTrue(time > 1);
	}

	@Test
	public void autoAttachPicksTheMostRecentSavedTv() throws Exception {
		saved("N+bedroom", "127.0.0.77", 1000);
		saved("N+living", TV, 2000);
		startMain();
		autoAttached();
		assertEquals("N+living", attached());
	}

	@Test
	public void peerDetachSchedulesTheReattach() throws Exception {
		saved("N+living", TV, 1);
		startMain();
		autoAttached();
		// Main's check is done before the detach (else it attaches the only box found, N+robolectric);
		// the box's discovery replies name N+robolectric, so only the scheduled auto-attach brings N+living back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("N+living", attached());
		PeerClientAdapter.getInstance(app).detachPeer();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, attached());
		until("re-attach", 15, () -> "N+living".equals(attached()));
	}

	@Test
	public void aLoneBoxHotspotIsJoinedWithItsPassword() throws Exception {
		saved("N+bedroom", "127.0.0.77", 1); // the saved box is out of reach, another box's hotspot in range
		box.destroy();
		box = null;
		inRange(BOX, "[WPA2-PSK-CCMP][ESS]");
		startMain();
		until("the join asked", 15, () -> joining() != null);
		assertEquals("\"" + BOX + "\"", joining().preSharedKey);
	}

	@Test
	public void checkConnectionAnswersItsThreeCases() throws Exception {
		saved(BOX, TV, 1);
		Main m = startMain();
		until("attach", 15, () -> attached() != null);
		// the attach's own check and Main's check are done before the detach (else one reports the detached state)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ConnectionTools ct = ConnectionTools.getInstance(m);
		assertEquals(ConnectionTools.CONNECT_STATE_OK, ct.checkConnection(m, "t"));

		final AtomicReference<String> result = new AtomicReference<String>();
		ct.setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener() {
			public void OnConnectResult(boolean connectState, String tag) {
				result.set(connectState + " " + tag);
			}
		}, "t");
		PeerClientAdapter.getInstance(app).detachPeer();
		assertEquals(ConnectionTools.CONNECT_STATE_BROKEN_RECONNECT, ct.checkConnection(m, "t"));
		until("reconnect result", 15, () -> result.get() != null);
		assertEquals("true t", result.get());

		app.getSharedPreferences(Main.SP_WIFI_PASSWORD_CONFIG_KEY, Context.MODE_PRIVATE).edit()
				.putBoolean(Main.SP_WIFI_ISCONFIG_STATE_KEY, false).commit();
		shadowOf(app).clearNextStartedActivities();
		assertEquals(ConnectionTools.CONNECT_STATE_BROKEN, ct.checkConnection(m, "t"));
		assertEquals(NoviceWizard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}

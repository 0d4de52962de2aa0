package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 3: the first run's wizard lists the TV boxes and their hotspots, attaches the chosen one and leaves the app configured. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends PhoneHost {

	private NoviceWizard wizardStartedByMain() {
		startMain();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NoviceWizard.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(NoviceWizard.class, started).setup().get();
	}

	private SharedPreferences config() {
		return app.getSharedPreferences(Main.SP_WIFI_PASSWORD_CONFIG_KEY, Context.MODE_PRIVATE);
	}

	@Test
	public void wizardAttachesTheChosenBoxAndStopsReopening() throws Exception {
		NoviceWizard w = wizardStartedByMain();
		final ListView list = (ListView) w.findViewById(R.id.device_listview);
		until("the box listed", 15, () -> list.getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		until("attach", 10, () -> BOX.equals(attached()));
		until("configured", 5, () -> ConnectionTools.isConfig(app));
		assertTrue(config().getBoolean(Main.SP_IS_CONFIG_FINISH_KEY, false));

		shadowOf(app).clearNextStartedActivities();
		Main.mHandler.sendEmptyMessage(Main.MSG_CHECK_CONFIG);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aBoxThatDoesNotAnswerLeavesTheAppUnconfigured() throws Exception {
		NoviceWizard w = wizardStartedByMain();
		final ListView list = (ListView) w.findViewById(R.id.device_listview);
		until("the box listed", 15, () -> list.getCount() == 1);
		box.destroy();
		box = null;
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Thread.sleep(5000); // the phone waits 4 s for the attach answer
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(attached());
		assertFalse(config().getBoolean(Main.SP_WIFI_ISCONFIG_STATE_KEY, false));
		assertFalse(config().getBoolean(Main.SP_IS_CONFIG_FINISH_KEY, false));
		assertFalse(ConnectionTools.isConfig(app));
	}

	@Test
	public void wizardJoinsTheHotspotOfABoxAndAttachesIt() throws Exception {
		box.destroy(); // no box on the phone's network, two boxes' hotspots and another network in range
		box = null;
		inRange(BOX, "[WPA2-PSK-CCMP][ESS]", "WiMo-Salon", "[ESS]", "HomeNet", "[WPA2-PSK-CCMP][ESS]");
		NoviceWizard w = wizardStartedByMain();
		final ListView list = (ListView) w.findViewById(R.id.device_listview);
		until("the hotspots listed", 20, () -> list.getCount() == 2);
		assertEquals(BOX, ((PeerDevice) list.getItemAtPosition(0)).getDeviceId());
		assertEquals("WiMo-Salon", ((PeerDevice) list.getItemAtPosition(1)).getDeviceId());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		until("the join asked", 10, () -> joining() != null);
		assertEquals("\"" + BOX + "\"", joining().SSID);
		assertEquals("\"" + BOX + "\"", joining().preSharedKey); // no password saved yet: the SSID
		// Android joins: the phone is on the hotspot, where the box answers
		WifiInfo wifi = onWifi(app, TV);
		shadowOf(wifi).setSSID(BOX);
		startBox();
		app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		until("attach", 20, () -> BOX.equals(attached()));
		until("configured, Connecting... gone", 5, () -> ConnectionTools.isConfig(app) && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(config().getBoolean(Main.SP_IS_CONFIG_FINISH_KEY, false));
		assertEquals(app.getString(R.string.connect_to_text) + BOX, notified());
	}
}

package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Job 4: the settings tab reaches the device list, display position, update check, about and help,
 * and sets the TV box's hotspot password.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends PhoneHost {

	/** The settings tab of Main, started with the saved TV box attached. */
	private Setting settings() throws InterruptedException {
		saved(BOX, TV, 1);
		inRange(BOX, "[WPA2-PSK-CCMP][ESS]", "WiMo-Salon", "[ESS]");
		Main m = startMain();
		until("attach", 15, () -> BOX.equals(attached()));
		m.getTabHost().setCurrentTabByTag(Main.TAG_SETTING);
		shadowOf(Looper.getMainLooper()).idle();
		return (Setting) m.getLocalActivityManager().getActivity(Main.TAG_SETTING);
	}

	@Test
	public void settingsReachTheirEntryPoints() throws Exception {
		Setting s = settings();
		assertEquals(app.getString(R.string.setting_text_device_has_connected) + BOX,
				((TextView) s.findViewById(R.id.setting_connect_state_tv)).getText().toString());

		// ConnectionTools asks for the device list: the box (once, though its hotspot is in range too) and
		// another box's hotspot; choosing the box attaches it again
		PeerClientAdapter.getInstance(app).detachPeer();
		app.sendBroadcast(new Intent(ConnectionTools.ACTION_SHOW_DEVICE_LIST_DIALOG));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog devices = ShadowDialog.getLatestDialog();
		final ListView list = (ListView) devices.findViewById(R.id.list);
		until("the box and a hotspot listed", 15, () -> list.getCount() == 2 && ((PeerDevice) list.getItemAtPosition(0)).getType() == 1);
		assertEquals("WiMo-Salon", ((PeerDevice) list.getItemAtPosition(1)).getDeviceId());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		until("attach", 10, () -> BOX.equals(attached()));

		s.findViewById(R.id.show_about_layout).performClick();
		until("about", 10, () -> ShadowDialog.getLatestDialog().findViewById(R.id.device_version_tv) != null);
		assertEquals(app.getString(R.string.device_version_text, Build.HARDWARE, Build.VERSION.RELEASE),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.device_version_tv)).getText().toString());

		shadowOf(app).clearNextStartedActivities();
		s.findViewById(R.id.display_setting_layout).performClick();
		until("display position screen on the TV", 10, () -> {
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && "com.solletia.display.position.SETUP".equals(i.getAction());
		});
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.x_plus) != null);
		shadowOf(app).clearNextStartedActivities();

		s.findViewById(R.id.check_update_layout).performClick();
		assertEquals(Main.APP_UPDATE, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

		s.findViewById(R.id.layout_setting_soft_info).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		assertFalse(help.getBooleanExtra(Main.IS_SHOW_SET_BTN_KEY, true));
	}

	/** The code that the TV box shows (its log stands for its screen), once the phone asked for one. */
	private static String codeOnTv() {
		String code = null;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("TvBoxService")) {
			if (l.msg.startsWith("code shown on the TV: ")) {
				code = l.msg.substring("code shown on the TV: ".length());
			}
		}
		return code;
	}

	/** The password dialog opened from Settings, with a new code on the TV. */
	private static AlertDialog passwordDialog(Setting s) throws InterruptedException {
		ShadowLog.clear();
		s.findViewById(R.id.password_setting_layout).performClick();
		until("a code on the TV", 10, () -> codeOnTv() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static AlertDialog ok(AlertDialog d, String password, String again, String code) {
		((TextView) d.findViewById(R.id.set_password_et)).setText(password);
		((TextView) d.findViewById(R.id.set_password_confirm_et)).setText(again);
		((TextView) d.findViewById(R.id.set_code_et)).setText(code);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return d;
	}

	@Test
	public void hotspotPasswordSetWithTheCodeOnTheTv() throws Exception {
		Setting s = settings();

		AlertDialog d = ok(passwordDialog(s), "hotspot42", "hotspot24", codeOnTv());
		assertEquals(app.getString(R.string.password_diff), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		until("the cancel at the TV", 10, () -> toTv(61474) == 1);

		ok(passwordDialog(s), "hotspot42", "hotspot42", codeOnTv() + "0");
		until("the wrong code refused", 10, () -> app.getString(R.string.text_vcode_error).equals(ShadowToast.getTextOfLatestToast()));
		ok(passwordDialog(s), "hotspot42", "hotspot42", codeOnTv());
		until("the password taken", 10, () -> app.getString(R.string.password_send_ok).equals(ShadowToast.getTextOfLatestToast()));

		// the box restarts its hotspot with that password: the phone loses the box and finds only its hotspot
		box.destroy();
		box = null;
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance(BOX, "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412)));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		s.findViewById(R.id.password_setting_layout).performClick(); // needs the box: joins its hotspot
		until("the hotspot joined", 15, () -> shadowOf(wm).getLastEnabledNetwork() != null);
		WifiConfiguration joined = shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first);
		assertEquals("\"" + BOX + "\"", joined.SSID);
		assertEquals("\"hotspot42\"", joined.preSharedKey);
	}
}

package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

/** Job 4: the settings tab reaches the device list, display position, update check, about and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends PhoneHost {

	@Test
	public void settingsReachTheirEntryPoints() throws Exception {
		saved(BOX, TV, 1);
		inRange(BOX, "[WPA2-PSK-CCMP][ESS]", "WiMo-Salon", "[ESS]");
		Main m = startMain();
		until("attach", 15, () -> BOX.equals(attached()));
		m.getTabHost().setCurrentTabByTag(Main.TAG_SETTING);
		Setting s = (Setting) m.getLocalActivityManager().getActivity(Main.TAG_SETTING);
		shadowOf(Looper.getMainLooper()).idle();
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
}

package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the first run's wizard lists the TV box, attaches it and leaves the app configured. */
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
}

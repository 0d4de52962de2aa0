package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest extends MarketHost {

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		Robolectric.buildActivity(MarketActivity.class).setup();
		final Intent[] offer = new Intent[1];
		waitFor("the update offer", () -> (offer[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(UpdateApplicationActivity.class.getName(), offer[0].getComponent().getClassName());

		final UpdateApplicationActivity update = Robolectric.buildActivity(UpdateApplicationActivity.class, offer[0])
				.setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().contains("2.0"));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final Intent[] install = new Intent[1];
		waitFor("the install", () -> (install[0] = shadowOf(update).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals(new File(server.getDataDir(), "update/dapingmu.apk").length(), apk.length());
		assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(291));
		assertTrue(update.isFinishing());
	}
}

package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the TV's upgrade version raises Main's notice, which opens UpgradeSystem to start it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSystemTest extends PhoneHost {

	@Test
	public void theNoticeOpensUpgradeSystemWhichStartsTheUpgrade() throws Exception {
		System.setProperty("nscreen.tv.upgrade", "7.2"); // the TV box offers it in its heartbeat answers
		saved(BOX, TV, 1);
		startMain();
		until("attach", 15, () -> BOX.equals(attached()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until("the upgrade notice", 15, () -> shadowOf(nm).getNotification(0x4321) != null
				&& "7.2".equals(((TextView) shadowOf(nm).getNotification(0x4321).contentView.apply(app, null)
						.findViewById(R.id.state_tv)).getText().toString()));
		Notification n = shadowOf(nm).getNotification(0x4321);
		View v = n.contentView.apply(app, null);
		assertEquals("7.2", ((TextView) v.findViewById(R.id.state_tv)).getText().toString());

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UpgradeSystem.class.getName(), open.getComponent().getClassName());
		UpgradeSystem u = Robolectric.buildActivity(UpgradeSystem.class, open).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		until("the upgrade command at the TV", 10, () -> toTv(61466) == 1);
		assertNull(shadowOf(nm).getNotification(0x4321));
		assertEquals(true, u.isFinishing());
	}
}

package com.solletia.nscreen.mobile.dapingmu;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.net.NanoHTTPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/** Job 7: Exit in the menu exits the TV apps, stops the file server, drops the notice and ends. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends PhoneHost {

	@Test
	public void exitEndsTheTvAppsTheServerAndTheApp() throws Exception {
		saved(BOX, TV, 1);
		Main m = startMain();
		until("attach", 15, () -> BOX.equals(attached()));
		assertTrue(NanoHTTPD.getInstance() != null);
		app.sendBroadcast(new android.content.Intent("QVOD.NSCREEN.ACTION.SYSTEM_UPGRADE_EVENT").putExtra("SYSTEM_UPGRADE_VERSION", "7.2"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(0x4321) != null);

		((ShadowActivity) Shadow.extract(m)).clickMenuItem(10);
		until("the TV apps told to exit", 10, () -> toTv(61452) >= 2);
		Set<String> exited = new HashSet<String>();
		for (byte[] msg : atTv) {
			if (PeerMessage.Resolver.getHeader(msg).getDataType() == 61452) {
				ByteBuffer p = PeerMessage.Resolver.getPayload(msg);
				p.getInt();
				exited.add(PeerMessage.Resolver.readString(p));
			}
		}
		assertTrue(exited.contains("com.solletia.nscreen.adapter.music"));
		assertTrue(exited.contains("com.solletia.nscreen.adapter.media"));
		assertNull(NanoHTTPD.getInstance()); // the file server stopped
		assertNull(shadowOf(nm).getNotification(0x4321));
		assertTrue(m.isFinishing());
	}
}

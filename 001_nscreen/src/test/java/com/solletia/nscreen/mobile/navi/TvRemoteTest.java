package com.solletia.nscreen.mobile.navi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.RealTabs;
import com.solletia.nscreen.mobile.navi.titletags.TagMain;
import com.solletia.nscreen.mobile.navi.ui.activities.ControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The TV browser's tab and its remote, against the TV box stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.NoSandbox.class })
public class TvRemoteTest {
	private static final String PAGE = "http://www.baidu.com";
	private AttachedTv tv;
	private TagMain tabs;
	private ControlActivity remote;

	/** The TV's front app: records the keys the box hands it. */
	public static class TvBrowser extends Activity {
		final List<Integer> keys = new CopyOnWriteArrayList<Integer>();

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			keys.add(keyCode);
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		tv = new AttachedTv();
		tv.attach();
		RealTabs.prepare(tv.app);
		TagMain.mOpenTabItem.setTabName("Baidu");
		TagMain.mOpenTabItem.setTabWebSiteUrl(PAGE);
		tabs = Robolectric.buildActivity(TagMain.class).setup().get();
		AttachedTv.idle();
		remote = (ControlActivity) TagMain.acts.get(PAGE);
	}

	@After
	public void tearDown() throws Exception {
		if (tv != null) {
			tv.close();
		}
	}

	private int[] mouse() throws InterruptedException {
		ByteBuffer p = PeerMessage.Resolver.getPayload(tv.take(32771));
		return new int[] { p.getInt(), p.getInt(), p.getInt() };
	}

	private void touch(View pad, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		pad.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void theTabOpensThePageOnTheTvAndTheRemoteDrivesIt() throws Exception {
		Intent page = tv.takeNavigation();
		assertEquals(PAGE, page.getStringExtra("REMOTE_URI"));
		assertEquals(PAGE, page.getStringExtra("TAGID"));
		assertEquals("TAG_OPEN", page.getStringExtra("TAGACTION"));
		assertTrue(remote != null);

		View pad = remote.findViewById(R.id.touch_tv);
		assertTrue(pad.getWidth() > 0);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		touch(pad, MotionEvent.ACTION_MOVE, 10 + pad.getWidth() / 10f, 10);
		touch(pad, MotionEvent.ACTION_UP, 10 + pad.getWidth() / 10f, 10);
		assertArrayEquals(new int[] { 1, 38, 0 }, mouse());
		touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
		touch(pad, MotionEvent.ACTION_UP, 22, 21);
		assertArrayEquals(new int[] { 2, 0, 0 }, mouse());
		remote.findViewById(R.id.control_key_left_btn).performClick();
		assertArrayEquals(new int[] { 3, 0, 0 }, mouse());
		assertArrayEquals(new int[] { 2, 0, 0 }, mouse());

		TvBrowser front = Robolectric.buildActivity(TvBrowser.class).setup().get();
		remote.findViewById(R.id.control_toggle_btn).performClick();
		assertEquals(View.VISIBLE, remote.findViewById(R.id.key_control_layout).getVisibility());
		assertEquals(View.GONE, remote.findViewById(R.id.touch_control_layout).getVisibility());
		int[] buttons = { R.id.control_up_btn, R.id.control_ok_btn, R.id.control_vol_up_btn, R.id.control_vol_mute_btn };
		for (int id : buttons) {
			remote.findViewById(id).performClick();
		}
		for (int i = 0; i < 100 && front.keys.size() < buttons.length; i++) {
			Thread.sleep(50);
			AttachedTv.idle();
		}
		assertEquals("[" + KeyEvent.KEYCODE_DPAD_UP + ", " + KeyEvent.KEYCODE_DPAD_CENTER + ", "
				+ KeyEvent.KEYCODE_VOLUME_UP + ", " + KeyEvent.KEYCODE_MUTE + "]", front.keys.toString());
	}

	@Test
	public void twoFingersSendTheWholeTouchScaledToTheTvScreen() throws Exception {
		View pad = remote.findViewById(R.id.touch_tv);
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = pad.getWidth() / 2f;
		at[0].y = pad.getHeight() / 4f;
		at[1].x = 1;
		at[1].y = 1;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		pad.dispatchTouchEvent(e);
		ByteBuffer p = PeerMessage.Resolver.getPayload(tv.take(32770));
		assertEquals(MotionEvent.ACTION_MOVE, p.getInt());
		assertEquals(2, p.getInt());
		assertEquals(640f, Float.intBitsToFloat(p.getInt()), 0.5f);
		assertEquals(180f, Float.intBitsToFloat(p.getInt()), 0.5f);
	}

	@Test
	public void eachWebKeyIsSentAsItsCodeAndEmptyTabAndUrl() throws Exception {
		remote.findViewById(R.id.web_control_back_btn).performClick();
		assertEquals("com.solletia.nscreen.adapter.player",
				PeerMessage.Resolver.readString(skipInt(PeerMessage.Resolver.getPayload(tv.take(61452)))));
		assertEquals("256\u2640\u2640", tv.takeUserData());
		int[] keys = { R.id.web_control_forward_btn, R.id.web_control_refresh_btn, R.id.web_control_page_up_btn,
				R.id.web_control_page_down_btn };
		for (int id : keys) {
			remote.findViewById(id).performClick();
		}
		assertEquals("257\u2640\u2640", tv.takeUserData());
		assertEquals("258\u2640\u2640", tv.takeUserData());
		assertEquals("263\u2640\u2640", tv.takeUserData());
		assertEquals("262\u2640\u2640", tv.takeUserData());
	}

	private static ByteBuffer skipInt(ByteBuffer p) {
		p.getInt();
		return p;
	}
}

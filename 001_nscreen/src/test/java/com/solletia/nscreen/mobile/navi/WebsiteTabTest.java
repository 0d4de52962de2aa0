package com.solletia.nscreen.mobile.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.PhoneHost;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.RealTabs;
import com.solletia.nscreen.mobile.navi.adapter.component.QvodGridView;
import com.solletia.nscreen.mobile.navi.providers.NaviSearchProvider;
import com.solletia.nscreen.mobile.navi.titletags.TagMain;
import com.solletia.nscreen.mobile.navi.ui.activities.QvodBrowserMain;
import com.solletia.nscreen.phone.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** The website tab of the launcher with a TV attached: pages open on the TV and the remote leaves them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class,
		RealTabs.NoSandbox.class })
public class WebsiteTabTest {
	private AttachedTv tv;
	private ActivityController<Main> main;
	private QvodBrowserMain home;

	@Before
	public void setUp() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		tv = new AttachedTv();
		tv.attach();
		RealTabs.prepare(tv.app);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (ConnectionTools.mConnectionTools != null) {
			ConnectionTools.mConnectionTools.release();
		}
		String box = "N+" + Build.MODEL;
		PhoneHost.saved(box, AttachedTv.ADDRESS, 1);
		main = Robolectric.buildActivity(Main.class).setup();
		main.get().getTabHost().setCurrentTabByTag(Main.TAG_WEBSITE);
		home = (QvodBrowserMain) main.get().getLocalActivityManager().getActivity(Main.TAG_WEBSITE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (main != null) {
				main.pause().stop().destroy();
			}
			PhoneHost.settle();
		} finally {
			tv.close();
		}
	}

	private String tab() {
		return main.get().getTabHost().getCurrentTabTag();
	}

	private String exitedApp() throws InterruptedException {
		java.nio.ByteBuffer p = PeerMessage.Resolver.getPayload(tv.take(61452));
		p.getInt();
		return PeerMessage.Resolver.readString(p);
	}

	@Test
	public void aTappedSiteOpensOnTheTvAndTheRemoteExitLeadsBack() throws Exception {
		QvodGridView grid = (QvodGridView) home.findViewById(R.id.qvodGridView);
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		AttachedTv.idle();
		assertEquals(Main.TAG_CONTROL, tab());
		assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof TagMain);
		Intent page = tv.takeNavigation();
		assertEquals("http://www.qq.com", page.getStringExtra("REMOTE_URI"));
		assertEquals("http://www.qq.com", page.getStringExtra("TAGID"));
		assertEquals("TAG_OPEN", page.getStringExtra("TAGACTION"));

		TagMain.acts.get("http://www.qq.com").findViewById(R.id.control_key_right_btn).performClick();
		AttachedTv.idle();
		assertEquals("com.solletia.nscreen.adapter.player", exitedApp());
		assertEquals("com.solletia.nscreen.adapter.navi", exitedApp());
		assertEquals(Main.TAG_WEBSITE, tab());
	}

	@Test
	public void aSearchOpensTheEnginePageOnTheTvIsSavedAndClosingTheTabLeadsBack() throws Exception {
		home.findViewById(R.id.layout_search).performClick();
		((EditText) home.findViewById(R.id.edit_search)).setText("tv news");
		home.findViewById(R.id.btn_search).performClick();
		AttachedTv.idle();
		assertEquals(Main.TAG_CONTROL, tab());
		assertEquals("http://www.baidu.com/s?wd=tv news", tv.takeNavigation().getStringExtra("REMOTE_URI"));
		Cursor history = NaviSearchProvider.getAllSearchs(home.getContentResolver());
		assertTrue(history.moveToFirst());
		assertEquals("tv news", history.getString(history.getColumnIndex("search")));
		history.close();

		TagMain tabs = (TagMain) main.get().getLocalActivityManager().getCurrentActivity();
		tabs.findViewById(R.id.close).performClick();
		AttachedTv.idle();
		assertEquals("com.solletia.nscreen.adapter.player", exitedApp());
		assertEquals("com.solletia.nscreen.adapter.navi", exitedApp());
		assertEquals(Main.TAG_WEBSITE, tab());
	}
}

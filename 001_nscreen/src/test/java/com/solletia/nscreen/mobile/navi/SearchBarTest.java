package com.solletia.nscreen.mobile.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.providers.NaviSearchProvider;
import com.solletia.nscreen.mobile.navi.ui.activities.QvodBrowserMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The search bar above the site links: history, engines, typed addresses. */
@RunWith(RobolectricTestRunner.class)
public class SearchBarTest {
	private AttachedTv tv;
	private QvodBrowserMain home;
	private AutoCompleteTextView box;

	@Before
	public void setUp() throws Exception {
		tv = new AttachedTv();
		home = Robolectric.buildActivity(QvodBrowserMain.class).setup().get();
		box = (AutoCompleteTextView) home.findViewById(R.id.edit_search);
	}

	@After
	public void tearDown() throws Exception {
		if (tv != null) {
			tv.close();
		}
	}

	private static String texts(Cursor c) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(c.getString(c.getColumnIndex("search"))).append(';');
		}
		c.close();
		return s.toString();
	}

	@Test
	public void theOpenBarOffersHistoryByTypedPrefixNewestFirst() {
		NaviSearchProvider.insertSearch(home.getContentResolver(), -1L, "news", 1000L);
		NaviSearchProvider.insertSearch(home.getContentResolver(), -1L, "renew", 2000L);
		NaviSearchProvider.insertSearch(home.getContentResolver(), -1L, "Newsweek", 3000L);
		NaviSearchProvider.insertSearch(home.getContentResolver(), -1L, "news", 4000L);

		home.findViewById(R.id.layout_search).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.naviedit_search).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.naviedit_bar).getVisibility());
		SimpleCursorAdapter history = (SimpleCursorAdapter) box.getAdapter();
		assertEquals("news;Newsweek;renew;", texts(history.runQueryOnBackgroundThread("")));
		assertEquals("news;Newsweek;", texts(history.runQueryOnBackgroundThread("new")));
	}

	@Test
	public void theEnginePickerSetsTheEngineOfLaterSearches() {
		home.findViewById(R.id.img_search_cilck).performClick();
		PopupWindow picker = shadowOf(home.getApplication()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		GridView engines = (GridView) ((ViewGroup) picker.getContentView()).getChildAt(1);
		assertEquals(5, engines.getAdapter().getCount());
		engines.performItemClick(null, 2, 2);
		assertFalse(picker.isShowing());
		ImageView engine = (ImageView) home.findViewById(R.id.img_search_engine);
		assertEquals(R.drawable.icon_soso, shadowOf(engine.getDrawable()).getCreatedFromResId());
		assertEquals("http://www.soso.com/q?pid=s.idx&cid=s.idx.se&w=tv", home.validateUrl("tv"));
	}

	@Test
	public void addressesOpenAsTypedAndOtherTextIsSearched() {
		assertEquals("http://www.baidu.com", home.validateUrl("www.baidu.com"));
		assertEquals("http://sina.com/news", home.validateUrl("sina.com/news"));
		assertEquals("http://m.sohu.com/a/b?c=1", home.validateUrl("http://m.sohu.com/a/b?c=1"));
		assertEquals("https://www.youku.com/x", home.validateUrl("https://www.youku.com/x"));
		assertEquals("http://www.baidu.com/s?wd=tv news", home.validateUrl("tv news"));
		assertEquals("http://www.baidu.com/s?wd=baidu", home.validateUrl("baidu"));
	}

	@Test
	public void withoutTvASearchOnlySaysSoAndKeepsNoHistory() {
		home.findViewById(R.id.layout_search).performClick();
		box.setText("tv news");
		home.findViewById(R.id.btn_search).performClick();
		assertEquals(home.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, NaviSearchProvider.getAllSearchs(home.getContentResolver()).getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.naviedit_bar).getVisibility());
	}
}

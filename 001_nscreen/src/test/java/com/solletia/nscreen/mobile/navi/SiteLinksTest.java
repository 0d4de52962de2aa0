package com.solletia.nscreen.mobile.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.adapter.component.BookItem;
import com.solletia.nscreen.mobile.navi.adapter.component.QvodGridView;
import com.solletia.nscreen.mobile.navi.ui.activities.QvodBookMarksActivity;
import com.solletia.nscreen.mobile.navi.ui.activities.QvodBrowserMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The site links home: preset and own sites, adding and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class SiteLinksTest {
	private static final Uri FASTLINK = Uri.parse("content://com.solletia.nscreen.mobile.media.qvodfastlinkcontentprovider/fastlink");
	private AttachedTv tv;
	private QvodBrowserMain home;
	private QvodGridView grid;

	@Before
	public void setUp() throws Exception {
		tv = new AttachedTv();
		home = Robolectric.buildActivity(QvodBrowserMain.class).setup().get();
		grid = (QvodGridView) home.findViewById(R.id.qvodGridView);
		AttachedTv.idle();
	}

	@After
	public void tearDown() throws Exception {
		if (tv != null) {
			tv.close();
		}
	}

	private BookItem item(int position) {
		return (BookItem) grid.getAdapter().getItem(position);
	}

	private void tap(int position) {
		grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
	}

	@Test
	public void presetSitesShowBeforeTheAddCellAndATapWithoutTvOnlySaysSo() {
		ListAdapter cells = grid.getAdapter();
		assertEquals(9, cells.getCount());
		assertEquals("Baidu", item(0).getTitle());
		assertEquals(R.drawable.fastlink_baidu, item(0).getIconResId());
		assertEquals(-1, cells.getItemId(8));
		assertEquals(9, grid.getChildCount());

		tap(0);
		assertEquals(home.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	/** Opens the add form from the "+" cell, saves name and URL, and hands the result back. */
	private QvodBookMarksActivity add(String name, String url) {
		tap(grid.getAdapter().getCount() - 1);
		ShadowActivity.IntentForResult form = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(QvodBookMarksActivity.class.getName(), form.intent.getComponent().getClassName());
		QvodBookMarksActivity page = Robolectric.buildActivity(QvodBookMarksActivity.class, form.intent).setup().get();
		((EditText) page.findViewById(R.id.inputFastName)).setText(name);
		((EditText) page.findViewById(R.id.inputUrlText)).setText(url);
		page.findViewById(R.id.okSave).performClick();
		if (page.isFinishing()) {
			shadowOf(home).receiveResult(form.intent, shadowOf(page).getResultCode(), null);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the grid out again
		return page;
	}

	@Test
	public void aSavedSiteJoinsTheGridWithTheIconNamedInItsHost() {
		assertTrue(add("Films", "http://v.youku.com/show/").isFinishing());
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("Films", item(8).getTitle());
		assertEquals(R.drawable.fastlink_youku, item(8).getIconResId());
		assertEquals(-1, grid.getAdapter().getItemId(9));
	}

	@Test
	public void savingNeedsBothFieldsAndTheSameUrlUpdatesTheSite() {
		assertFalse(add(" ", "http://example.org").isFinishing());
		assertFalse(add("Example", "").isFinishing());
		assertEquals(9, grid.getAdapter().getCount());

		add("Example", "http://example.org");
		add("Example site", "http://example.org");
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("Example site", item(8).getTitle());
		ImageView icon = (ImageView) grid.getChildAt(8).findViewById(R.id.qvodGVImage);
		assertEquals(R.drawable.fastlink_default, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	private int rows(String selection, String... args) {
		Cursor c = home.getContentResolver().query(FASTLINK, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void deleteModeMarksPresetsDeletedAndRemovesOwnSites() {
		add("Example", "http://example.org");
		View own = grid.getChildAt(8);
		grid.getOnItemLongClickListener().onItemLongClick(grid, own, 8, item(8).getId());
		assertEquals(View.VISIBLE, home.findViewById(R.id.OkLayout).getVisibility());
		assertEquals(View.VISIBLE, own.findViewById(R.id.qvodGVDelete).getVisibility());
		int toasts = ShadowToast.shownToastCount();
		tap(0);
		assertEquals(toasts, ShadowToast.shownToastCount());

		own.findViewById(R.id.qvodGVDelete).performClick();
		grid.getChildAt(0).findViewById(R.id.qvodGVDelete).performClick();
		assertEquals(0, rows("url = ?", "http://example.org"));
		assertEquals(1, rows("url = ? AND deleted = 1", "http://www.baidu.com"));
		assertEquals(8, grid.getAdapter().getCount());

		home.findViewById(R.id.FastLinkOKBtn).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.OkLayout).getVisibility());
		assertFalse(QvodGridView.mLongPress);
		assertEquals("QQ", item(0).getTitle());
	}
}

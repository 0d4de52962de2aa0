package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest extends MarketHost {

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsInfoScreenshotsAndRelatedApps() throws Exception {
		Intent intent = new Intent(app, AppDetail.class).setData(Uri.parse("com.example.tv.chess"))
				.putExtra("appState", 256);
		final AppDetail detail = Robolectric.buildActivity(AppDetail.class, intent).setup().get();
		final ViewGroup related = (ViewGroup) detail.findViewById(R.id.related_app_group);
		waitFor("the details", () -> related.getChildCount() > 0);

		assertEquals("Chess TV", text(detail, R.id.detail_app_name));
		assertEquals("Version: 1.2", text(detail, R.id.detail_app_version));
		assertEquals("Size: 0.06M", text(detail, R.id.detail_app_size));
		assertTrue(text(detail, R.id.app_detail_desc).contains("Chess on the TV"));
		assertEquals("Example Games", text(detail, R.id.appCompanyInfo));
		assertTrue(text(detail, R.id.appDateInfo), text(detail, R.id.appDateInfo).startsWith("2012-02-2"));
		assertEquals(detail.getString(R.string.free_download), text(detail, R.id.app_download_text));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.gridview).getVisibility());
		// the other games, and no "none" note
		assertEquals(10, related.getChildCount());
		assertEquals(View.GONE, detail.findViewById(R.id.no_related_apps).getVisibility());

		View go = related.getChildAt(0);
		assertEquals("Go Board", ((TextView) go.findViewById(R.id.item_name)).getText().toString());
		go.performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(AppDetail.class.getName(), next.getComponent().getClassName());
		assertEquals("com.example.tv.go", next.getDataString());
		assertTrue(detail.isFinishing());
	}
}

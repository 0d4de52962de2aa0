package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketHomeTest extends MarketHost {

	@Test
	public void homeGridShowsTheCatalogAndBackAsksToLeave() throws Exception {
		ActivityController<MarketActivity> market = Robolectric.buildActivity(MarketActivity.class).setup();
		final MarketActivity activity = market.get();
		final GridView grid = (GridView) activity.findViewById(R.id.app_grid);
		waitFor("the grid", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 14);
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		View chess = grid.getChildAt(0);
		assertEquals("Chess TV", ((TextView) chess.findViewById(R.id.itemName)).getText().toString());
		assertEquals("Games", ((TextView) chess.findViewById(R.id.app_category)).getText().toString());
		assertEquals("0.06M", ((TextView) chess.findViewById(R.id.app_size)).getText().toString());
		assertEquals(View.VISIBLE, chess.findViewById(R.id.item_top_icon).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.item_top_icon).getVisibility());
		assertEquals(activity.getString(R.string.free_download),
				((TextView) chess.findViewById(R.id.app_state_text)).getText().toString());

		grid.performItemClick(chess, 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("com.example.tv.chess", detail.getDataString());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertNotNull(exit);
		exit.findViewById(R.id.dialog_button1).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failureShowsTheErrorViewAndRefreshRetries() throws Exception {
		int port = server.getPort();
		server.stop();
		MarketActivity activity = Robolectric.buildActivity(MarketActivity.class).setup().get();
		final View error = activity.findViewById(R.id.error_view);
		waitFor("the error view", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.app_download_fail),
				((TextView) activity.findViewById(R.id.error_message)).getText().toString());

		server = new com.solletia.nscreen.marketserver.MarketServer(server.getDataDir(), port).start();
		activity.findViewById(R.id.refresh_btn).performClick();
		final GridView grid = (GridView) activity.findViewById(R.id.app_grid);
		waitFor("the grid", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 14);
		assertEquals(View.GONE, error.getVisibility());
	}
}

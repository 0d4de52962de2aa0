package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.model.AppCategory;
import com.solletia.nscreen.mobile.market.model.AppItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

/** Categories, manage and search, reached from the market's tab bar and title bar. */
@RunWith(RobolectricTestRunner.class)
public class MarketTabsTest extends MarketHost {

	static View tab(MarketActivity market, int n) {
		ViewGroup content = (ViewGroup) market.findViewById(R.id.tab_content).getParent();
		return ((RadioGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(n);
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 4000);
	}

	@Test
	public void categoryTabListsCategoriesAndOpensOne() throws Exception {
		final MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		tab(market, 1).performClick();
		final ListView categories = (ListView) market.findViewById(R.id.category_list);
		waitFor("the categories", () -> categories != null && categories.getAdapter().getCount() == 3);
		assertEquals("Games", ((AppCategory) categories.getAdapter().getItem(0)).name);

		categories.performItemClick(null, 0, 0);
		final ListView games = (ListView) market.getViewStrategy().getCurrentView().getContentView()
				.findViewById(R.id.app_list);
		waitFor("the first page", () -> games.getVisibility() == View.VISIBLE && games.getCount() == 11);
		assertEquals("Games", ((AppItem) games.getAdapter().getItem(0)).getCategoryName());
		assertEquals(1, games.getFooterViewsCount());
		// "load more" asks for page 2, the last one: its single app is added and the footer goes
		layout(games);
		((View) games.findViewById(R.id.footer_loading_text).getParent()).performClick();
		waitFor("the second page", () -> games.getFooterViewsCount() == 0);
		assertEquals(11, games.getCount());
		assertEquals("Dice", ((AppItem) games.getAdapter().getItem(10)).getDisplayName());

		assertTrue(market.getViewStrategy().backToPreviousView());
		assertFalse(market.getViewStrategy().backToPreviousView());
	}

	@Test
	public void categoriesOpenedFirstOnANewPhoneShowTheirIcons() throws Exception {
		// the home page is not shown, so nothing has made the market's folder before the icons come
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).create().start().resume().get();
		tab(market, 1).performClick();
		final ListView categories = (ListView) market.findViewById(R.id.category_list);
		waitFor("the categories", () -> categories.getAdapter().getCount() == 3);
		layout(categories);
		final ImageView icon = (ImageView) categories.getChildAt(0).findViewById(R.id.category_item_image);
		waitFor("the icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.default_category_icon);
		assertEquals("the server's picture, not the error icon", -1, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void manageTabListsInstalledAppsUpdatesFirstAndUninstalls() throws Exception {
		installed("com.example.tv.go", 20);
		installed("com.example.tv.chess", 10);
		final MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		tab(market, 2).performClick();
		final ListView list = (ListView) market.findViewById(R.id.manage_list);
		waitFor("the installed apps", () -> list.getAdapter().getCount() == 2);
		assertEquals("com.example.tv.chess", ((AppItem) list.getAdapter().getItem(0)).getPackageName());
		assertEquals("com.example.tv.go", ((AppItem) list.getAdapter().getItem(1)).getPackageName());

		market.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		Intent uninstall = shadowOf(market).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.tv.chess", uninstall.getDataString());
	}

	@Test
	public void searchFindsAppsByKey() throws Exception {
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		ViewGroup titleBar = (ViewGroup) ((ViewGroup) market.findViewById(R.id.tab_content).getParent()).getChildAt(0);
		titleBar.getChildAt(1).performClick();
		Intent intent = shadowOf(market).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		EditText key = (EditText) search.findViewById(R.id.search_edit);
		key.requestFocus();
		shadowOf(search).setCurrentFocus(key);
		key.setText("go b");
		search.findViewById(R.id.search_btn).performClick();
		final ListView list = (ListView) search.findViewById(R.id.search_list);
		waitFor("the results", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Go Board", ((AppItem) list.getAdapter().getItem(0)).getDisplayName());
	}

	@Test
	public void manageFallsBackToTheSavedListWhenTheServerHasNone() throws Exception {
		installed("com.example.tv.go", 20);
		MarketActivity first = Robolectric.buildActivity(MarketActivity.class).setup().get();
		tab(first, 2).performClick();
		final ListView saved = (ListView) first.findViewById(R.id.manage_list);
		waitFor("the installed apps", () -> saved.getAdapter().getCount() == 1);

		// the server now lists nothing: its reply carries result 0
		File file = new File(server.getDataDir(), "catalog.json");
		JSONObject catalog = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Files.write(file.toPath(), catalog.put("apps", new JSONArray()).toString().getBytes("UTF-8"));
		server.reload();
		MarketActivity second = Robolectric.buildActivity(MarketActivity.class).setup().get();
		tab(second, 2).performClick();
		final ListView list = (ListView) second.findViewById(R.id.manage_list);
		waitFor("the saved list", () -> list.getAdapter().getCount() == 1);
		assertEquals("com.example.tv.go", ((AppItem) list.getAdapter().getItem(0)).getPackageName());
	}
}

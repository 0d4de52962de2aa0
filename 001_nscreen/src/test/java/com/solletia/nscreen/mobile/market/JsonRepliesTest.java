package com.solletia.nscreen.mobile.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solletia.nscreen.mobile.market.model.AppCategory;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.model.UpdateInfo;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;

import org.junit.Test;

import java.util.List;

/** The market's reply shapes as JsonUtils reads them, with fields missing or malformed. */
public class JsonRepliesTest {

	@Test
	public void appListKeepsItemsBeforeAMalformedOneAndFailsOnResultZero() {
		List<AppItem> apps = JsonUtils.parseAppList("{\"result\":1,\"page\":1,\"pages\":\"2\",\"apps\":["
				+ "{\"packageName\":\"a.b\",\"displayName\":\"A\",\"versionCode\":\"7\",\"isTop\":1,\"extra\":3},"
				+ "{\"packageName\":\"c.d\"},"
				+ "{\"packageName\":\"e.f\",\"isTop\":\"yes\"},{\"packageName\":\"g.h\"}]}");
		assertEquals(2, apps.size());
		assertEquals(7, apps.get(0).getVersionCode());
		assertEquals(1, apps.get(0).getTop());
		assertEquals(0, apps.get(1).getVersionCode());
		assertNull(apps.get(1).getCategoryName());

		assertNull(JsonUtils.parseAppList("{\"result\":0,\"apps\":[{\"packageName\":\"a.b\"}]}"));
		assertEquals(0, JsonUtils.parseAppList("not json").size());
		// an array inside an item ends the list there
		assertEquals(0, JsonUtils.parseAppList("{\"result\":1,\"apps\":[{\"images\":[]}]}").size());
	}

	@Test
	public void adAndCategoryListsReadTheirOwnKeys() {
		List<AppItem> ads = JsonUtils.parseAdAppList(
				"{\"result\":1,\"apps\":[{\"id\":\"1\",\"packageName\":\"a.b\",\"image\":\"http://h/ad.png\"}]}");
		assertEquals("http://h/ad.png", ads.get(0).getAdImage());
		assertNull(JsonUtils.parseAdAppList("{\"result\":0,\"apps\":[]}"));

		List<AppCategory> categories = JsonUtils.parseCategoryList("{\"result\":1,\"categorys\":["
				+ "{\"id\":2,\"categoryName\":\"Games\",\"appAmount\":11},{\"id\":\"x\"}]}");
		assertEquals(1, categories.size());
		assertEquals("Games", categories.get(0).name);
		assertEquals(11, categories.get(0).appNum);
		assertNull(JsonUtils.parseCategoryList("{\"result\":0}"));
	}

	@Test
	public void detailReadsImagesTagsAndRelatedAppsAndDefaultsToNoScreenshots() {
		AppItem app = JsonUtils.parseAppItem("{\"result\":1,\"app\":{\"packageName\":\"a.b\",\"versionCode\":3,"
				+ "\"images\":[\"http://h/1.png\",\"http://h/2.png\"],\"Tag\":[\"x\"],\"releaseDate\":\"1330000000\"},"
				+ "\"relatedApps\":[{\"id\":\"8\",\"packageName\":\"c.d\",\"displayName\":\"C\"}]}");
		assertEquals(2, app.getImages().size());
		assertEquals(3, app.getVersionCode());
		assertEquals("c.d", app.getRelatedApps().get(0).getPackageName());

		AppItem bare = JsonUtils.parseAppItem("{\"result\":1,\"app\":{\"packageName\":\"a.b\"}}");
		assertTrue(bare.getImages().isEmpty());
		assertNull(JsonUtils.parseAppItem("{\"result\":0}"));
	}

	@Test
	public void updateInfoReadsTheModeAndKeepsWhatCameBeforeAFault() {
		UpdateInfo forced = JsonUtils.parseUpdateInfo("{\"result\":1,\"version\":\"2.0\",\"versionCode\":20,"
				+ "\"updateMode\":\"1\",\"apkUrl\":\"http://h/u.apk\"}");
		assertEquals(1, forced.resultCode);
		assertEquals(1, forced.updateMode);
		assertEquals(20, forced.versionCode);
		assertEquals("http://h/u.apk", forced.apkUrl);

		UpdateInfo broken = JsonUtils.parseUpdateInfo("{\"result\":1,\"version\":\"2.0\",\"updateMode\":\"soon\","
				+ "\"apkUrl\":\"http://h/u.apk\"}");
		assertEquals("2.0", broken.version);
		assertNull(broken.apkUrl);
	}
}

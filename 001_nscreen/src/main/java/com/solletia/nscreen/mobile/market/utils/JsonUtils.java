/*
 * Turns JSON response strings from the market server into model objects by walking them token by
 * token with Gson's streaming JsonReader. Each public method builds a new reader over its input
 * and stores it, along with the current key, in two static fields. Every method is static
 * synchronized, so one parse cannot replace another's reader partway through. The list, category
 * and item parsers return null when the top-level result field is 0, while parseUpdateInfo keeps
 * that code for the caller. A parse exception is printed and swallowed, and the method returns
 * whatever it had built up to that point.
 */
package com.solletia.nscreen.mobile.market.utils;

import com.google.gson.stream.JsonReader;
import com.solletia.nscreen.mobile.market.model.AppCategory;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.model.UpdateInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
	/**
	 * Shared by every parse method and only meaningful during the synchronized call that assigned
	 * it; tagName below is shared the same way.
	 */
	private static JsonReader reader;
	private static String tagName;

	/**
	 * Reads the top-level object and turns each element of the apps array into an AppItem. A
	 * result of 0 returns null at once, and if result comes after apps the items already built are
	 * dropped the same way. Input with no apps key gives an empty list, not null.
	 */
	public static synchronized List<AppItem> parseAppList(String urlJsonData) {
		List<AppItem> appList = new ArrayList<AppItem>();
		try {
			reader = new JsonReader(new StringReader(urlJsonData));
			reader.beginObject();
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("result")) {
					if (reader.nextInt() == 0)
						return null;
				} else if (tagName.equals("message")) {
					reader.nextString();
				} else if (tagName.equals("page")) {
					reader.nextInt();
				} else if (tagName.equals("pages")) {
					// page must be numeric or nextInt throws, but pages is read with nextString,
					// which also accepts a number and returns its text, so pages may arrive as
					// either.
					reader.nextString();
				} else if (tagName.equals("apps")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						AppItem appItem = new AppItem();
						while (reader.hasNext()) {
							tagName = reader.nextName();
							if (tagName.equals("id")) {
								appItem.setId(reader.nextString());
							} else if (tagName.equals("packageName")) {
								appItem.setPackageName(reader.nextString());
							} else if (tagName.equals("displayName")) {
								appItem.setDisplayName(reader.nextString());
							} else if (tagName.equals("icon")) {
								appItem.setIcon(reader.nextString());
							} else if (tagName.equals("description")) {
								appItem.setDescription(reader.nextString());
							} else if (tagName.equals("releaseCompany")) {
								appItem.setReleaseCompany(reader.nextString());
							} else if (tagName.equals("releaseDate")) {
								appItem.setReleaseDate(reader.nextString());
							} else if (tagName.equals("compatibility")) {
								appItem.setCompatibility(reader.nextString());
							} else if (tagName.equals("version")) {
								appItem.setVersion(reader.nextString());
							} else if (tagName.equals("packageSize")) {
								appItem.setPackageSize(reader.nextString());
							} else if (tagName.equals("apkUrl")) {
								appItem.setApkUrl(reader.nextString());
							} else if (tagName.equals("updateTime")) {
								reader.nextString();
							} else if (tagName.equals("categoryId")) {
								appItem.setCategoryId(reader.nextString());
							} else if (tagName.equals("categoryName")) {
								appItem.setCategoryName(reader.nextString());
							} else if (tagName.equals("image")) {
								appItem.setAdImage(reader.nextString());
							} else if (tagName.equals("isTop")) {
								// isTop is read as text and then converted, so both 1 and "1" give
								// 1; a non-numeric value throws NumberFormatException, which ends
								// the parse and returns the items added so far.
								appItem.setTop(Integer.valueOf(reader
										.nextString()));
							} else if (tagName.equals("versionCode")) {
								appItem.setVersionCode(reader.nextString());
							} else {
								// Other keys are skipped with nextString, which handles only
								// strings and numbers; an unlisted key holding an object, array,
								// boolean or null throws and ends the parse with the list
								// collected so far.
								reader.nextString();
							}
						}
						reader.endObject();
						// The item is added only after its endObject succeeds, so an element that
						// fails partway through never reaches the returned list.
						appList.add(appItem);
					}
					reader.endArray();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList;
	}

	/**
	 * Works like parseAppList but is meant for advertisement entries: it keeps only id,
	 * packageName, displayName and image, and it reads no paging keys. The null and partial-list
	 * rules are the same.
	 */
	public static synchronized List<AppItem> parseAdAppList(String urlJsonData) {
		List<AppItem> appList = new ArrayList<AppItem>();
		try {
			reader = new JsonReader(new StringReader(urlJsonData));
			reader.beginObject();
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("result")) {
					if (reader.nextInt() == 0)
						return null;
				} else if (tagName.equals("message")) {
					reader.nextString();
				} else if (tagName.equals("apps")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						AppItem appItem = new AppItem();
						while (reader.hasNext()) {
							tagName = reader.nextName();
							if (tagName.equals("id")) {
								appItem.setId(reader.nextString());
							} else if (tagName.equals("packageName")) {
								appItem.setPackageName(reader.nextString());
							} else if (tagName.equals("displayName")) {
								appItem.setDisplayName(reader.nextString());
							} else if (tagName.equals("image")) {
								appItem.setAdImage(reader.nextString());
							} else {
								reader.nextString();
							}
						}
						reader.endObject();
						appList.add(appItem);
					}
					reader.endArray();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList;
	}

	/**
	 * Walks the categorys array and fills AppCategory fields directly. id and appAmount use
	 * nextInt, which also parses a quoted integer, so 5 and "5" both give 5, while "5.5" throws
	 * and ends the parse with the categories so far.
	 */
	public static synchronized ArrayList<AppCategory> parseCategoryList(String urlJsonData) {
		ArrayList<AppCategory> categories = new ArrayList<AppCategory>();
		try {
			reader = new JsonReader(new StringReader(urlJsonData));
			reader.beginObject();
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("result")) {
					if (reader.nextInt() == 0)
						return null;
				} else if (tagName.equals("message")) {
					reader.nextString();
				} else if (tagName.equals("categorys")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						AppCategory category = new AppCategory();
						while (reader.hasNext()) {
							tagName = reader.nextName();
							if (tagName.equals("id")) {
								category.id = reader.nextInt();
							} else if (tagName.equals("categoryName")) {
								category.name = reader.nextString();
							} else if (tagName.equals("icon")) {
								category.icon = reader.nextString();
							} else if (tagName.equals("categoryDesc")) {
								category.desc = reader.nextString();
							} else if (tagName.equals("appAmount")) {
								category.appNum = reader.nextInt();
							} else {
								reader.nextString();
							}
						}
						reader.endObject();
						categories.add(category);
					}
					reader.endArray();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categories;
	}

	/**
	 * Builds one detailed AppItem from the app object, attaching screenshot URLs from images and
	 * brief AppItems from relatedApps. Only result 0 gives null. A missing app key or an exception
	 * partway through returns an empty or partly filled AppItem instead.
	 */
	public static synchronized AppItem parseAppItem(String urlJsonData) {
		AppItem appItem = new AppItem();
		try {
			reader = new JsonReader(new StringReader(urlJsonData));
			reader.beginObject();
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("result")) {
					if (reader.nextInt() == 0)
						return null;
				} else if (tagName.equals("message")) {
					reader.nextString();
				} else if (tagName.equals("pages")) {
					reader.nextInt();
				} else if (tagName.equals("page")) {
					reader.nextInt();
				} else if (tagName.equals("app")) {
					reader.beginObject();
					while (reader.hasNext()) {
						tagName = reader.nextName();
						if (tagName.equals("id")) {
							appItem.setId(reader.nextString());
						} else if (tagName.equals("packageName")) {
							appItem.setPackageName(reader.nextString());
						} else if (tagName.equals("displayName")) {
							appItem.setDisplayName(reader.nextString());
						} else if (tagName.equals("version")) {
							appItem.setVersion(reader.nextString());
						} else if (tagName.equals("versionCode")) {
							appItem.setVersionCode(reader.nextString());
						} else if (tagName.equals("icon")) {
							appItem.setIcon(reader.nextString());
						} else if (tagName.equals("description")) {
							appItem.setDescription(reader.nextString());
						} else if (tagName.equals("releaseCompany")) {
							appItem.setReleaseCompany(reader.nextString());
						} else if (tagName.equals("images")) {
							reader.beginArray();
							List<String> imageUrls = new ArrayList<String>();
							while (reader.hasNext()) {
								imageUrls.add(reader.nextString());
							}
							reader.endArray();
							appItem.setImages(imageUrls);
						} else if (tagName.equals("releaseDate")) {
							appItem.setReleaseDate(reader.nextString());
						} else if (tagName.equals("compatibility")) {
							appItem.setCompatibility(reader.nextString());
						} else if (tagName.equals("Tag")) {
							// The Tag array is read only to move the reader past it; its strings
							// are not stored on the item.
							reader.beginArray();
							List<String> imageTags = new ArrayList<String>();
							while (reader.hasNext()) {
								imageTags.add(reader.nextString());
							}
							reader.endArray();
						} else if (tagName.equals("apkUrl")) {
							appItem.setApkUrl(reader.nextString());
						} else if (tagName.equals("packageSize")) {
							appItem.setPackageSize(reader.nextString());
						} else if (tagName.equals("packageSize")) {
							appItem.setPackageSize(reader.nextString());
						} else if (tagName.equals("Platform")) {
							reader.nextString();
						} else if (tagName.equals("updateTime")) {
							reader.nextString();
						} else {
							reader.nextString();
						}
					}
					reader.endObject();
				} else if (tagName.equals("relatedApps")) {
					reader.beginArray();
					// Related entries keep only id, packageName, icon and displayName, and the
					// finished list is attached after the whole array has been read.
					ArrayList<AppItem> relatedApps = new ArrayList<AppItem>();
					while (reader.hasNext()) {
						reader.beginObject();
						AppItem item = new AppItem();
						while (reader.hasNext()) {
							tagName = reader.nextName();
							if (tagName.equals("id")) {
								item.setId(reader.nextString());
							} else if (tagName.equals("packageName")) {
								item.setPackageName(reader.nextString());
							} else if (tagName.equals("icon")) {
								item.setIcon(reader.nextString());
							} else if (tagName.equals("displayName")) {
								item.setDisplayName(reader.nextString());
							} else {
								reader.nextString();
							}
						}
						reader.endObject();
						relatedApps.add(item);
					}
					reader.endArray();
					appItem.setRelatedApps(relatedApps);
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appItem;
	}

	/**
	 * Reads a flat object into UpdateInfo. result is stored rather than checked, so the caller
	 * decides what 0 means. versionCode goes through nextInt, while updateMode goes through
	 * Integer.valueOf on the text, so 2 and "2" both give 2. A failure returns the fields filled
	 * so far.
	 */
	public static synchronized UpdateInfo parseUpdateInfo(String urlJsonData) {
		UpdateInfo updateInfo = new UpdateInfo();
		try {
			reader = new JsonReader(new StringReader(urlJsonData));
			reader.beginObject();
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("result")) {
					updateInfo.resultCode = reader.nextInt();
				} else if (tagName.equals("message")) {
					updateInfo.message = reader.nextString();
				} else if (tagName.equals("version")) {
					updateInfo.version = reader.nextString();
				} else if (tagName.equals("versionCode")) {
					updateInfo.versionCode = reader.nextInt();
				} else if (tagName.equals("updateMode")) {
					updateInfo.updateMode = Integer.valueOf(reader.nextString());
				} else if (tagName.equals("apkUrl")) {
					updateInfo.apkUrl = reader.nextString();
				} else {
					reader.nextString();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updateInfo;
	}
}

/*
 * Wraps one application record returned by the update service. The constructor parses the response
 * and keeps its app object only when the r field equals 1; each getter then rereads its key from
 * that object, URL-decodes strings, and stores the result in a field. Those fields are what
 * writeToParcel sends, so only values fetched by a getter beforehand are carried, and a copy
 * rebuilt from a Parcel has no JSON behind it.
 */
package com.solletia.nscreen.mobile.upgradation;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application info from service.
 */
public class AppInfo implements Parcelable {
	private static final String TAG = "AppInfo";
	/**
	 * The app object of the response; stays null for null or empty input, unparsable JSON, a
	 * missing r, or r other than 1, and then the getters return null.
	 */
	private JSONObject appJson;
	private String mId;
	private String mName;

	private String mDisplayName;

	private String mEdition;
	private String mIconUrl;
	private String mDescription;
	private String mDetail;
	private String mChangeLog;
	private String mReleaseCompany;
	/**
	 * This list and mTagString start empty because createFromParcel fills the existing instances
	 * with readStringList.
	 */
	private List<String> mImage = new ArrayList<String>();

	private String mReleaseDate;
	private String mCompatibility;
	private List<String> mTagString = new ArrayList<String>();
	private String mUpdateMode;
	private String mInstallMode;
	private String mPackage;
	private String mPackageSize;
	private String mPlatform;
	private String mTime;

	// JSON keys
	private static final String BACKSLASH = "\\/";
	private static final String SLASH = "/";
	private static final String R = "r";
	private static final String OK = "ok";
	private static final String MS = "ms";
	private static final String APP = "app";
	private static final String ID = "id";
	private static final String NAME = "Name";
	private static final String DISPLAYNAME = "DisplayName";
	private static final String EDITION = "Edition";
	private static final String ICON = "Icon";
	private static final String DESCRIPTION = "Description";
	private static final String COMPATIBILITY = "Compatibility";
	private static final String DETAIL = "Detail";
	private static final String TAGS = "Tag";
	private static final String CHANGELOG = "ChangeLog";
	private static final String RELEASECOMPANY = "ReleaseCompany";
	private static final String IMAGE = "Image";
	private static final String RELEASEDATE = "ReleaseDate";
	private static final String UPDATEMODE = "UpdateMode";
	private static final String INSTALLMODE = "InstallMode";
	private static final String PACKAGE = "Package";
	private static final String PACKAGESIZE = "PackageSize";
	private static final String PLATFORM = "Platform";
	private static final String TIME = "Time";

	public AppInfo(String info) {
		if (info == null || info.equals("")) {
		} else {
			Log.d(TAG, "appInfo " + "\n" + info);
			try {
				JSONObject jsonObj = new JSONObject(info);
				// getInt throws if r is missing or not numeric, which the catch below turns into
				// an instance with no data.
				if (jsonObj.getInt(R) == 1) {
					appJson = jsonObj.getJSONObject(APP);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "testuser " + "\n");
			}
		}
	}

	// 解码json中包含的中文
	private String DecodeJSON(String in) {
		// Decodes %XX sequences as UTF-8 and turns '+' into a space, e.g. a%20b+c becomes a b c; a
		// malformed escape such as 100% throws IllegalArgumentException and the input is returned
		// unchanged.
		String out = null;
		try {
			out = URLDecoder.decode(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			out = in;
		}
		return out;
	}

	// 拼接url中由于json解析中自动加上的'\'
	private String ReplaceBackSlash(String in) {
		if (in != null && in.contains(BACKSLASH)) {
			return in.replace(BACKSLASH, SLASH);
		}
		return in;
	}

	private List<String> getListData(final String tag) {
		// Returns null with no JSON, but an empty list when the key is missing or is not an array.
		if (appJson == null) {
			return null;
		} else {
			JSONArray jArray = null;
			try {
				jArray = appJson.getJSONArray(tag);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String item = null;
			List<String> itemString = new ArrayList<String>();
			if (jArray == null) {
				return itemString;
			}
			for (int i = 0; i < jArray.length(); i++) {
				try {
					item = jArray.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (item != null) {
					// Only image entries get the slash fix; list items are not URL-decoded, unlike
					// values from getData.
					if (IMAGE.equals(tag)) {
						itemString.add(ReplaceBackSlash(item));
					} else {
						itemString.add(item);
					}
				}
			}
			return itemString;
		}
	}

	private String getData(final String tag) {
		// A missing key is logged and yields null rather than an exception.
		if (appJson == null) {
			return null;
		}
		String item = null;
		try {
			item = appJson.getString(tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 包含中文时 进行解码
		if (item != null) {
			// Every string value is URL-decoded, not only those with non-ASCII text.
			item = DecodeJSON(item);
		}
		return item;
	}

	/**
	 * Each getter rereads the JSON on every call and caches the value in its field, which is what
	 * writeToParcel later writes.
	 */
	public String getAppId() {
		mId = getData(ID);
		return mId;
	}

	public String getAppName() {
		mName = getData(NAME);
		return mName;
	}

	public String getAppDiplayName() {
		mDisplayName = getData(DISPLAYNAME);
		return mDisplayName;
	}

	public String getAppEdition() {
		mEdition = getData(EDITION);
		return mEdition;
	}

	public String getAppIcon() {
		// Decoding happens before the slash replacement; null from a missing key passes through
		// both.
		mIconUrl = ReplaceBackSlash(getData(ICON));
		return mIconUrl;
	}

	public String getDescription() {
		mDescription = getData(DESCRIPTION);
		return mDescription;
	}

	public String getCompatibility() {
		mCompatibility = getData(COMPATIBILITY);
		return mCompatibility;
	}

	public String getAppDetail() {
		mDetail = getData(DETAIL);
		return mDetail;
	}

	public List<String> getTagString() {
		mTagString = getListData(TAGS);
		return mTagString;
	}

	public String getAppChangeLog() {
		mChangeLog = getData(CHANGELOG);
		return mChangeLog;
	}

	public String getReleaseCompany() {
		mReleaseCompany = getData(RELEASECOMPANY);
		return mReleaseCompany;
	}

	public List<String> getImageUrl() {
		// Image URLs come back with slashes fixed but not URL-decoded.
		mImage = getListData(IMAGE);
		return mImage;
	}

	public String getReleaseDate() {
		mReleaseDate = getData(RELEASEDATE);
		return mReleaseDate;
	}

	public String getAppUpdateMode() {
		mUpdateMode = getData(UPDATEMODE);
		return mUpdateMode;
	}

	public String getAppInstallMode() {
		mInstallMode = getData(INSTALLMODE);
		return mInstallMode;
	}

	public String getAppPackage() {
		mPackage = ReplaceBackSlash(getData(PACKAGE));
		return mPackage;
	}

	public String getAppSize() {
		mPackageSize = getData(PACKAGESIZE);
		return mPackageSize;
	}

	public String getAppPlatform() {
		mPlatform = getData(PLATFORM);
		return mPlatform;
	}

	public String getAppTime() {
		mTime = getData(TIME);
		return mTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the read order in createFromParcel exactly, including the
		// two string lists in their slots.
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mEdition);
		dest.writeString(mIconUrl);
		dest.writeString(mDescription);
		dest.writeString(mDetail);
		dest.writeString(mChangeLog);
		dest.writeString(mReleaseCompany);
		dest.writeStringList(mImage);
		dest.writeString(mReleaseDate);
		dest.writeString(mCompatibility);
		dest.writeStringList(mTagString);
		dest.writeString(mUpdateMode);
		dest.writeString(mInstallMode);
		dest.writeString(mPackage);
		dest.writeString(mPackageSize);
		dest.writeString(mPlatform);
		dest.writeString(mTime);
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}

		@Override
		public AppInfo createFromParcel(Parcel source) {
			// Fields are assigned directly because the getters would reread appJson, which is null
			// in this instance, and overwrite the restored values with null.
			AppInfo appInfo = new AppInfo(null);
			appInfo.mId = source.readString();
			appInfo.mName = source.readString();
			appInfo.mEdition = source.readString();
			appInfo.mIconUrl = source.readString();
			appInfo.mDescription = source.readString();
			appInfo.mDetail = source.readString();
			appInfo.mChangeLog = source.readString();
			appInfo.mReleaseCompany = source.readString();
			source.readStringList(appInfo.mImage);
			appInfo.mReleaseDate = source.readString();
			appInfo.mCompatibility = source.readString();
			source.readStringList(appInfo.mTagString);
			appInfo.mUpdateMode = source.readString();
			appInfo.mInstallMode = source.readString();
			appInfo.mPackage = source.readString();
			appInfo.mPackageSize = source.readString();
			appInfo.mPlatform = source.readString();
			appInfo.mTime = source.readString();
			return appInfo;
		}

	};

	@Override
	public String toString() {
		// Calling the getters here also refreshes every cached field; a null list prints as an
		// empty line.
		StringBuffer Image = new StringBuffer();
		mImage = getImageUrl();
		for (String item : mImage != null ? mImage : new ArrayList<String>()) {
			Image.append(item);
			Image.append(" ");
		}
		StringBuffer Tag = new StringBuffer();
		mTagString = getTagString();
		for (String item : mTagString != null ? mTagString : new ArrayList<String>()) {
			Tag.append(item);
			Tag.append(" ");
		}
		StringBuilder builder = new StringBuilder();
		// Null strings are appended as the text null, one value per line.
		builder.append(getAppId());
		builder.append("\n");
		builder.append(getAppName());
		builder.append("\n");
		builder.append(getAppDiplayName());
		builder.append("\n");
		builder.append(getAppEdition());
		builder.append("\n");
		builder.append(getAppIcon());
		builder.append("\n");
		builder.append(getDescription());
		builder.append("\n");
		builder.append(getCompatibility());
		builder.append("\n");
		builder.append(getAppDetail());
		builder.append("\n");
		builder.append(getAppChangeLog());
		builder.append("\n");
		builder.append(getReleaseCompany());
		builder.append("\n");
		builder.append(getReleaseDate());
		builder.append("\n");
		builder.append(Image);
		builder.append("\n");
		builder.append(Tag.toString());
		builder.append("\n");
		builder.append(getAppUpdateMode());
		builder.append("\n");
		builder.append(getAppInstallMode());
		builder.append("\n");
		builder.append(getAppPackage());
		builder.append("\n");
		builder.append(getAppSize());
		builder.append("\n");
		builder.append(getAppPlatform());
		builder.append("\n");
		builder.append(getAppTime());
		builder.append("\n");
		return builder.toString();
	}
}

/*
 * JSON key strings for the market API. Top-level response keys sit at the outer level, and the
 * nested classes hold the keys inside category objects and app item objects. Each value must match
 * the server's key exactly, including case.
 */
package com.solletia.nscreen.mobile.market.model;

/**
 * API字段名定义
 */
public class FieldNames
{
	public static final String RESULT = "result";
	public static final String MESSAGE = "message";
	public static final String MS = "ms";
	public static final String APPS = "apps";
	public static final String PAGES = "pages";
	/**
	 * The key string is "categorys", which is not spelled like the constant's name.
	 */
	public static final String CATEGORIES = "categorys";
	public static final String APP = "app";
	public static final String PAGE = "page";
	public static final String R = "r";
	
	/**
	 * This class shares its simple name with the model AppCategory, so code that uses both must
	 * qualify this one as FieldNames.AppCategory.
	 */
	public class AppCategory
	{
		public static final String ID = "id";
		public static final String ICON = "icon";
		/**
		 * "categoryName" is also the value of AppItem.CATEGORY_NAME.
		 */
		public static final String NAME = "categoryName";
		public static final String DESC = "categoryDesc";
		public static final String APP_AMOUNT = "appAmount";	
	}
	
	/**
	 * Several keys begin with a capital letter, such as "Detail", "Tag", "InstallMode" and
	 * "ChangeLog", and must be used exactly as written.
	 */
	public class AppItem
	{
		public static final String ID = "id";
		public static final String CATEGORY_ID = "categoryId";
		public static final String CATEGORY_NAME = "categoryName";
		public static final String PACKAGE_NAME = "packageName";
		public static final String PACKAGE_SIZE = "packageSize";
		public static final String DISPLAY_NAME = "displayName";
		public static final String VERSION = "version";
		public static final String DETAIL = "Detail";
		public static final String ICON = "icon";
		public static final String TAG = "Tag";
		public static final String RELEASE_DATE = "releaseDate";
		public static final String RELEASE_COMPANY = "releaseCompany";
		public static final String DESCRIPTION = "description";
		public static final String APK_URL = "apkUrl";
		public static final String INSTALL_MODE = "InstallMode";
		public static final String PLATFORM = "Platform";
		public static final String UPDATE_MODE = "UpdateMode";
		public static final String VERSION_CODE = "versionCode";
		public static final String COMPATIBILITY = "compatibility";
		public static final String TIME = "updateTime";
		public static final String CHANGELOG = "ChangeLog";
		public static final String RELATED_APPS = "relatedApps";
		public static final String AD_IMAGE = "image";		
		public static final String TOP = "isTop";
		public static final String IMAGES="images";
	}
}

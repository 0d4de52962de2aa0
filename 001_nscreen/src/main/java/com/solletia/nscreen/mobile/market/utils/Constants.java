/*
 * Holds the server base address, cache folder names and the folder for saved files. It also holds
 * the character that replaces '.' in file names built from package names, and URL templates whose
 * %1$s, %2$s and %3$s slots are filled in order by String.format.
 */
package com.solletia.nscreen.mobile.market.utils;

public class Constants {

	//网络请求路径常量
	//域名
	public static final String HOST_DOMAIN_NAME = "http://market.example";

	//用于缓存应用列表json的文件路径
	public static final String APP_JSON_PATH="market/json";

	//用于缓存应用图片的文件路径
	public static final String APP_IMAGE_PATH="market/image";

	/**
	 * Folder name placed directly under the external storage root by DownUtils.getFilePath; the
	 * leading dot hides it from ordinary Unix-style listings.
	 */
	public static final String FILE_SAVE_PATH=".n+market";


	/**
	 * 文件名中用于替换包名里"."的字符
	 */
	public static final char SPLIT_CODE = 9792;

	//获取推荐（首页）应用列表
	public static final String GET_RECOMMEND_APP_LIST_URL=HOST_DOMAIN_NAME+"/application/getapp?platform=android&page=%1$s&size=%2$s";
	//获取分类列表
	public static final String CATEGORY_LIST_URL=HOST_DOMAIN_NAME+"/application/getCategories?platform=android";
	//获取所有应用列表
	public static final String GET_ALL_APP_URL=HOST_DOMAIN_NAME+"/application/getAllAppList?platform=android";
	//根据分类获取应用列表
	public static final String GET_APP_LIST_URL=HOST_DOMAIN_NAME+"/application/getAppList?platform=android&category=%1$s&page=%2$s&size=%3$s";
	//获取应用详细信息
	public static final String GET_APP_INFO_URL=HOST_DOMAIN_NAME+"/application/getappdetailinfo1?platform=android&packageName=%1$s";
	//搜索接口
	public static final String SEARCH_APP_URL=HOST_DOMAIN_NAME+"/application/searchApp?platform=android&key=%1$s&page=%2$s&size=%3$s";
	//广告推荐应用列表
	public static final String GET_AD_APP_LIST_URL=HOST_DOMAIN_NAME+"/application/getAdRecommendAppList?platform=android";
	//自动更新接口
	public static final String UPDATE_URL=HOST_DOMAIN_NAME+"/application/getUpdateInfo?platform=android";

}

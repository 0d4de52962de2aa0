package com.solletia.nscreen.mobile.market.model;

import java.util.ArrayList;

/**
 * 应用市场的应用项：在 mobile.model.AppItem 之上加入市场接口的字段与下载/安装状态。
 * id、包名、版本名沿用父类的存储（getmId/getPackage/getEdition）。
 */
public class AppItem extends com.solletia.nscreen.mobile.model.AppItem {
	private int versionCode;
	private String apkUrl;
	private String categoryId;
	private String categoryName;
	private String adImage;
	private int top;
	private ArrayList<AppItem> relatedApps;
	/** AppStateManager 的状态值，0 表示需要重新计算 */
	private int state;

	/** 没有截图的应用：图片列表为空 */
	public AppItem() {
		setImages(new ArrayList<String>());
	}

	public String getId() {
		return getmId();
	}

	public void setId(String id) {
		setmId(id);
	}

	public String getPackageName() {
		return getPackage();
	}

	public void setPackageName(String packageName) {
		setPackage(packageName);
	}

	public String getVersion() {
		return getEdition();
	}

	public void setVersion(String version) {
		setEdition(version);
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = Integer.parseInt(versionCode.trim());
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getAdImage() {
		return adImage;
	}

	public void setAdImage(String adImage) {
		this.adImage = adImage;
	}

	public int getTop() {
		return top;
	}

	public void setTop(Integer top) {
		this.top = top;
	}

	public ArrayList<AppItem> getRelatedApps() {
		return relatedApps;
	}

	public void setRelatedApps(ArrayList<AppItem> relatedApps) {
		this.relatedApps = relatedApps;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}

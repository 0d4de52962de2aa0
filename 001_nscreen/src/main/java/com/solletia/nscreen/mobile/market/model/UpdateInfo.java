/*
 * Serializable holder for an upgrade check: result code, dialog message, update mode, internal and
 * display version, and APK download URL.
 */
package com.solletia.nscreen.mobile.market.model;

import java.io.Serializable;

/**
 * 升级信息
 */
public class UpdateInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 结果代码 */
	public int resultCode;
	/** 更新对话框显示的信息 */
	public String message;
	/**
	 * 更新模式
	 */
	public int updateMode;
	/**
	 * 内部版本号
	 */
	public int versionCode;
	/**
	 * 版本号
	 */
	public String version;
	/**
	 * APK下载地址
	 */
	public String apkUrl;

}

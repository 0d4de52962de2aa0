/*
 * Shared constants for the tab strip: a separator and a two-part key format built with it, string
 * action names, and integer command codes that TagMain passes to RemoteNaviUtils when tabs are
 * opened, clicked, removed or cleared.
 */
package com.solletia.nscreen.mobile.navi.titletags;

/**
 * 类似于IE9的tag标签
 */
public class TagConstants {
	/**
	 * 标签key中的分隔符
	 */
	public static final String STRING_SPLIT_CHAR_ONE = "♀";

	/**
	 * TAGCLICK and TAGOPEN are the values TagMain hands to RemoteNaviUtils.startApp when a tab
	 * button is clicked or a new tab is added.
	 */
	public static final String TAGACTION="TAGACTION";
	public static final String TAGCLICK="TAGCLICK";
	public static final String TAGOPEN="TAG_OPEN";
	public static final String TAGEXIT="TAG_EXIT";
	public static final String TAGID="TAGID";
	/**
	 * 由两部分以分隔符拼接而成的标签key格式
	 */
	public static final String WEBURL = "%s♀%s";


	//===============================define keyevent action=================================
	/**
	 * 往前返回
	 */
	public static final int REMOTE_PREV=0X100;
	/**
	 * 往后返回
	 */
	public static final int REMOTE_NEXT=0X101;
	/**
	 * 刷新
	 */
	public static final int REMOTE_REFRESH=0X102;
	/**
	 * 历史记录
	 */
	public static final int REMOTE_HISTORY=0X103;
	/**
	 * 书签
	 */
	public static final int REMOTE_BOOKMARK=0X104;
	public static final int REMOTE_EXIT=0X105;
	public static final int REMOTE_PAGE_DOWN=0X106;
	public static final int REMOTE_PAGE_UP=0X107;
	public static final int REMOTE_CLICK=0X108;
	public static final int REMOTE_OPEN=0X109;
	/**
	 * TagMain sends REMOTE_REMOVE through remoteUserData when one tab is dropped, and REMOTE_CLEAR
	 * when the close-all broadcast arrives.
	 */
	public static final int REMOTE_REMOVE=0x110;
	public static final int REMOTE_CLEAR=0X111;
}

/*
 * Shared constants for local and remote video playback: field separators, play-type codes and
 * their parameter key, the remote play and pause commands, and an intent action string with key
 * names for the video name, path, subtitle path, start position and HTTP download play type.
 */
package com.solletia.nscreen.mobile.video.net;

public class VideoConstants {

	public static final String NORMAL_FIELD_SEPARATOR				= ";";
	public static final String NORMAL_FIELD_SEPARATOR2				= "\n";
	public static final String NORMAL_POINT							= ".";
	
	/**
	 * The local and remote codes differ, so a reader of PLAY_TYPE_PARAM can tell which mode was
	 * chosen.
	 */
	public static final int PLAY_TYPE_LOCAL							= 4353;
	public static final String PLAY_TYPE_PARAM						= "video_play_type";
	public static final int PLAY_TYPE_REMOTE						= 4354;
	
	public final static int REMOTE_PLAYTYPE_HTTP					= 0;		//远程控制点基于http下载远程播放
	public final static String REMOTE_PLAYER_PAUSE					= "PAUSE";	//远程播放暂停
	public final static String REMOTE_PLAYER_PLAY					= "PLAY";	//远程播放开始
	
	public static final String REMOTE_APP_TYPE_VIDEO				= "video";	//在线点播应用
	
	public static final String REMOTE_PLAY_ACTION 					= "com.solletia.nscreen.intent.action.remote_play_video";
	public static final String REMOTE_PLAY_TYPE						= "REMOTE_PLAY_TYPE";
	public static final String REMOTE_VIDEO_NAME					= "REMOTE_VIDEO_NAME";
	public static final String REMOTE_VIDEO_PATH 					= "REMOTE_VIDEO_PATH";
	public static final String REMOTE_VIDEO_SUBTITLE_PATH 			= "REMOTE_VIDEO_SUBTITLE_PATH";
	public static final String REMOTE_VIDEO_POSITION 			 	= "REMOTE_VIDEO_POSITION";
	public static final String REMOTE_VIDEO_PLAYTYPE_HTTP_DOWNLOAD 	= "REMOTE_VIDEO_PLAYTYPE_HTTP_DOWNLOAD";
	
}

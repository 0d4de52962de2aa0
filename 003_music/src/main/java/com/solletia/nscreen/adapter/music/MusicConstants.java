package com.solletia.nscreen.adapter.music;

/**
 * Action and extra keys read by Main.resolveIntent; senders must use these exact strings. All
 * extras are read as strings, so the position is parsed to an int and falls back to 0. The two
 * separators are plain strings.
 */
public class MusicConstants {
	/**
	 * action to start play music
	 */
	public static final String REMOTE_PLAY_ACTION = "com.solletia.nscreen.intent.action.remote_play_music";
	
	/**
	 * value of music type
	 */
	public static final String REMOTE_APP_TYPE_MUSIC = "music";
	
	/**
	 * value to specify the path of song
	 */
	public static final String REMOTE_SONG_PATH = "REMOTE_SONG_PATH";
	/**
	 * value to specify the path of lyric
	 */
	public static final String REMOTE_LYRIC_PATH = "REMOTE_LYRIC_PATH";
	/**
	 * value to specify the path of thumb
	 */
	public static final String REMOTE_THUMB_PATH = "REMOTE_THUMB_PATH";
	/**
	 * value to specify the name of song
	 */
	public static final String REMOTE_SONG_NAME  = "REMOTE_SONG_NAME";
	/**
	 * value to specify the position of song to start
	 */
	public static final String REMOTE_SONG_POSITION  = "REMOTE_SONG_POSITION";
	/**
	 * value to specify the tag name of song
	 */
	public static final String REMOTE_SONG_TAG_NAME  = "REMOTE_SONG_TAG_NAME";
	/**
	 * value to specify the tag artists of song    
	 */
	public static final String REMOTE_SONG_TAG_ARTISTS  = "REMOTE_SONG_TAG_ARTISTS";
	/**
	 * value to specify the tag album of song
	 */
	public static final String REMOTE_SONG_TAG_ALBUM  = "REMOTE_SONG_TAG_ALBUM";
	
	/**  多值时普通分隔符  **/
	public static final String NORMAL_FIELD_SEPARATOR = ";";
	/**  多值时特殊分隔符  **/
	public static final String SPECIAL_FIELD_SEPARATOR = "#";
}

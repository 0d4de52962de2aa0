package com.solletia.nscreen.adapter.music.api.lyric;

/**
 * 播放列表项：歌曲（或其歌词）的位置和时长
 */
public class PlayListItem {
	public final String location;
	/** 时长（毫秒），0为未知 */
	public final long duration;
	public final boolean isFile;

	public PlayListItem(String location, long duration, boolean isFile) {
		this.location = location;
		this.duration = duration;
		this.isFile = isFile;
	}
}

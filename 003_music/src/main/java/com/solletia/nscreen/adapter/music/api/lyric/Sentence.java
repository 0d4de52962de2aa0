package com.solletia.nscreen.adapter.music.api.lyric;

/**
 * 一句歌词：文字和它显示的时间段（毫秒）
 */
public class Sentence {
	public final String text;
	public final long fromTime;
	long toTime = Long.MAX_VALUE;

	Sentence(String text, long fromTime) {
		this.text = text;
		this.fromTime = fromTime;
	}
}

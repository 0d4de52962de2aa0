package com.solletia.nscreen.adapter.music.api.id3;

/**
 * 音乐文件信息接口
 */
public interface ID3 {
	
	/**参照表*/
	public static final String TIT2 = "TIT2";//标题
	public static final String TALB = "TALB";//专辑
	public static final String TPE1 = "TPE1";//艺术家
	public static final String TYER = "TYER";//年代
	public static final String COMM = "COMM";//备注
	public static final String TRCK = "TRCK";//音轨
	public static final String TCON = "TCON";//流派
	
	/**
	 * These IDs are also the keys of the ID3v2_3 frame map and of the map Mp3decode returns. ID3v1
	 * always returns null for the picture and the lyric.
	 */
	public static final String APIC = "APIC";//图片
	public static final String USLT = "USLT";//歌词
	
	/**音乐名*/
	public abstract String getTitle();
	
	/**歌手名*/
	public abstract String getArtist();

	/**专辑名*/
	public abstract String getAlbum();

	/**年份*/
	public abstract String getYear();

	/**备注*/
	public abstract String getComment();

	/**音轨*/
	public abstract String getTrace();

	/**流派*/
	public abstract String getGenre();
	
	/**封面*/
	public byte[] getPicture();
	
	/**歌词*/
	public byte[] getLyric();
	
	/**是否ID3*/
	public boolean isID3();

}

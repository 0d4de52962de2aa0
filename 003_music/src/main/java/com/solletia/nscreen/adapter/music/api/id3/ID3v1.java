/*
 * Reads the fixed 128-byte ID3v1 block at the end of an audio file into fields and serves them
 * through the ID3 getters. The public read opens the file, hands it to the private read for
 * parsing, and records the outcome in id3v1, which isID3 reports; call isID3 after read before
 * trusting the getters.
 */
package com.solletia.nscreen.adapter.music.api.id3;

import com.solletia.nscreen.adapter.music.api.id3.util.GenreUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ID3v1格式音乐文件信息
 */
public class ID3v1 implements ID3{

	protected String title;
	protected String artist;
	protected String album;
	protected String year;
	protected String comment;
	protected byte trace;
	protected byte genre;
	
	/**
	 * Charset for decoding the text fields; change it before read to decode differently.
	 */
	protected String format = "ISO-8859-1";
	
	protected boolean id3v1;
	
	/**
	 * 解析参数中的文件
	 * @param file
	 */
	public void read(File file) {
		// Any failure, such as a missing "TAG" marker or a file shorter than 128 bytes (a negative
		// seek throws IOException), leaves id3v1 false and only prints the message; a failing
		// close is ignored.
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			read(raf, file.getAbsolutePath());
			id3v1 = true;
		} catch (Exception e) {
			id3v1 = false;
			System.out.println(e.getMessage());
		} finally {
			try {
				if(raf != null){
					raf.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	private void read(RandomAccessFile raf, String filename) throws IOException {
		
		byte[] buf = new byte[30];

		//ID3V1标签只能存放在MP3文件的最后128字节
		raf.seek(raf.length() - 128);

		//最前面的三字节存放标识信息，应为"TAG"
		raf.read(buf,0,3);
		String flag = new String(buf,0,3);
		
		if (!"TAG".equals(flag)) {
			throw new IllegalStateException("ID3v1 tag can not be found in " + filename);
		}
		
		//第4-33字节为歌曲名称
		raf.read(buf,0,30);
		// trim also strips trailing NUL and space padding, since both are at or below U+0020.
		title = new String(buf, 0, 30, format).trim();
		
		//第34-63字节为歌手名
		raf.read(buf,0,30);
		artist = new String(buf, 0, 30, format).trim();
		
		//第64-93字节为专辑名
		raf.read(buf,0,30);
		album = new String(buf, 0, 30, format).trim();

		//第94-97字节为唱片出品年份
		raf.read(buf,0,4);
		year = new String(buf, 0, 4, format).trim();
		
		//第98-127字节，乃是音轨号和注释
		raf.read(buf,0,30);
		
		// A zero at byte 28 marks the ID3v1.1 layout of 28 comment bytes then a track byte, e.g.
		// ending 00 07 gives track 7; otherwise all 30 bytes are comment and trace stays 0.
		if (buf[28] == 0) {
			trace = buf[29];
			comment = new String(buf,0,28,format).trim();
		} else {
			comment = new String(buf,0,30,format).trim();
		}
		
		//128个字节的最后一个字节，代表音乐的流派
		raf.read(buf,0,1);
		genre = buf[0];
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getTrace() {
		// The byte is signed, so values above 127 print as negatives, e.g. 0xC8 gives "-56".
		return String.valueOf(trace);
	}
	public void setTrace(byte trace) {
		this.trace = trace;
	}
	public String getGenre() {
		// The genre byte goes to GenreUtil as a decimal string, with the same sign behaviour as
		// getTrace.
		return GenreUtil.getGenre(String.valueOf(genre));
	}
	public void setGenre(byte genre) {
		this.genre = genre;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public boolean isId3v1() {
		return id3v1;
	}
	public void setId3v1(boolean id3v1) {
		this.id3v1 = id3v1;
	}
	
	@Override
	public String toString() {
		return "ID3v1 [" +
				"title=" + getTitle()
				+", artist=" + getArtist()
				+", album=" + getAlbum()
				+", year=" + getYear()
				+", comment=" + getComment()
				+", trace=" + getTrace()
				+", genre=" + getGenre()
				+", format=" + format
				+", id3v1=" + id3v1
				+ "]";
	}
	
	/**
	 * ID3v1 holds no picture or lyric, so this and getLyric always return null.
	 */
	public byte[] getPicture() {
		return null;
	}
	
	public byte[] getLyric() {
		return null;
	}
	
	public boolean isID3() {
		return isId3v1();
	}
	
}

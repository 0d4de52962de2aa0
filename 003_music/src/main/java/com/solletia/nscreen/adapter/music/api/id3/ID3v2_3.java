/*
 * Parses an ID3v2.3 tag at the start of a file, keeping only frames whose IDs are registered as
 * keys in id3FrameMaps. Constructors, addFrame and goneFrame register wanted IDs with null values
 * and keep number equal to how many are wanted; read walks the frames, stores each wanted one as
 * an ID3Frame and stops once number of them are stored. The typed getters look those frames up and
 * decode them, returning null for any ID not registered or not found.
 */
package com.solletia.nscreen.adapter.music.api.id3;

import com.solletia.nscreen.adapter.music.api.id3.frame.APICFrame;
import com.solletia.nscreen.adapter.music.api.id3.frame.COMMFrame;
import com.solletia.nscreen.adapter.music.api.id3.frame.ID3Frame;
import com.solletia.nscreen.adapter.music.api.id3.frame.USTLFrame;
import com.solletia.nscreen.adapter.music.api.id3.util.GenreUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * ID3v2格式音乐文件信息
 */
public class ID3v2_3 implements ID3{
	
	/**标签头大小*/
	public static final int HEAD_SIZE = 10;

	/**帧Map*/
	protected Map<String,ID3Frame> id3FrameMaps = new HashMap<String,ID3Frame>();
	/**标签是否含有扩展头*/
	protected boolean extendedHeader;
	/**标签数据的数据量的总大小，该两项在读取标签时确定*/
	protected int size;
	/**标签格式*/
	protected String format;
	/**是否ID3v2.3*/
	protected boolean id3v2_3;
	/**标签读取数*/
	protected int number;
	
	/**
	 * 默认构造函数，默认读取常用标签和读取6个标签
	 */
	public ID3v2_3() {
		
		// Null values mark frames still to be read; COMM, APIC and USLT are not registered here,
		// so getComment, getPicture and getLyric return null unless added with addFrame.
		this.id3FrameMaps.put(TIT2, null);
		this.id3FrameMaps.put(TALB, null);
		this.id3FrameMaps.put(TCON, null);
		this.id3FrameMaps.put(TYER, null);
		this.id3FrameMaps.put(TRCK, null);
		this.id3FrameMaps.put(TPE1, null);
		this.number = id3FrameMaps.size();
	}
	
	/**
	 * 含有一个指定读取标签的构造函数
	 * @param string
	 */
	public ID3v2_3(String string) {
		
		this.id3FrameMaps.put(string, null);
		this.number = 1;
	}
	
	/**
	 * 含有若干指定读取标签的构造函数
	 * @param strings
	 */
	public ID3v2_3(String[] strings) {
		
		for (String string : strings) {
			
			this.id3FrameMaps.put(string, null);
		}
		
		// number counts array entries, not distinct keys: a repeated ID makes it larger than the
		// map, so the early stop in read is never reached and the whole tag is walked.
		this.number = strings.length;
	}
	
	/**
	 * 增加新的信息标签
	 * @param str
	 */
	public synchronized void addFrame(String str) {
		
		if (!this.id3FrameMaps.containsKey(str)) {

			this.id3FrameMaps.put(str, null);
			number++;
		}
	}
	
	/**
	 * 去除某信息标签
	 * @param str
	 */
	public synchronized void goneFrame(String str) {
		
		if (this.id3FrameMaps.containsKey(str)) {

			this.id3FrameMaps.remove(str);
			number--;
		}
	}
	
	/**
	 * 解析参数中的MP3文件
	 * @param file MP3文件目录
	 */
	public synchronized void read(File file){
		
		// Errors such as a missing "ID3" marker or a version other than 3.0 set id3v2_3 false and
		// only print the message; frames stored before the failure stay in the map.
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			read(raf, file.getAbsolutePath());
			this.id3v2_3 = true;
		} catch (Exception e) {
			id3v2_3 = false;
			System.out.println(e.getMessage());
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	private void read(RandomAccessFile raf, String filename) throws IOException {
		
		//存储读取结果
		byte[] buf = new byte[4];
		
		//ID3V2标签只能存放在MP3文件的开头,"ID3"打头
		raf.seek(0);
		raf.read(buf , 0 , 3);
		String flag = new String(buf , 0 , 3);
		if (!"ID3".equals(flag)){
			throw new IllegalStateException("ID3v2.3 tag can not be found in " + filename);
		}
		
		//接下来两字节为版本号，应为03 00，否则此文件不是ID3v2.3格式
		raf.read(buf , 0 , 2);
		if (buf[0] != 0x03 || buf[1] != 0x00){
			throw new IllegalStateException("ID3v2.3 tag can not be found in " + filename);
		}

		//标志字节，由此判断是否包含扩展头
		raf.read(buf , 0 , 1);
		// This is true whenever bit 6 is set, whatever the other flag bits are.
		this.extendedHeader = (buf[0] & 0x40) != 0;

		//记录标签长度信息（不含10字节标签头）
		raf.read(buf , 0 , 4);
		// The size excludes the 10-byte header, hence the HEAD_SIZE subtraction in the loop test
		// below.
		this.size = byte2intHead(buf);

		//扩展头，如果没有直接跳过
		if (extendedHeader) {
			
			raf.read(buf , 0 , 4);
			int extendedSize = byte2int(buf);
			// Skips the extended header body after its 4-byte size field; those bytes still count
			// toward the tag size in the loop test.
			raf.skipBytes(extendedSize);
		}
		
		//读取标签信息
		int read = 0;
		// getFilePointer counts from file start, so subtracting the header gives bytes consumed
		// inside the tag; e.g. size 257 ends the loop once the pointer reaches 267.
		while (raf.getFilePointer() - HEAD_SIZE < this.size) {
			
			//帧名，每帧开始有四个字符（4Byte）
			raf.read(buf, 0, 4);
			
			String frameId = new String(buf, 0, 4);
			// A blank or all-NUL ID marks padding after the last frame, since trim strips NULs.
			if (frameId == null || frameId.trim().length() == 0) {
				
				break;
			}
			
			//帧大小，四字节
			raf.read(buf, 0, 4);
			int frameSize = byte2int(buf);
			
			//帧大小不能为负，也不能超出文件剩余长度
			if (frameSize < 0 || frameSize > raf.length() - raf.getFilePointer()) {
				
				break;
			}

			//标志位，比較复杂，包括标签是否读取及保护等等
			raf.read(buf, 0, 2);
			byte[] frameFlag = new byte[2];
			frameFlag[0] = buf[0];
			frameFlag[1] = buf[1];
			
			//只读取需要且尚未读取过的帧，否则忽略此段
			if (this.id3FrameMaps.containsKey(frameId) && this.id3FrameMaps.get(frameId) == null) {

				//读取字符串字节内容
				byte[] frameContent = new byte[frameSize];
				raf.read(frameContent, 0, frameContent.length);
				
				ID3Frame id3Frame = new ID3Frame(frameId, frameSize, frameFlag, frameContent);
				
				// Only null-valued keys are filled, so a repeated frame ID keeps its first
				// occurrence and frames filled by an earlier read are not replaced.
				this.id3FrameMaps.put(frameId, id3Frame);
				
				read += 1;
				
				if (read >= this.number) {
					
					break;
				}
			} else {
				
				//不需要或已读取过的帧，直接跳过
				raf.skipBytes(frameSize);
			}
		}
	}
	
	/**
	 * 将标签头的长度字节转换为int(每字节按7位移位)
	 * @param b byte数组
	 * @return int值
	 */
	public int byte2intHead(byte[] b) {
		
		// Each size byte carries 7 bits, so 00 00 02 01 gives 2<<7 | 1 = 257.
		return (b[0] & 0xFF) << 21 | (b[1] & 0xFF) << 14 | (b[2] & 0xFF) << 7 | (b[3] & 0xFF);
	}
	
	/**
	 * 将byte数组转换为int
	 * @param b byte数组
	 * @return int值
	 */
	public int byte2int(byte[] b) {
		
		// Plain big-endian value, e.g. 00 00 01 00 gives 256; a first byte of 0x80 or more yields
		// a negative int, which the frame loop treats as the end of frames.
		return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
	}
	
	/**
	 * 获取某帧对应字节
	 * @param str 指定的标签类别
	 * @return byte[] 字节内容
	 */
	public byte[] getFrameBytes(String str) {
		// Null both for an unregistered ID and for a registered frame not found in the file.
		return this.id3FrameMaps.get(str) == null ? null : this.id3FrameMaps.get(str).getBody();
	}
	
	/**
	 * 获取某帧
	 * @param str 指定的标签类别
	 * @return ID3Frame 
	 */
	public ID3Frame getFrame(String str) {
		return this.id3FrameMaps.get(str);
	}

	/**音乐名*/
	public String getTitle() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TIT2);
		return id3Frame == null ? null : id3Frame.getBodyString();
	}
	/**音乐名编码*/
	public String getTitleFormat() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TIT2);
		return id3Frame == null ? null : id3Frame.getFormat();
	}
	
	/**歌手名*/
	public String getArtist() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TPE1);
		return id3Frame == null ? null : id3Frame.getBodyString();
	}
	/**歌手名编码*/
	public String getArtistFormat() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TPE1);
		return id3Frame == null ? null : id3Frame.getFormat();
	}
	
	/**专辑名*/
	public String getAlbum() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TALB);
		return id3Frame == null ? null : id3Frame.getBodyString();
	}
	/**专辑名编码*/
	public String getAlbumFormat() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TALB);
		return id3Frame == null ? null : id3Frame.getFormat();
	}
	
	/**年份*/
	public String getYear() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TYER);
		return id3Frame == null ? null : id3Frame.getBodyString();
	}
	
	/**备注*/
	public String getComment() {
		ID3Frame id3Frame = this.id3FrameMaps.get(COMM);
		// The raw COMM frame is wrapped in COMMFrame before its text is taken, unlike the plain
		// text frames.
		return id3Frame == null ? null : new COMMFrame(id3Frame).getBodyString();
	}
	
	/**音轨*/
	public String getTrace() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TRCK);
		return id3Frame == null ? null : id3Frame.getBodyString();
	}
	
	/**流派*/
	public String getGenre() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TCON);
		return id3Frame == null ? null : GenreUtil.getGenre(id3Frame.getBodyString());
	}
	/**流派编码*/
	public String getGenreFormat() {
		ID3Frame id3Frame = this.id3FrameMaps.get(TCON);
		return id3Frame == null ? null : id3Frame.getFormat();
	}
	
	/**封面*/
	public byte[] getPicture() {
		ID3Frame id3Frame = this.id3FrameMaps.get(APIC);
		return id3Frame == null ? null : new APICFrame(id3Frame).getPictureByte();
	}
	
	/**歌词*/
	public byte[] getLyric() {
		ID3Frame id3Frame = this.id3FrameMaps.get(USLT);
		return id3Frame == null ? null : new USTLFrame(id3Frame).getUstlByte();
	}

	public String getFormat() {
		// read never assigns this field, so it stays null unless setFormat is called; per-frame
		// encodings come from the get...Format methods.
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	
	public boolean isId3v2_3() {
		return id3v2_3;
	}
	public void setId3v2_3(boolean id3v2_3) {
		this.id3v2_3 = id3v2_3;
	}
	
	@Override
	public String toString() {
		return "ID3v2_3 ["
				 +"title=" + getTitle()
				+", artist=" + getArtist()
				+", album=" + getAlbum()
				+", year=" + getYear()
				+", comment=" + getComment()
				+", trace=" + getTrace()
				+", genre=" + getGenre()
				+", format=" + getFormat()
				+", id3v2_3=" + isId3v2_3()
				+ "]";
	}
	
	public boolean isID3() {
		return isId3v2_3();
	}

}

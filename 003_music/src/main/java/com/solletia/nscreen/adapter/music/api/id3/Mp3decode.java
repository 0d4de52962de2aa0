package com.solletia.nscreen.adapter.music.api.id3;

import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * This turns an mp3 path into a map keyed by ID3 frame IDs. It tries ID3v2.3 first and falls back
 * to ID3v1.
 */
public class Mp3decode {
	
	private static final String TAG = "Mp3decode";
	
	/**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';
    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * 解码mp3信息
     * @param filePath 文件路径
     */
    public static HashMap<String, Object> decode(String filePath){
        
    	HashMap<String, Object> values = new HashMap<String, Object>();
    	// Only a .mp3 extension is parsed. Any other path returns an empty map.
    	String extension = getExtension(filePath.toLowerCase());
    	if ("mp3".equalsIgnoreCase(extension)) {
			
        	//尝试id3v2解析
        	ID3v2_3 id3 = new ID3v2_3(new String[] { ID3.TALB, ID3.TIT2, ID3.TPE1, ID3.APIC });
        	// With four frames requested, number is 4, so the scan can stop before the end of the
        	// tag.
        	id3.read(new File(filePath));
        	//如果解析失败，换种方式解析
        	if (id3.isID3() && id3.isId3v2_3()) {
				// Only frames reported as ISO-8859-1 are re-decoded as GBK; other encodings pass
				// through unchanged.
				values.put(ID3.TALB, encode(id3.getAlbum(), id3.getAlbumFormat()));
			    values.put(ID3.TIT2, encode(id3.getTitle(), id3.getTitleFormat()));
			    values.put(ID3.TPE1, encode(id3.getArtist(), id3.getArtistFormat()));
			    values.put(ID3.APIC, id3.getPicture());
			} else {
				
				ID3v1 id3v1 = new ID3v1();
				id3v1.read(new File(filePath));
				
				if (id3v1.isID3() && id3v1.isId3v1()) {
					
					// ID3v1 text is always read as ISO-8859-1, so all three fields go through the
					// GBK re-decoding.
					values.put(ID3.TALB, encode(id3v1.getAlbum()));
				    values.put(ID3.TIT2, encode(id3v1.getTitle(), "ISO-8859-1"));
				    values.put(ID3.TPE1, encode(id3v1.getArtist()));
				    // This is always null for ID3v1, so the APIC key is present with a null value.
				    values.put(ID3.APIC, id3v1.getPicture());
				}
			}
		}
		return values;
    }
    
    /**
     * 解码
     *
     * @param str 字符串
     * @param format 解码格式
     * @return 字符串
     */
    private static String encode(String str, String format) {
    	
    	if ("ISO-8859-1".equals(format)) {
    		
    		return encode(str);
		}
    	return str;
    }
    
    /**
     * 解码
     *
     * @param str 字符串
     * @return 字符串
     */
    private static String encode(String str) {
    	
    	// A null or blank value maps to null rather than an empty string.
    	if (str == null || str.trim().length() == 0) {
    		
    		return null;
		}
    	String gbk = isGBK(str);
    	
    	return gbk == null ? str : gbk;
    }
    
    /**
     * 将ISO-8859-1字符串按GBK重新解码，无法完整往返时返回null
     * @param str
     */
    private static String isGBK(String str) {
    	
    	try {
			// ISO-8859-1 maps chars 0-255 one to one onto bytes, so this recovers the raw tag
			// bytes and decodes them as GBK.
			String encode = new String (str.getBytes("ISO-8859-1"), "GBK");
			
			byte[] isByte = str.getBytes("ISO-8859-1");
			byte[] gbkByte = encode.getBytes("GBK");
			
			// Re-encoding must reproduce the original bytes exactly. A length or byte mismatch
			// means the text was not valid GBK, and null is returned.
			if(isByte.length == gbkByte.length){
				
				for(int i = 0, len = isByte.length; i < len; i++){
					
					if (isByte[i] != gbkByte[i]) {
						
						return null;
					}
				}
				return encode;
			}
			return null;
		} catch (Exception exception) {
			
			Log.e(TAG, exception.toString());
			
			return null;
		}
    }
    
    /**
     * Gets the extension of a filename.
     * <p>
     * This method returns the textual part of the filename after the last dot.
     * There must be no directory separator after the dot.
     * <pre>
     * foo.txt      --> "txt"
     * a/b/c.jpg    --> "jpg"
     * a/b.txt/c    --> ""
     * a/b/c        --> ""
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to retrieve the extension of.
     * @return the extension of the file or an empty string if none exists or {@code null}
     * if the filename is {@code null}.
     */
    private static String getExtension(final String filename) {
        
    	if (filename == null) {
        
        	return null;
    	}
    	final int index = indexOfExtension(filename);
    	if (index == -1) {
        	
    		return "";
    	} else {
        	
    		return filename.substring(index + 1);
    	}
    }
    
    /**
     * The extension separator character.
     */
    private static final char EXTENSION_SEPARATOR = '.';
    
    /**
     * Returns the index of the last extension separator character, which is a dot.
     * <p>
     * This method also checks that there is no directory separator after the last dot.
     * To do this it uses {@link #indexOfLastSeparator(String)} which will
     * handle a file in either Unix or Windows format.
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     * 
     * @param filename  the filename to find the last extension separator in, null returns -1
     * @return the index of the last extension separator character, or -1 if there
     * is no such character
     */
    private static int indexOfExtension(final String filename) {
        
    	if (filename == null) {
        	
    		return -1;
    	}
        final int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        final int lastSeparator = indexOfLastSeparator(filename);
        // A separator after the last dot means the dot belongs to a directory name, e.g.
        // "a/b.txt/c" gives -1.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }
    
    /**
     * Returns the index of the last directory separator character.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     * 
     * @param filename  the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    private static int indexOfLastSeparator(final String filename) {
    	
        if(filename == null) {
        	
            return -1;
        }
        final int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        final int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }
}

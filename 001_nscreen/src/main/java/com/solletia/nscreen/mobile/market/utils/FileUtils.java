/*
 * Works with the external storage: reads a text file into one string, formats a byte count as
 * megabytes and reports the storage root and whether it is mounted. It also computes total and
 * available bytes from a fresh StatFs on each call.
 */
package com.solletia.nscreen.mobile.market.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {
 
    /**
     * Created for the external storage root each time a size method below runs. The size methods
     * read their block counts from this instance.
     */
    private static StatFs statfs;
	
	/**
	 * Lines are joined with no separator, so "a\nb" becomes "ab"; on an IOException, including a
	 * missing file, the text read so far is returned, possibly "".
	 */
	public static String readFileByLines(String filePathAndName) {
        File file = new File(filePathAndName);
        BufferedReader reader = null;
        StringBuilder tempSB = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                tempSB.append(tempString);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the reader again in finally so it is released when reading fails; closing an
            // already closed reader does nothing.
            if (reader != null) {
                try {
                	reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return tempSB.toString();
	}		
    
    public static String getFileSize(String size_in) {
        // size_in is a byte count as text and must parse as a double; "1572864" / 1024 / 1024 is
        // 1.5 before DateUtils.roundDouble with 2.
        double size = Double.parseDouble(size_in);
        size = size/1024;
        size = size/1024;
        double result = DateUtils.roundDouble(size, 2);
        return result+"M";		
    }
    
    // 获取SD卡根目录路径，SD卡不存在时返回null
    public static String getSDPath(){ 
    	// Only MEDIA_MOUNTED counts, so read-only storage also yields null.
    	boolean sdCardExist = Environment.getExternalStorageState()   
                            .equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
    	String sdDir = null;
    	if(sdCardExist)   
    	{                               
    		sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();   //获取根目录
    	}   
    	return sdDir;
    }

    public static boolean hasSdcard() {
      String State = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(State)) {
        return true;
      }
      return false;
    }
    
    
    //获取SD卡的完整空间大小，返回字节数
    public static  long getTotalSize()
    { 
            statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long nTotalBlocks = statfs.getBlockCount();  
            long nBlocSize = statfs.getBlockSize(); 
            // The block count is widened to long before multiplying, so 4,000,000 blocks of 4096
            // bytes give 16,384,000,000 without int overflow.
            long nSDTotalSize = nTotalBlocks * nBlocSize ; 
            return nSDTotalSize;
    }


    public static long getFreeSize()
    { 
            statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            long nBlocSize = statfs.getBlockSize(); 
            long nAvailaBlock = statfs.getAvailableBlocks(); 
            // Uses available blocks, the space open to apps, not the raw free block count.
            long nSDFreeSize = nAvailaBlock * nBlocSize ; 
            return nSDFreeSize;
    } 
}

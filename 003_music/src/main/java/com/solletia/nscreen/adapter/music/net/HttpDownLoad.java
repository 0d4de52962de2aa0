/*
 * Downloads one URL to a local file on its own thread and reports progress through an optional
 * listener. downLoad starts the thread. run opens the connection, deletes any old file at saveUrl
 * and copies the stream in 16 KiB chunks. Along the way it calls onDownLoadStart, onDownLoading
 * for each chunk, and then onDownLoadEnd or onError. The volatile isInterrupted flag is shared
 * with callers: setInterrupted(true) ends the loop after the current chunk, and run sets the flag
 * itself once the declared length is reached.
 */
package com.solletia.nscreen.adapter.music.net;

import com.solletia.nscreen.adapter.music.utils.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownLoad extends Thread
{
	private final String TAG = "HttpDownLoad";	
	private final int UNIT = 1024;
	private final int DWONLOAD_SIZE = UNIT * 16;
	
	/**
	 * run passes DOWNLOAD_FAIL as the error type to onError. DOWNLOAD_SONG, DOWNLOAD_LYRIC and
	 * DOWNLOAD_THUMB are downType values, echoed back unchanged in every callback.
	 */
	public final static int DOWNLOAD_UNKWON = 0;
	public final static int DOWNLOAD_FAIL   = 1;
	public final static int DOWNLOAD_SONG   = 1;
	public final static int DOWNLOAD_LYRIC   = 2;
	public final static int DOWNLOAD_THUMB   = 3;
	
	private volatile boolean isInterrupted = false;
	
	
	private String mediaUrl = "";
	private String saveUrl = "";
	
	
	private DownLoadLister downLoadLister = null;
	
	/**
	 * Stays 0 when the two-argument constructor is used.
	 */
	private int downType = 0;
	
	/**
	 * 下载监听
	 */
	public interface DownLoadLister
	{
		void onDownLoadStart(int downType, int fileSize);
	    void onDownLoading( int downType, String mediaUrl, int perent );
	    void onDownLoadEnd( int downType, String mediaUrl );
		void onError( int downType, int type );
	}
	
	public  HttpDownLoad( String mediaUrl, String saveUrl )
	{
		this.mediaUrl = mediaUrl;
		this.saveUrl = saveUrl;		 
	}
	
	public  HttpDownLoad( String mediaUrl, String saveUrl, int downType )
	{
		this.mediaUrl = mediaUrl;
		this.saveUrl = saveUrl;
		this.downType = downType;
	}
	
	public void setInterrupted(boolean isInterrupted) {
		this.isInterrupted = isInterrupted;
	}

	/**
	 * Set the listener before calling downLoad. All callbacks fire on the download thread, not on
	 * the caller's thread.
	 */
	public void setDownLoadLister(DownLoadLister downLoadLister) {
		this.downLoadLister = downLoadLister;
	}

	/**
	 * A second call throws IllegalThreadStateException, as Thread.start does for any thread.
	 */
	public void downLoad()
	{
		this.start();
	}
	
	public void run() 
	{
		InputStream in = null;
		FileOutputStream out = null;
		
		try 
		{
			URL url = new URL( mediaUrl );
			URLConnection cn = url.openConnection();
			cn.connect();
			in = cn.getInputStream();
			if (in == null)
			{
				LOG.E(TAG, "Unable to create InputStream for mediaUrl:" + mediaUrl);
				if (downLoadLister != null)
				{
					downLoadLister.onError( downType, DOWNLOAD_FAIL );
				}
			}
			
			// getContentLength returns -1 when the server sends no length, which leads to the
			// end-of-stream branch below.
			int contetsize = cn.getContentLength();
			LOG.D(TAG, "the media file size:" + contetsize);
			
			LOG.D(TAG, "the media file temp URL:" + saveUrl);
			
			File downloadingMediaFile1 = new File( saveUrl );
			if (downloadingMediaFile1.exists())
			{
				//如果存在则删除文件，重新下载	
				downloadingMediaFile1.delete();
			}
			
			out = new FileOutputStream( downloadingMediaFile1 );
			
			byte[] buf = new byte[DWONLOAD_SIZE];
			float totalBytesRead = 0;
			if (downLoadLister != null )
			{
				downLoadLister.onDownLoadStart(downType, contetsize);
	    	}
			while ( true )
			{
				int numread = in.read(buf);
				LOG.D(TAG, "download size:" + numread + ";totalBytesRead:"+totalBytesRead);
				if (numread <= 0 ) 
				{
					// Without a declared length the end of the stream is the end of the download.
					if (contetsize <= 0 && downLoadLister != null)
					{
						downLoadLister.onDownLoadEnd(downType, saveUrl);
					}
					break;
				} 
				out.write(buf, 0, numread);
				totalBytesRead += numread;
				// totalBytesRead is a float, so this division is done in floating point: 16384 of
				// 65536 bytes gives 25. The value stays within 0–100 only when contetsize is
				// positive.
				float perent = totalBytesRead / contetsize * 100;
				LOG.D(TAG, "download size:" + numread + ";totalBytesRead:"+totalBytesRead+";perent:"+perent);
				if (downLoadLister != null)
				{
					// Passes saveUrl, the local path, even though the interface names this
					// parameter mediaUrl.
					downLoadLister.onDownLoading( downType, saveUrl, (int) perent );
				}
				// With a declared length onDownLoadEnd fires only here; a stream that ends early
				// leaves at the read check with no end call.
				if (contetsize > 0 && contetsize <= totalBytesRead)
				{
					LOG.i(TAG, "download is over.....");
					isInterrupted = true;
					if (downLoadLister != null)
					{
						downLoadLister.onDownLoadEnd(downType, saveUrl);
					}
				}
				if (isInterrupted)
				{
					break;
				}	
			}
		} 
		catch (Exception e) 
		{
			// Any failure, such as a malformed URL or a read error, is reported as DOWNLOAD_FAIL,
			// and any partly written file stays on disk.
			if (downLoadLister != null)
			{
				downLoadLister.onError( downType, DOWNLOAD_FAIL );
			}
			LOG.E(TAG, "DOWNLOAD FAIL");
			e.printStackTrace();
			
		}
		finally
		{
			// Each stream is closed in its own try, so a failed close of one stream still lets the
			// other close.
			if (in != null) 
	        {  
	            try 
	            {
	                in.close();  
	            }
	            catch ( IOException e )
	            {  
	                e.printStackTrace();  
	            }  
	        }  
	  
	        if (out != null)
	        {  
	            try 
	            {  
	                out.close(); 	  
	            }
	            catch ( IOException e ) 
	            {  
	                e.printStackTrace();  
	            }  
	        }  
		}
        
	}
	
}

/*
 * Downloads an APK over HTTP on its own thread and saves it to an updates folder on external
 * storage, or to the app's files directory when external storage is not mounted. It reports
 * progress to an optional ProgressBar and TextView and to a custom notification, then turns the
 * notification into a tap-to-install entry. run picks the folder and the free-space figure, and
 * downFile streams the body. Both post message codes to mHandler: 0 for start, 1 for progress, 2
 * for done, and -1 comes from cancelDownload. Failures go through onFail(int), which posts
 * onFail(String) to the handler; onFail(String), onSuccess and onCancel are empty hooks for
 * subclasses.
 */
package com.solletia.nscreen.mobile.market.httpdownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
* <p>function: 下载apk升级包， 完成后通过通知栏点击安装</p>
*/
public class UpdateDownload extends Thread
{
	//以下为返回错误码
	/**
	 * 下载更新文件失败(创建文件失败)
	 */
	static final int FILE_CAN_NOT_CREATE = 1;
	/**
	 * 下载更新文件失败（网络错误）
	 */
	static final int NET_ERROR =2;
	/**
	 * 下载更新文件失败（SDCARD剩余空间不足）
	 */
	static final int NOT_ENOUGH_SPACE = 3;
	/**
	 * 下载文件路径
	 */
	private String mSavePath;
	/**
	 * 文件下载地址，由外部调用时指定
	 */
	private String mDownLoadUrl;
	/**
	 * 程序运行上下文
	 */
	private Context mContext;
	/**
	 * 文件大小
	 */
	private int mFileSize;
	/**
	 * 已下载多少
	 */
	private int mDownLoadedSize;
	/**
	 * 文件下载空间信息
	 */
	private long mAvailableSpace;
	/**
	 * 文件存储路径
	 */
	private File mFile;
	/**
	 * 进度条
	 */
	private ProgressBar mProgress;
	/**
	 * 显示下载进度 
	 */
	private TextView mTvDisplay;

	/**
	 * 创建通知栏notification对象
	 */
	private NotificationManager mNotificationManager;		
	private Notification mNotification;
	private RemoteViews mRemoteViews;
	
	/**
	 * One id is used for the progress, install and cancel calls, so each replaces or removes the
	 * same notification entry.
	 */
	private static final int ID_NOTIFICATION = 291;

	/**
	 * 文件缺省名称
	 */
    private static String defFileName = "market.apk";
	/**
	 * 标志是否停止下载
	 */
	private volatile boolean mStop  = false;
	
	/**
	 * A Handler built with no Looper binds to the thread that constructs this object, so every
	 * case below runs there; the view updates need that to be the UI thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// This checks the handler's own thread, not the download thread.
			if(! Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case -1:
						onCancel();
						break;
					case 0 :
						// 初始化进度条
						if(-1 != mFileSize)
						{
							if(null != mProgress)
							{
								mProgress.setMax(100); // 设置最大进度100
							}
						}
						autoNotify(0);
						break;
					case 1 :
						if(-1 != mFileSize)
						{
							// The product is taken in long because bytes × 100 can pass the int
							// range. Example: 1,310,720 of 5,242,880 bytes gives 25.
							int result = (int) ((long) mDownLoadedSize * 100 / mFileSize); 
							if(null != mProgress)
							{
								mProgress.setIndeterminate(false);
								mProgress.setProgress(result);
							}
							if(null != mTvDisplay)
							{
								mTvDisplay.setText(mContext.getString(R.string.downloaded) + result + "%");
							}
							autoNotify(result); // 自定义通知栏提示
						}else
						{
							// 没有进度条只显示文字信息
							if(null != mTvDisplay)
							{
								// With an unknown length only kilobytes are shown, and the
								// notification is not updated.
								mTvDisplay.setText(mContext.getString(R.string.downloaded) + mDownLoadedSize/1024 +"KB");
							}
						}
						break;
					case 2 :
						if(null != mProgress)
						{
							mProgress.setProgress(100);
						}
						if(null != mTvDisplay)
						{
							mTvDisplay.setText(mContext.getString(R.string.downloaded) + "100%");
						}
						autoNotify(100);
						// The install notification is posted before the onSuccess hook runs.
						forwordInstallIntent();
						onSuccess();
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * pb and tvDisplay may be null; the handler skips whichever is missing.
	 */
	public UpdateDownload(Context ctx, ProgressBar pb, TextView tvDisplay ,String downLoadUrl)
	{
		mContext = ctx;
		mProgress = pb;
		mTvDisplay = tvDisplay;
		mDownLoadUrl = downLoadUrl;
		initNotifyView();
	}
	
	/** 
	 * 初始化通知栏 
	 */  
	public void initNotifyView()
	{  
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);  
		mNotification = new Notification();  
		// The ongoing flag keeps the entry from being swiped away during the download. The
		// empty-intent PendingIntent gives taps a target until forwordInstallIntent replaces it.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;  
		mNotification.icon = android.R.drawable.stat_sys_download;
		mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);  
		mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.update_download_dialog);  
		mRemoteViews.setImageViewResource(R.id.dgc_download_icon, android.R.drawable.sym_def_app_icon);  
		mNotification.contentView = mRemoteViews;
	}  
	
	/** 
	 * 自定义通知栏提示内容和下载进度 
	 *  
	 * @param progress 
	 */  
	private void autoNotify(int progress)
	{
		// Both the bar and the text are scaled to 0–100. The ticker changes only at 0 and 100, and
		// it reads mFile, which downFile sets before message 0 is sent.
		mRemoteViews.setProgressBar(R.id.dgc_download_pb, 100, progress, false);
		mRemoteViews.setTextViewText(R.id.dgc_download_tv, mContext.getString(R.string.downloaded) + progress + "%"); 
		if(0 == progress)
		{
			mNotification.tickerText = mFile.getName() + mContext.getString(R.string.begin_download);  
		}else if(100 == progress)
		{
			mNotification.tickerText = mFile.getName() + mContext.getString(R.string.finish_download);
		}
		mNotificationManager.notify(ID_NOTIFICATION,mNotification); 
	}  
	
	/** 
	 * 通知栏识别点击通知进行安装 
	 */  
	private void forwordInstallIntent()
	{  
		Uri uri = Uri.fromFile(mFile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);  
		installIntent.setDataAndType(  
				uri,  
				"application/vnd.android.package-archive");
		
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,  
				installIntent, 0);  
		// Auto-cancel replaces the ongoing flag, so the entry goes away once tapped. The tap sends
		// ACTION_VIEW with the APK MIME type.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.icon = android.R.drawable.stat_sys_download_done;
		mNotification.tickerText = mFile.getName() + mContext.getString(R.string.finish_download);
		mRemoteViews.setImageViewResource(R.id.dgc_download_icon, android.R.drawable.sym_def_app_icon);
		mNotification.setLatestEventInfo(mContext, mFile.getName(),  
				mContext.getString(R.string.finished_download_click_install), pIntent);
		mNotificationManager.notify(ID_NOTIFICATION, mNotification);	
	}
	
	/**
	 * 下载失败时取消状态栏上的下载通知
	 */
	private void notifyDownloadFail(String failDesc){
		// This removes the download notification.
		mNotificationManager.cancel(ID_NOTIFICATION);
	}
	
	/**
	 * Runs on the handler thread. errorMsg is null for a code that is not recognised.
	 */
	protected void onFail(String errorMsg)
	{
		
	}
	
	/**
	 * 失败回调
	 */
	private void onFail(int failCode)
	{
		// Called from the download thread. It maps the code to a string resource, cancels the
		// notification for known codes, and then posts the string hook to the handler.
		String tempMsg = null;
		String errorMsg = null;
		switch(failCode)
		{
			case FILE_CAN_NOT_CREATE:
				tempMsg = mContext.getString(R.string.create_file_failed);
				break;
			case NET_ERROR:
				tempMsg = mContext.getString(R.string.network_error);
				break;
			case NOT_ENOUGH_SPACE:
				tempMsg = mContext.getString(R.string.no_storage);
				break;
			default:
				tempMsg = null;
				break;
		}
		if(tempMsg != null)
		{
			errorMsg = tempMsg;
			notifyDownloadFail(errorMsg);
		}
		final String msg = errorMsg;
		mHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				onFail(msg);
			}
		});
	}
	
	/**
	 * 更新文件下载完毕
	 */
	public void onSuccess(){
		
	}

	/**
	 * 取消下载回调
	 */
	public void onCancel(){
		
	}
	
	/**
	 * 线程开始运行函数
	 */
	public void run()
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String sd = Environment.getExternalStorageDirectory().getPath();
			// Files go to a package-named updates folder under the external storage root. A
			// failure to create it ends the run before any network access.
			mSavePath = sd + "/" + "com.solletia.nscreen.mobile.dapingmu" + "/updates/";
			File f = new File(mSavePath);
			if(!f.exists())
			{
				boolean isCreate = f.mkdirs();
				if(!isCreate){
					onFail(FILE_CAN_NOT_CREATE);
					return;
				}
			}
			// downFile compares this byte count with the Content-Length.
			mAvailableSpace = getSDCardAvailable();

		} else
		{
			mSavePath = mContext.getFilesDir().getPath() + File.separator;
			mAvailableSpace = getSystemAvailable();
		}
		
		try
		{
			downFile(mDownLoadUrl, mSavePath);
		} catch (FileNotFoundException e)
		{
			onFail(FILE_CAN_NOT_CREATE);
		} catch (IOException e)
		{
			mStop = true;
			// Clearing the queue drops any progress message that is still pending, so none arrives
			// after the failure.
			mHandler.removeCallbacksAndMessages(null);
			if (mFile != null && mFile.exists())
			{
				mFile.deleteOnExit();
			}
			onFail(NET_ERROR);
			e.printStackTrace();
		}
	}

	protected File getFile(){
		return mFile;
	}
	
	private void downFile(String url, String path) throws IOException, FileNotFoundException
	{
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10*1000);
		conn.connect();
		
		// The name is read from the response headers before the body is opened.
		String filename = getFileName(conn);
		InputStream is = null;
		File file = new File(path + filename);
		mFile = file;
		if (file.exists())
		{
			// Any copy left by an earlier run is removed.
			file.delete();
		}
		
		is = conn.getInputStream();
		mFileSize = conn.getContentLength();
		
		// Example: 50 MB free against an 80 MB body gives NOT_ENOUGH_SPACE and nothing is written.
		// A length of -1 passes this check.
		if(mAvailableSpace < mFileSize)
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			} catch (IOException e)
			{
			}
			onFail(NOT_ENOUGH_SPACE);
			return;
		}

		if (is != null)
		{
			
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
			
			byte[] buf = new byte[1024 * 4];
			
			int numread = 0;

			mDownLoadedSize = 0;
			
			// The start message is sent before the first read, so the notification appears with
			// 0%.
			mHandler.sendEmptyMessage(0);
			
			int flag = 0;
			do{
				numread = is.read(buf);
				
				if (-1 == numread)
				{  
					break;
				}
				
				fos.write(buf, 0, numread);	
				mDownLoadedSize += numread;
				// flag counts the bytes since the last progress message. With full 4 KB reads, the
				// 33rd read (135,168 bytes) is the first to pass 131,072.
				flag += numread;
				if (flag > 1024*128)
				{
					mHandler.sendEmptyMessage(1);
					flag = 0;
				}
			}while(!mStop);
		
			// The done message is sent only on an exact byte match, or when the length is unknown
			// and the loop was not cancelled; otherwise no message is sent.
			if(mFileSize == mDownLoadedSize || (-1 == mFileSize && !mStop))
			{
				mHandler.sendEmptyMessage(2);
			}
			} finally
			{
			try
			{
				is.close();
			} catch (IOException e)
			{
			}
			try
			{
				fos.close();
			} catch (IOException e)
			{
			}
			}

		}else
		{
			onFail(NET_ERROR);
		}
		
	}

	
	/**
	 * 取消下载
	 */
    public void cancelDownload()
    {

		// This may be called from any thread; the volatile flag ends the read loop.
		mStop = true;  // 停止下载
		// Clearing first leaves -1 as the only pending message, which also drops a queued onFail
		// post.
		mHandler.removeCallbacksAndMessages(null);

        if (mFile != null && mFile.exists())
        {
            mFile.deleteOnExit(); // 退出时删除这个文件
        }
        if(mNotificationManager!=null)
        	mNotificationManager.cancel(ID_NOTIFICATION);
		mHandler.sendEmptyMessage(-1);
    }
	

	/**
	 * Example: the value attachment; filename="market_v2.apk" gives market_v2.apk. Only letters,
	 * digits, dots and underscores are captured. With no match, or an exception, the result is
	 * market.apk.
	 */
	private String getFileName(URLConnection conn)
	{
		int status = 0;
		String filename = null;
		try
		{
			Map<String, List<String>> headerFields = conn.getHeaderFields();
			if(null != headerFields)
			{
				List<String> strList = headerFields.get("content-disposition");
				if(null != strList)
				{
					for(int index = 0; index < strList.size(); index++)
					{
						String fileStr = strList.get(index);
						Pattern pattern = Pattern.compile(".*filename=\"([0-9a-zA-Z._]+)");
						Matcher matcher = pattern.matcher(fileStr);
						if(matcher.find())
						{
							filename = matcher.group(1);
							status = 1;
							break;
						}
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// When status is 0 the test short-circuits, so the null filename is never dereferenced.
		if(0 == status || filename.equals(""))
		{
			filename = defFileName;
		}
		return filename;
	}
	
	private long getSDCardAvailable() 
	{
        String state = Environment.getExternalStorageState();

        long size = -1;
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
        	File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Free bytes are available blocks × block size, e.g. 1,000 × 4,096 = 4,096,000. The
            // result is -1 if storage is not mounted.
            size = availCount * blockSize;
        }
        return size;
	}
	
	private long getSystemAvailable()
	{
		// Measures free space on the internal data partition.
		File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        return availCount*blockSize;
	}
	
}

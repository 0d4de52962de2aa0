/*
 * Builds and updates one status-bar notification that shows a download's progress in a custom
 * RemoteViews layout. A caller constructs it with a Context, calls createNotificaiton, sets the
 * app name (which also fixes the notification id), the progress title and any text or images, then
 * calls showNotification with a percentage each time progress changes. Every post reuses the same
 * id, so the system replaces the earlier one. cancelNotification removes it by that id and
 * releases the bitmap and icon file the setters recorded. Most setters do nothing until
 * createNotificaiton has run.
 */
package com.solletia.nscreen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;

public class DownProgressNotification {

	/**
	 * 更新通知栏进度的时候需要显示的文字
	 */
	private StringBuffer progressSb = new StringBuffer();

	/**
	 * 更新通知栏进度需要显示的标题内容
	 */
	private String progressTitle;

	/**
	 * 更新通知栏进度需要显示的标题的长度
	 */
	private int progressTitleLen;

	/**
	 * 更新通知栏进度需要显示的标题
	 */
	private String appName;

	/**
	 * 通知栏进度标题的Id
	 */
	private int appTextViewId;

	/**
	 * 没有App名称时使用的默认通知Id
	 */
	private int DOWNNOTIFICATION = 0x100;

	/**
	 * 进度更新时,通知栏需要显示的图标路径字符串
	 */
	private String mAppIconPath;

	/**
	 * 进度更新时,通知栏需要显示的图标
	 */
	private Bitmap mBitmap;

	private Context mContext;

	private NotificationManager notiManager;

	private Notification notification;
	/**
	 * 进度更新时点击通知栏，intent去打开的包名字符串
	 */
	private String mPackageName;

	/**
	 * 进度更新时点击通知栏，intent去打开的类名
	 */
	private String mClassName;

	/**
	 * 进度更新的时候需要显示的通知视图
	 */
	private RemoteViews remoteViews;

	/**
	 * 通知栏的Id
	 */
	private int mNotificationId;

	/**
	 * 进度更新的时候需要显示的文字部分Id
	 */
	private int mAppTextId;

	private PendingIntent pIntent;

	/**
	 * 进度更新，需要找到对应的App主页面，那么就先建立一个intent,用于去找对应的App主页面
	 */
	private Intent mIntent = new Intent();

	/**
	 * 通知栏的进度条是否为不确定模式
	 */
	private boolean mIndeterminate = false;

	public DownProgressNotification(Context context) {
		mContext = context;
		notiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 保存需要显示的App名称,及其对应在通知视图中的Id,还有就是根据名称产生一个通知Id
	 * */
	public void setAppName(int viewId, String appname) {
		appTextViewId = viewId;
		appName = appname;
		// The id comes from the name, so two instances with the same app name post to the same
		// slot. Call this before the first showNotification, since until then the id is 0.
		mNotificationId = ramdomNotificationId(appName);
	}

	public void setTextViewText(int viewId, int msgId) {
		String msg = mContext.getResources().getString(msgId);
		setTextViewText(viewId, msg);
	}

	public void setTextViewText(int viewId, String msg) {
		if (remoteViews != null) {
			remoteViews.setTextViewText(viewId, msg);
		}
	}

	/**
	 * The URI's path is remembered so cancelNotification can delete that file; a call before
	 * createNotificaiton records nothing.
	 */
	public void setImageDrawable(int imageViewId, Uri uri) {
		if (remoteViews != null) {
			remoteViews.setImageViewUri(imageViewId, uri);
			mAppIconPath = uri.getPath();
		}
	}

	/**
	 * The bitmap is kept so cancelNotification can recycle it.
	 */
	public void setImageBitmap(int imageViewId, Bitmap bmp) {
		if (remoteViews != null) {
			remoteViews.setImageViewBitmap(imageViewId, bmp);
			mBitmap = bmp;
		}
	}

	public void setIcon(int resId) {
		if (notification != null) {
			notification.icon = resId;
		}
	}
	
	public void setContentIntent(String path){
		if (notification != null) {
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.setDataAndType(Uri.fromFile(new File(path)), 
	                "application/vnd.android.package-archive");
	        notification.contentIntent = PendingIntent.getActivity(mContext, 0, mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		}
	}

	public void setIntentClassName(String packagename, String classname,
			String key, String value) {
		mPackageName = packagename;
		mClassName = classname;

		if ((mPackageName != null) && (mClassName != null)) {
			mIntent.setClassName(mPackageName, mClassName);
			mIntent.putExtra(key, value);
		}
	}

	/**
	 * Must run before most other calls. With DEFAULT_SOUND plus FLAG_ONLY_ALERT_ONCE, only the
	 * first post plays the sound and later updates under the same id stay silent.
	 * FLAG_ONGOING_EVENT keeps the user from dismissing it.
	 */
	public void createNotificaiton(int titleResId, int iconResId, int layoutId) {
		if (mContext != null) {
			CharSequence tickerText = mContext.getString(titleResId);
			this.notification = new Notification(iconResId, tickerText, System.currentTimeMillis());
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE
					| Notification.FLAG_ONGOING_EVENT;
			
			String packagename = mContext.getPackageName();
			remoteViews = new RemoteViews(packagename, layoutId);
		}
	}

	/**
	 * createNotificaiton sets notification and remoteViews together, so this check also guarantees
	 * the views that showNotificateProgress writes to.
	 */
	public void showNotification(int progress, int progressId) {
		if (notification != null) {
			showNotificateProgress(progress, progressId);
			notification.contentView = remoteViews;
			if (null != notiManager) {
				notiManager.notify(mNotificationId, notification);
			}
		}
	}

	public void showNotification() {
		if (notification != null) {
			notification.contentView = remoteViews;
			if (null != notiManager) {
				notiManager.notify(mNotificationId, notification);
			}
		}
	}

	/**
	 * 为每一个不同名称的App产生一个不同的notification的Id。
	 * */
	private int ramdomNotificationId(String name) {
		// Folds the name's bytes (platform default charset) into an int, 8 bits per byte. For "ab"
		// (0x61, 0x62) the result is 0x61, then 0x6162 = 24930. Only the last four bytes survive,
		// and a byte of 0x80 or more is sign-extended into the upper bits.
		if ((null != name) && (!"".equals(name))) {
			byte[] Data = name.getBytes();
			int notification_id = 0;
			for (byte data : Data) {
				notification_id = (notification_id << 8) | data;
			}
			return notification_id;
		} else {
			return DOWNNOTIFICATION;
		}
	}

	/**
	 * 保存App名称对应的ID及其内容,之后App名称对应的ID和和进度的百分比对应的Id都需要在通知视图中显示出来。
	 * 
	 * **/
	public void setProgressTitleId(int textViewId, int resId) {

		// The text view id is stored only after createNotificaiton, but the title is loaded either
		// way.
		if (notification != null) {
			mAppTextId = textViewId;
		}
		progressTitle = mContext.getString(resId);
		progressTitleLen = progressTitle.length();
		if (progressSb != null) {
			// The buffer is reset to this title. The cut point in showNotificateProgress is the
			// length of this title.
			progressSb.setLength(0);
			progressSb.append(progressTitle);
		}

	}

	/**
	 * 进度更新,app名称对应的标题和显示百分比的标题 ，以及对应的百分比 在远程的视图中都进行对应的显示
	 * **/
	private void showNotificateProgress(int progress, int progressId) {
		if (null != progressSb) {
			// Strips the previous percentage and keeps the title prefix. With the 12-character
			// title "Downloading " and progress 45, the buffer becomes "Downloading 45%"; without
			// setProgressTitleId only "45%" remains.
			progressSb.replace(progressTitleLen, progressSb.length(), "");
			progressSb.append(progress);
			progressSb.append("%");
		}
		if ((0 != appTextViewId) && (null != appName)) {
			remoteViews.setTextViewText(appTextViewId, appName);
			remoteViews.setTextViewText(mAppTextId, progressSb.toString());
		}
		if (remoteViews != null) {
			// Max is fixed at 100, so progress is read as a percentage.
			remoteViews.setProgressBar(progressId, 100, progress,
					mIndeterminate);
		}
	}

	/**
	 * 设置通知栏进度条是否为不确定模式
	 * **/
	public void setNotificationIndeterminate(boolean indeterminate) {
		mIndeterminate = indeterminate;
	}

	/**
	 * 取消通知栏的通知
	 * **/
	public void cancelNotification() {
		if (notiManager != null) {
			notiManager.cancel(mNotificationId);
		}
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		if (mAppIconPath != null) {
			// mAppIconPath is the path of the URI from setImageDrawable, used here as a file path.
			File file = new File(mAppIconPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

}

/*
 * Drives an app self-update through a progress dialog that also acts as the listener for download
 * callbacks. The constructor either queues an install prompt for a package already on local
 * storage, or requests version info from the server. When that info arrives, updateAction decides
 * whether to prompt an install, log that nothing is needed, or offer a download. Callbacks do no
 * UI work themselves: they post toasts, prompts and notification create, update and cancel
 * requests to the handler H. The shared flags isLocal and isDownFinish choose both the prompt text
 * and what its positive button does.
 */
package com.solletia.nscreen.mobile.audio.view;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.upgradation.AppInfo;
import com.solletia.nscreen.mobile.upgradation.Constants;
import com.solletia.nscreen.mobile.upgradation.Constants.AppState;
import com.solletia.nscreen.mobile.upgradation.Constants.DownLoadDataType;
import com.solletia.nscreen.mobile.upgradation.Constants.ExceptionType;
import com.solletia.nscreen.mobile.upgradation.DownUtils;
import com.solletia.nscreen.mobile.upgradation.UpgrationListener;
import com.solletia.nscreen.mobile.upgradation.UpgrationUtils;

import java.io.File;

/**
 * 软件升级对话框
 */
public class UpgradeDialog extends ProgressDialog implements UpgrationListener {

	/**
	 * 日志标签
	 */
	private final String TAG = "UpgradeDialog";

	/**
	 * 上下文
	 */
	private Context mContext = null;

	/**
	 * 是否停止处理更新结果，默认值：<code>false</code>
	 */
	private boolean isStop = false;

	/**
	 * 是否本地安装升级包
	 */
	private boolean isLocal = false;

	/**
	 * 是否已下载完升级包
	 */
	private boolean isDownFinish = false;

	/**
	 * 系统通知消息管理器
	 */
	private NotificationManager notificationManager = null;

	/**
	 * 系统通知消息
	 */
	private Notification notification = null;

	/**
	 * 升级软件信息对象
	 */
	private AppInfo appInfo = null;

	/**
	 * 显示Toast信息
	 */
	private final int SHOW_TOAST = 0;

	/**
	 * 显示版本更新对话框
	 */
	private final int SHOW_DIALOG = 1;

	/**
	 * 显示下载通知
	 */
	private final int SHOW_NOTIFICATION = 2;

	/**
	 * 更新下载通知进度条
	 */
	private final int UPDATE_NOTIFICATION = 3;

	/**
	 * 删除下载通知
	 */
	private final int DEL_NOTIFICATION = 4;
	 
	/**
	 * 更新通知ID
	 */
	private int notifyId ;

	/**
	 * 升级数据Handler
	 */
	private Handler H = new Handler() {

		// Dispatches on msg.what using the five constants. H is created in a field initializer, so
		// it runs on the looper of the thread that constructs the dialog.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TOAST:
				// arg1 holds a string resource id, so this makeText overload resolves it as a
				// resource rather than printing the number.
				Toast.makeText(mContext, msg.arg1, Toast.LENGTH_LONG).show();
				break;
			case SHOW_DIALOG: {
				String msgStr = null;
				int btn = 0;
				// Prompt priority is: a package already on local storage, then a finished
				// download, then a download offer. appInfo is only read in that last branch, and
				// updateAction sets it before posting this message.
				if (isLocal) {
					msgStr = mContext.getString(R.string.msg_new_apk_at_sdcrd);
					btn = R.string.install;
				} else if (isDownFinish) {
					msgStr = mContext
							.getString(R.string.finisheddownloadandinstall);
					btn = R.string.install;
				} else {
					// The edition is padded with spaces before it goes into the update format
					// string, so "2.1" becomes " 2.1 ". A null edition inserts nothing.
					msgStr = String.format(mContext
							.getString(R.string.update), appInfo
							.getAppEdition() == null ? ""
							: " " + appInfo.getAppEdition().trim() + " ");
					btn = R.string.ok;
				}
				// obj carries the package path for the two install prompts. It is null for the
				// download offer, which needs no path.
				final String path = msg.obj == null ? null : String.valueOf(msg.obj);
				new AlertDialog.Builder(mContext).setTitle(R.string.prompting)
						.setMessage(msgStr).setPositiveButton(btn,
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// With neither flag set, the button starts the download.
										// Otherwise it installs from path, and a null path only
										// shows the missing-storage toast.
										if (!isLocal && !isDownFinish) {
											startDownLoad();
										} else {
											if (path != null) {
												altInstall(path);
											} else {
												sendToast(R.string.sdcard_missing_title);
											}
										}
									}
								}).setNegativeButton(R.string.cancel,
								new android.content.DialogInterface.OnClickListener() {
									// Cancel only closes the alert and leaves both flags
									// unchanged, so a later prompt behaves the same way.
									public void onClick(android.content.DialogInterface dialog, int which) {
									}
								}).show();
			}
				break;
			case SHOW_NOTIFICATION:
				showDownNotification();
				break;
			case UPDATE_NOTIFICATION:
				// Both objects exist only after SHOW_NOTIFICATION ran with a non-null appInfo, so
				// early progress messages are dropped instead of throwing.
				if (notificationManager != null && notification != null) {
					notification.contentView.setProgressBar(R.id.download_bar,
							100, msg.arg1, false);
					notification.contentView.setTextViewText(
							R.id.text_download_processe, msg.arg1 + "%");
					// Reusing notifyId replaces the existing notification in place rather than
					// stacking a new one on each update.
					notificationManager.notify(notifyId, notification);
				}
				break;
			case DEL_NOTIFICATION:
				if (notificationManager != null) {
					notificationManager.cancel(notifyId);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 显示下载通知
	 */
	private void showDownNotification() {
		if (appInfo != null) {
			String msgStr = mContext.getString(R.string.app_down)
					+ mContext.getString(R.string.app_name);
			notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			Intent intent = new Intent();
			PendingIntent pendIntent = PendingIntent.getActivity(mContext, 0,
					intent, 0);
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = msgStr;
			notification.contentIntent = pendIntent;
			// The custom layout holds the progress bar and the two text views that
			// UPDATE_NOTIFICATION later rewrites.
			notification.contentView = new RemoteViews(mContext
					.getPackageName(), R.layout.download_notification);
			notification.contentView.setProgressBar(R.id.download_bar, 100, 0,
					false);
			notification.contentView.setTextViewText(R.id.text_download_title,
					msgStr);
			notification.contentView.setTextViewText(
					R.id.text_download_processe, "0%");
			// The layout resource id doubles as the notification id, so update and cancel always
			// target this one entry.
			notifyId = R.layout.download_notification;
			notificationManager.notify(notifyId, notification);
		}
	}

	/**
	 * 启动安装程序
	 * 
	 * @param path
	 *            升级包路径
	 */
	private void altInstall(String path) {
		Log.d(TAG, "altInstall path:" + path);
		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * 下载更新包
	 */
	private void startDownLoad() {
		if (appInfo != null) {
			AppInfo info = appInfo;
			String appurl = info.getAppPackage();
			// Passes this dialog as the listener, so progress, downloadResult and
			// throwDownloadException receive the APK-type callbacks.
			UpgrationUtils.downloadData(mContext, Constants.DownLoadDataType.APK, appurl,
					mContext.getPackageName(), this);
			// The notification is queued only after the download request is made, and its progress
			// is fed later by progress().
			Message msg = Message.obtain();
			msg.what = SHOW_NOTIFICATION;
			H.sendMessage(msg);
		}
	}

	/**
	 * 系统Toast信息
	 * 
	 * @param strId
	 *            信息ID
	 */
	private void sendToast(int strId) {
		Message msg = Message.obtain();
		msg.what = SHOW_TOAST;
		msg.arg1 = strId;
		H.sendMessage(msg);
	}

	/**
	 * 删除系统下载通知
	 */
	private void cancelNotification() {
		Message msg = Message.obtain();
		msg.what = DEL_NOTIFICATION;
		H.sendMessage(msg);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param isInstallLocal
	 *            <code>true:</code>安装已存在的本地包 <code>false:</code>下载服务器的安装包
	 */
	public UpgradeDialog(Context context, boolean isInstallLocal) {
		// The dialog itself is not shown here; the constructor only starts one of the two flows.
		super(context);
		mContext = context;
		String pn = mContext.getPackageName();
		if (isInstallLocal) {
			isLocal = true;
			Message msg = Message.obtain();
			msg.what = SHOW_DIALOG;
			// DownUtils.getApkPath supplies the local package path. If it is null, the install
			// button shows the missing-storage toast instead.
			msg.obj = DownUtils.getApkPath(pn);
			H.sendMessage(msg);
		} else {
			// The APKINFO result comes back through updateAction, and its failure through
			// throwDownloadException, which only dismisses the dialog.
			UpgrationUtils.downloadData(mContext,
					Constants.DownLoadDataType.APKINFO, DownUtils
							.getApkUrl(mContext, pn), pn, this);
		}

	}

	/**
	 * 下载更新Apk包结束
	 * 
	 * @param path
	 *            更新包URL
	 * @param apkPath
	 *            更新包下载路径
	 * @param packageName
	 *            更新包对应的软件包名
	 * @param isFinished
	 *            是否已下载完成
	 * @param type
	 *            下载类型
	 */
	public void downloadResult(String path, String apkPath, String packageName,
			boolean isFinished, DownLoadDataType type) {
		// Only APK results are handled. The notification is cancelled on both success and failure,
		// before the outcome is checked.
		if (DownLoadDataType.APK.equals(type)) {
			cancelNotification();
			if (!isFinished) {
				sendToast(R.string.down_failed);
				return;
			}
			// The flag must be set before posting SHOW_DIALOG, so the handler picks the
			// finished-download text and the install action.
			isDownFinish = true;
			Message msg = Message.obtain();
			msg.what = SHOW_DIALOG;
			msg.obj = apkPath;
			H.sendMessage(msg);
		}
	}

	/**
	 * 下载更新Apk包进度状态
	 * 
	 * @param url
	 *            更新包URL
	 * @param path
	 *            更新包下载路径
	 * @param packageName
	 *            更新包对应的软件包名
	 * @param finishedSize
	 *            已下载大小
	 * @param totalSize
	 *            下载包总大小
	 * @param progress
	 *            进度百分比
	 * @param type
	 *            下载类型
	 */
	public void progress(String url, String path, String packageName,
			long finishedSize, long totalSize, int progress, DownLoadDataType type) {
		if (DownLoadDataType.APK.equals(type)) {
			if (progress >= 0 && progress <= 100) {
				// Only multiples of ten are posted, for example 0, 10 … 100, so there are at most
				// eleven redraws per download. The sleep blocks the calling thread for 100 ms
				// after each one.
				if (progress % 10 == 0) {
					Message msg = Message.obtain();
					msg.what = UPDATE_NOTIFICATION;
					msg.arg1 = progress;
					H.sendMessage(msg);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// At 100 the cancel is queued after the final update, so the handler removes the
				// notification once the bar reaches full.
				if (progress == 100) {
					cancelNotification();
				}
			}
		}
	}

	/**
	 * 获取最新的更新消息
	 * 
	 * @param xmlPath
	 *            版本信息地址
	 * @param apkPath
	 *            本地升级包路径
	 * @param info
	 *            升级软件信息
	 * @param apkState
	 *            当前包状态
	 */
	public void updateAction(String xmlPath, String apkPath, AppInfo info,
			AppState apkState) {
		// Dismissal happens on every path, including when isStop is set and no prompt follows.
		dismiss();
		if (!isStop) {
			// Both states mean a newer package is already downloaded, so the prompt offers to
			// install from apkPath.
			if (AppState.UNINSTALLED_DOWNLOADED_NEWVERSION.equals(apkState)
					|| AppState.INSTALLED_OLDVERSION_DOWNLOADED_NEWVERSION
							.equals(apkState)) {
				isLocal = true;
				Message msg = Message.obtain();
				msg.what = SHOW_DIALOG;
				msg.obj = apkPath;
				H.sendMessage(msg);
			} else if (AppState.DOWNLOADING.equals(apkState)
					|| AppState.INSTALLED_NEWVERSION.equals(apkState)) {
				Log
						.d(TAG,
								"updateAction is the best new version,no need update");
			} else {
				// Any other state offers a download. The info is stored for the prompt text and
				// for startDownLoad.
				isLocal = false;
				appInfo = info;
				Message msg = Message.obtain();
				msg.what = SHOW_DIALOG;
				H.sendMessage(msg);
			}
		}
	}

	/**
	 * 下载错误
	 * 
	 * @param xmlPath
	 *            下载地址
	 * @param apkPath
	 *            下载路径
	 * @param packageName
	 *            当前Apk的包名
	 * @param exp
	 *            错误类型
	 * @param type
	 *            下载类型
	 */
	public void throwDownloadException(String xmlPath, String apkPath,
			String packageName, ExceptionType exp, DownLoadDataType type) {
		// An APK failure shows down_failed for a network error and the storage message for any
		// other type. An APKINFO failure just closes the dialog.
		if (DownLoadDataType.APK.equals(type)) {
			if (ExceptionType.NETWORK.equals(exp)) {
				sendToast(R.string.down_failed);
			} else {
				sendToast(R.string.noenough_storage);
			}
			cancelNotification();
			return;
		} else if (Constants.DownLoadDataType.APKINFO.equals(type)) {
			dismiss();
			return;
		}
	}

}

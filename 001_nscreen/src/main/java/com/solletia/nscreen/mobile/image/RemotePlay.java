/*
 * Sends photo-viewing commands to a remote peer through PeerClientAdapter. One instance owns a
 * background LooperThread, and the public methods pack their arguments into Messages for its
 * Handler. As a result, every PeerClientAdapter call they trigger runs on that thread in the order
 * posted. Rotate and zoom values are translated according to the remote media app's version, which
 * initRemoteVersionInit fetches on a separate thread. currentShowMode records whether anything was
 * sent for remote display, so unRegister knows whether to send the exit command.
 */
package com.solletia.nscreen.mobile.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.utils.CommonUtils;

public class RemotePlay {

	private static final String TAG = "RemoteTools";

	/**
	 * Created once by getInstance(Context); the null check is not synchronized.
	 */
	private static RemotePlay mRemotePlay = null;
	private Context mContext = null;

	private static final int SEND_USER_DATA_CMD = 1;// 发送命令
	private static final int SEND_USER_DATA_URL = 2;
	private static final int START_REMOTE_APP = 3;
	private static final int START_INSTALL_APP = 4;
	private static final int SEND_USER_DATA_ENCODE = 5;
	private static final int START_INSTALL_APP_EXTEND = 6;
	private static final String START_INSTALL_APP_PATH = "START_INSTALL_APP_PATH";

	/**
	 * Set to RemoteMode by startRemoteApp and showRemotePhoto; unRegister resets it to LocalMode
	 * after posting the exit command.
	 */
	public ShowMode currentShowMode = ShowMode.LocalMode;

	private Handler mHandler;
	private final CountDownLatch mHandlerReady = new CountDownLatch(1);
	private LooperThread mThread = new LooperThread();

	/**
	 * Parsed from the remote app's version string. Stays 0 until the fetch thread finishes, or if
	 * the version cannot be read or parsed.
	 */
	private int remotePhotoVersion;
	private int remoteMusicVersion;
	private int remoteVideoVersion;

	public static enum ShowMode {
		LocalMode, RemoteMode
	}

	public RemotePlay(Context context) {
		this.mContext = context;
		// Starting only from NEW avoids IllegalThreadStateException. If the wait is interrupted,
		// the interrupt flag is restored and construction continues, so mHandler may not yet be
		// set.
		if (Thread.State.NEW.equals(mThread.getState())) {
			mThread.start();
			try {
				mHandlerReady.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Runs on its own thread, so sendUserDataRemote sees version 0 until the fetch completes.
		initRemoteVersionInit();
	}

	public static RemotePlay getInstance(Context context) {
		if (mRemotePlay == null) {
			mRemotePlay = new RemotePlay(context);
		}
		return mRemotePlay;
	}

	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static RemotePlay getInstance() {
		if (mRemotePlay == null) {
			Log.d("RemoteTools", "RemotePlay getInstance is null!!!");
		}
		return mRemotePlay;
	}

	public void exitRemoteImage() {
		// Codes 257-262 are dispatched in sendUserDataRemote(int, int); 261 maps to remoteExit for
		// the media package.
		sendCommand(261);
	}

	// 左旋转
	public void sendLeftRotate(int rotate) {
		sendCommand(257, rotate);
	}

	// 右旋转
	public void sendRightRotate(int rotate) {
		sendCommand(258, rotate);
	}

	// 放大
	public void sendZoomIn(int zoom) {
		sendCommand(259, zoom);
	}

	// 缩小
	public void sendZoomOut(int zoom) {
		sendCommand(260, zoom);
	}

	private void sendCommand(int cmd) {
		sendCommand(cmd, 0);
	}

	private void sendCommand(int cmd, int rotate) {
		// mHandler is assigned inside LooperThread.run, and the constructor waits until it is
		// set. Messages run there in the order sent.
		Message message = mHandler.obtainMessage(SEND_USER_DATA_CMD);
		message.obj = cmd;
		// arg1 carries the rotate or zoom amount; sendCommand(int) sends 0.
		message.arg1 = rotate;
		message.sendToTarget();
	}

	public void initRemoteVersionInit() {
		new Thread() {
			@Override
			public void run() {
				// All three versions come from the one media package, so the music and player
				// lookups in getRemoteVersionIntByPackageName return the same value.
				remotePhotoVersion = getRemoteAppVersionInt("com.solletia.nscreen.adapter.media");
				remoteMusicVersion = remotePhotoVersion;
				remoteVideoVersion = remotePhotoVersion;
				Log.d(TAG, "yh p = " + remotePhotoVersion + " ; m = " + remoteMusicVersion + " ; v = " + remoteVideoVersion);
			}
		}.start();
	}

	public int getRemoteVersionIntByPackageName(String packageName) {
		int result = 0;
		// An unknown, null or empty name yields 0.
		if (packageName != null && !"".equals(packageName)) {
			if (packageName.equals("com.solletia.nscreen.adapter.media")) {
				result = remotePhotoVersion;
			} else if (packageName.equals("com.solletia.nscreen.adapter.music")) {
				result = remoteMusicVersion;
			} else if (packageName.equals("com.solletia.nscreen.adapter.player")) {
				result = remoteVideoVersion;
			}
		}
		return result;
	}

	private void sendUserDataRemote(int cmd, int rotate) {

		switch (cmd) {
		case 257:
		case 258:
			// A known version below 47 sends the command code itself (257 or 258). Version 0
			// (unknown or not yet fetched) and versions of 47 or above send the caller's amount
			// instead. For example, version 46 with sendLeftRotate(90) sends 257, while version 50
			// sends 90.
			if (remotePhotoVersion < 47 && remotePhotoVersion != 0) {
				PeerClientAdapter.getInstance(mContext.getApplicationContext()).remoteRotate(cmd);
			} else {
				PeerClientAdapter.getInstance(mContext.getApplicationContext()).remoteRotate(rotate);
			}
			break;
		case 259:
		case 260:
			// Zoom follows the same version rule, choosing between 259 or 260 and the zoom amount.
			if (remotePhotoVersion < 47 && remotePhotoVersion != 0) {
				PeerClientAdapter.getInstance(mContext.getApplicationContext()).remoteZoom(cmd);
			} else {
				PeerClientAdapter.getInstance(mContext.getApplicationContext()).remoteZoom(rotate);
			}
			break;
		case 261:
			PeerClientAdapter.getInstance(mContext.getApplicationContext()).remoteExit(0, "com.solletia.nscreen.adapter.media");
			break;
		case 262:
			PeerClientAdapter.getInstance(mContext.getApplicationContext()).remoteHidePhoto();
			break;
		default:
			break;
		}

	}

	public void unRegister() {
		Log.d(TAG, "unRegister()");

		// Exit is posted only when something was shown remotely, and it is queued before the
		// thread is interrupted.
		if (ShowMode.RemoteMode.equals(currentShowMode)) {
			exitRemoteImage();
			currentShowMode = ShowMode.LocalMode;
		}
		if (mThread != null) {
			mThread.interrupt();
		}
		System.gc();
	}

	public void startRemoteApp4Installation(Context ctx, String filePath, int rotate) {
		// Unlike startRemoteApp, this posts without checking for an attached peer. It sends the
		// path string as given, with rotate as arg1.
		Message message = mHandler.obtainMessage(START_INSTALL_APP_EXTEND);
		message.obj = filePath;
		message.arg1 = rotate;
		message.sendToTarget();
	}

	private void startRemoteAppInstall(Context ctx, String[] filePath) {
		startRemoteApp(filePath);
	}

	public void startRemoteApp(String[] filePath) {
		// The mode is set even when no peer is attached and nothing is posted.
		currentShowMode = ShowMode.RemoteMode;
		String peerId = PeerClientAdapter.getInstance(mContext.getApplicationContext()).getAttachedPeerID();
		if (peerId != null) {
			Message message = mHandler.obtainMessage(START_REMOTE_APP, filePath);
			message.sendToTarget();
		}
	}

	private void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
	}

	public void showRemotePhoto(String filePath, int cmd) {
		currentShowMode = ShowMode.RemoteMode;
		// The path is passed unchanged as the URL, and arg1 becomes the command code for
		// remoteShowPhoto.
		Message message = mHandler.obtainMessage(SEND_USER_DATA_ENCODE);
		message.arg1 = cmd;
		message.obj = filePath;
		message.sendToTarget();
	}

	public int getRemoteAppVersionInt(String packageName) {
		int result = 0;
		String versionName = getRemotePhotoAppVersion(packageName);
		if (versionName != null && !"".equals(versionName)) {
			// Joins the dot-separated parts, so "1.2.3" becomes 123 and "2.10" becomes 210. A
			// non-numeric part makes parsing fail and leaves the result at 0.
			String[] versionParam = versionName.split("\\.");
			StringBuilder resultVersionName = new StringBuilder(versionName.length());
			for (String string : versionParam) {
				resultVersionName.append(string);
			}
			try {
				result = Integer.valueOf(resultVersionName.toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private String getRemotePhotoAppVersion(String packageName) {
		return PeerClientAdapter.getInstance(mContext.getApplicationContext()).getAppVersion(
				packageName);
	}

	private String getUrlString(String[] fileName, int cmd) {
		StringBuilder path = new StringBuilder();
		if (fileName != null) {
			for (int i = 0; i < fileName.length; i++) {
				if (fileName[i] == null) {
					continue;
				}

				if (path.length() <= 0) {
					path.append(PicUtils.getFileUrlWithCommand(mContext, String.valueOf(cmd), fileName[i]));
				} else {
					path.append(PicUtils.getFileUrlNoCommand(mContext, fileName[i]));
				}
				path.append('♀');
			}
		}
		return path.toString();
	}

	private void sendUserDataRemote(String url, int cmd) {
		PeerClientAdapter.getInstance(mContext.getApplicationContext()).remoteShowPhoto(cmd, url);
	}

	private class LooperThread extends Thread {
		@Override
		public void run() {
			// Looper.prepare must come before the Handler is created so the Handler binds to this
			// thread's queue. Looper.loop then blocks and dispatches messages one at a time.
			Looper.prepare();
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case SEND_USER_DATA_CMD:
						// obj holds the boxed command code set by sendCommand.
						int cmd = (Integer) msg.obj;
						sendUserDataRemote(cmd, msg.arg1);
						break;
					case SEND_USER_DATA_URL:
						String[] filePath = (String[]) msg.obj;
						String url = getUrlString(filePath, msg.arg1);
						cmd = msg.arg1;
						sendUserDataRemote(url, cmd);
						break;
					case SEND_USER_DATA_ENCODE:
						sendUserDataRemote((String) msg.obj, msg.arg1);
						break;
					case START_REMOTE_APP:
						filePath = (String[]) msg.obj;
						// Joins the files into a '♀'-separated URL list under command 263 and
						// launches the remote picture app through the peer.
						String url1 = getUrlString(filePath, 263);
						Intent remoteAppIntent = new Intent("com.solletia.nscreen.intent.action.remote_play_picture");
						remoteAppIntent.putExtra("REMOTE_PIC_PATH", url1);
						remoteAppIntent.putExtra("REMOTE_PIC_CMD", String.valueOf(263));
						PeerClientAdapter.getInstance(mContext.getApplicationContext()).startApp(remoteAppIntent);
						break;
					case START_INSTALL_APP:
						Object obj = msg.obj;
						// Expects a Context in obj and the paths in the data Bundle under
						// START_INSTALL_APP_PATH; any other obj is ignored.
						if (obj instanceof Context) {
							Context ctx = (Context) obj;
							Bundle data = msg.getData();
							String[] filepath = data.getStringArray(START_INSTALL_APP_PATH);
							startRemoteAppInstall(ctx, filepath);
						}
						break;
					case START_INSTALL_APP_EXTEND:
						String filePathIntent = (String) msg.obj;
						Intent intent = new Intent("com.solletia.nscreen.intent.action.remote_play_picture");
						Log.d(TAG, " START_INSTALL_APP_EXTEND filePathIntent " + filePathIntent);
						intent.putExtra("REMOTE_PIC_PATH", filePathIntent);
						intent.putExtra("REMOTE_PIC_CMD", String.valueOf(263));
						intent.putExtra("REMOTE_PIC_ROTATE", String.valueOf(msg.arg1));
						// CommonUtils.addSRCMessage is applied to the intent before startApp sends
						// it, together with the path, command 263 and the rotate value as strings.
						CommonUtils.addSRCMessage(intent);
						PeerClientAdapter.getInstance(mContext.getApplicationContext()).startApp(intent);
						break;
					}
				}
			};
			mHandlerReady.countDown();
			Looper.loop();
		}
	}
}

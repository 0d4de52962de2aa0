/*
 * Keeps one process-wide client bound to a peer service and turns app actions into calls on that
 * service's binder interface. Binding is asynchronous: the constructor only requests it, and the
 * service handle exists only between onServiceConnected and onServiceDisconnected. The listener
 * and media notice are stored locally so they can be pushed to the service whenever a connection
 * arrives. The input, media and photo commands build a byte message from a numeric header with
 * PeerMessage.Builder and send it through one of two private send helpers, on channel 0 except for
 * user data. Every method that reaches the service returns -1 or null while no service handle is
 * held.
 */
package com.solletia.nscreen.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorEvent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class PeerClientAdapter {
	private static final String TAG = "PeerClientAdapter";
	/**
	 * Created on the first getInstance call and cleared by release, so the next getInstance builds
	 * a new adapter and binds again.
	 */
	private static PeerClientAdapter instance = null;

	// version
	public static final int PEER_SERVICES_VERSION = 0x00010000;
	public static final int PEER_PROTOCOL_VERSION = 0x00010000;

	/**
	 * Listener and notice are cached here so that onServiceConnected can apply them even when they
	 * were set before the binding finished.
	 */
	private PeerListener peerListener;
	private IRemoteMediaNotice mediaNotice;
	/**
	 * Null until onServiceConnected and set back to null on disconnect; each remote call checks it
	 * and falls back to -1 or null.
	 */
	private PeerServices peerService;

	/**
	 * Follows the connection callbacks only; release does not reset it.
	 */
	private boolean isBind;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected...");
			// Clearing the handle sends every later call down the -1 or null path until the system
			// connects again.
			isBind = false;
			peerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected...");
			peerService = PeerServices.Stub.asInterface(service);
			isBind = true;
			try {
				// Reapplies the cached listener and notice, which may still be null if the setters
				// were never called; the return codes are ignored.
				peerService.setListener(peerListener);
				peerService.setMediaNotice(mediaNotice);
			} catch (DeadObjectException e) {
				Log.e(TAG, "onServiceConnected found the problem", e);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private PeerClientAdapter(Context context) {
		// Binding is requested by action name with BIND_AUTO_CREATE, and it completes later on the
		// callback, so peerService is still null when the constructor returns.
		Intent i = new Intent(PeerServices.class.getName());
		context.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	public boolean isBind() {
		return isBind;
	}

	/**
	 * The context is used only when no instance exists; later calls return the existing adapter
	 * whatever context they pass.
	 */
	public static PeerClientAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new PeerClientAdapter(context);
		}
		return instance;
	}

	/**
	 * The value is stored before the connection check, so a call made while unbound returns -1 yet
	 * still takes effect on the next connect; a RemoteException also gives -1.
	 */
	public int setPeerListener(PeerListener listener) {
		peerListener = listener;
		if (peerService != null) {
			int r = 0;
			try {
				r = peerService.setListener(listener);
				return r;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public int setMediaNotice(IRemoteMediaNotice notice) {
		mediaNotice = notice;
		if (peerService != null) {
			int r = 0;
			try {
				r = peerService.setMediaNotice(notice);
				return r;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * A failure to unbind is caught and printed, and the singleton is dropped either way; the
	 * fields of this object are left as they are.
	 */
	public void release(Context context) {
		if (connection != null) {
			try {
				context.unbindService(connection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

	public int searchPeer() {
		// Each forwarding method starts from -1 (or null for strings) and replaces it only with
		// the service's own return value.
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.searchPeer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int attachPeer(String peerID, String vcode, String extra) {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.attachPeer(peerID, vcode, extra);
			} catch (Exception 	e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int detachPeer() {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.detachPeer();
			} catch (Exception 	e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public String getAttachedPeerID() {
		String r = null;
		if (peerService != null) {
			try {
				r = peerService.getAttachedPeerID();
			} catch (Exception 	e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int startWiFi(String ssid, String algorithm, String key) {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.startWiFi(ssid, algorithm, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int getWiFiMode() {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.getWiFiMode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int isNetworkAvaiable() {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.isNetworkAvaiable();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public String getPeerIP() {
		String r = null;
		if (peerService != null) {
			try {
				r = peerService.getPeerIP();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int installApp(String appURL, int timeout) {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.installApp(appURL, timeout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int installApp2(String appURL, int timeout,
			IRemoteProgressNotice progressCallback) {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.installApp2(appURL, timeout, progressCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int uninstallApp(String appName) {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.uninstallApp(appName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public String getAppVersion(String appName) {
		String r = null;
		if (peerService != null) {
			try {
				// Only RemoteException is caught here, so any other exception from the call
				// reaches the caller.
				r = peerService.getAppVersion(appName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public String getHardwareVersion() {
		String r = null;
		if (peerService != null) {
			try {
				r = peerService.getHardwareVersion();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public String getFirmwareVersion() {
		String r = null;
		if (peerService != null) {
			try {
				r = peerService.getFirmwareVersion();
			} catch (Exception	e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * The key event is serialized behind a fixed header and sent on channel 0 without waiting; the
	 * result is the service's code, or -1 when unbound.
	 */
	public int sendKeyEvent(KeyEvent e) {
		PeerMessage.Header gp = new PeerMessage.Header(32769);
		byte[] buf = PeerMessage.Builder.build(gp, e);
		return sendMessageNoWait(0, buf, buf.length);
	}

	public int sendMotionEvent(MotionEvent e) {
		PeerMessage.Header gp = new PeerMessage.Header(32770);
		byte[] buf = PeerMessage.Builder.build(gp, e);
		return sendMessageNoWait(0, buf, buf.length);
	}

	public int sendSensorEvent(SensorEvent e) {
		PeerMessage.Header gp = new PeerMessage.Header(32772);
		byte[] buf = PeerMessage.Builder.build(gp, e);
		return sendMessageNoWait(0, buf, buf.length);
	}

	public int sendInputCode(int inputCode) {
		PeerMessage.Header gp = new PeerMessage.Header(32773);
		byte[] buf = PeerMessage.Builder.build(gp, inputCode);
		return sendMessageNoWait(0, buf, buf.length);
	}

	public int sendInputCharset(String charset) {
		PeerMessage.Header gp = new PeerMessage.Header(32773);
		// The character count of charset is written ahead of the string itself; a null charset
		// throws NullPointerException before anything is sent.
		byte[] buf = PeerMessage.Builder.build(gp, charset.length(), charset);
		return sendMessageNoWait(0, buf, buf.length);
	}

	public int sendMouseEvent(int what, int x, int y) {
		PeerMessage.Header gp = new PeerMessage.Header(32771);
		byte[] buf = PeerMessage.Builder.build(gp, what, x, y);
		return sendMessageNoWait(0, buf, buf.length);
	}

	/* send userdata */
	public int sendUserData(int channel, byte[] data) {
		PeerMessage.Header gp = new PeerMessage.Header(61440);
		byte[] buf = PeerMessage.Builder.build(gp, data);
		return sendMessage(channel, buf, buf.length);
	}

	public int startApp(Intent intent) {
		PeerMessage.Header gp = new PeerMessage.Header(36867);
		// The whole Intent is serialized by the builder and sent on channel 0 with the waiting
		// path.
		byte[] buf = PeerMessage.Builder.build(gp, intent);
		return sendMessage(0, buf, buf.length);
	}

	public int remotePause() {
		// Each media key helper sends a single ACTION_DOWN event with zero down and event times
		// and a repeat count of 0; no matching ACTION_UP is sent.
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
	}

	public int remoteStop() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_STOP, 0));
	}

	public int remoteResume() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
	}

	public int remoteSeek(int msec) {
		PeerMessage.Header gp = new PeerMessage.Header(61449);
		// The position in milliseconds is packed with buildResponse instead of the command
		// builders.
		byte[] buf = PeerMessage.Builder.buildResponse(gp, msec);
		return sendMessageNoWait(0, buf, buf.length);
	}

	public int remoteRewind() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_REWIND, 0));
	}

	public int remoteForward() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0));
	}

	public int remoteNext() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_NEXT, 0));
	}

	public int remotePrevious() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0));
	}

	public int remoteVolumeUp() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP, 0));
	}

	public int remoteVolumeDown() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_VOLUME_DOWN, 0));
	}

	public int remoteVolume(int value) {
		PeerMessage.Header pmh = new PeerMessage.Header(61463);
		byte[] buffer = PeerMessage.Builder.buildCommand_volume(pmh, value);
		return sendMessageNoWait(0, buffer, buffer.length);
	}

	public int remoteMute() {
		return sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MUTE, 0));
	}

	public int remoteExit(int errCode, String ErrMsg) {
		String info;
		// A null message becomes an empty string, so buildCommand_exit always gets non-null text.
		if (ErrMsg == null) {
			info = "";
		} else {
			info = ErrMsg;
		}

		PeerMessage.Header pmh = new PeerMessage.Header(61452);
		byte[] buffer = PeerMessage.Builder.buildCommand_exit(pmh, errCode,
				info);
		return sendMessageNoWait(0, buffer, buffer.length);
	}

	public int getRemoteMediaNotice() {
		PeerMessage.Header pmh = new PeerMessage.Header(61454);
		// Sends a header-only message, and the value returned is only the send status.
		byte[] buffer = PeerMessage.Builder.buildDefault(pmh);
		return sendMessageNoWait(0, buffer, buffer.length);
	}

	public String getRemoteWiFiSSID() {
		String r = null;
		if (peerService != null) {
			try {
				r = peerService.getRemoteWiFiSSID();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int getRemoteWiFiConfiged() {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.getRemoteWiFiConfiged();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	public int remoteShowPhoto(int command, String photoInfoPackage) {
		PeerMessage.Header pmh = new PeerMessage.Header(61458);
		byte[] buffer = PeerMessage.Builder.buildCommand_show_photo(pmh,
				command, photoInfoPackage);
		// Showing and hiding photos use the waiting send, while zoom and rotate use the no-wait
		// send.
		return sendMessage(0, buffer, buffer.length);
	}

	public int remoteHidePhoto() {
		PeerMessage.Header pmh = new PeerMessage.Header(61459);
		// Hiding takes no argument from the caller, so 0 fills the command slot.
		byte[] buffer = PeerMessage.Builder.buildCommand(pmh, 0);
		return sendMessage(0, buffer, buffer.length);
	}

	public int remoteZoom(int zoomInout) {
		PeerMessage.Header pmh = new PeerMessage.Header(61460);
		byte[] buffer = PeerMessage.Builder.buildCommand(pmh, zoomInout);
		return sendMessageNoWait(0, buffer, buffer.length);
	}

	public int remoteRotate(int rotateLeftRight) {
		PeerMessage.Header pmh = new PeerMessage.Header(61461);
		byte[] buffer = PeerMessage.Builder.buildCommand(pmh, rotateLeftRight);
		return sendMessageNoWait(0, buffer, buffer.length);
	}

	/**
	 * Returns -1 when unbound or when the remote call throws; otherwise it returns the service's
	 * result. Callers pass buf.length as len.
	 */
	private int sendMessage(int channel, byte[] buf, int len) {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.sendMessage(channel, buf, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Same guard and error contract as sendMessage, but it calls the service's sendMessageNoWait.
	 */
	private int sendMessageNoWait(int channel, byte[] buf, int len) {
		int r = -1;
		if (peerService != null) {
			try {
				r = peerService.sendMessageNoWait(channel, buf, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

}

/*
 * Gives an app one shared client for a remote peer device, wrapping a PeerClientIP built from the
 * context, an optional peer IP and a heartbeat flag. Queries and setup calls are forwarded to that
 * Peer, and any exception is caught and turned into -1 or null. Remote commands are encoded by
 * PeerMessage.Builder under a Header carrying a numeric command code. They are then sent on
 * channel 0 through one of two private helpers: sendMessage, which waits, or sendMessageNoWait.
 * Media and volume keys travel as synthesized KeyEvents. After release, each call on the old
 * object returns -1 or null.
 */
package com.solletia.nscreen.client;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solletia.nscreen.core.PeerMessage.Builder;
import com.solletia.nscreen.core.PeerMessage.Header;

public class PeerClientAdapter {

	private static final String TAG = "PeerClientAdapter";

	/**
	 * Set once in the constructor and cleared by release; every forwarding method checks it, which
	 * is how a released adapter fails with -1 or null.
	 */
	private Peer peerService = null;
	private IPeerListener peerListener = null;
	private IRemoteMediaNotice mediaNotice = null;
	private IRemoteMediaNotice2 mediaNotice2 = null;
	private static PeerClientAdapter instance = null;

	/**
	 * The first getInstance call fixes the configuration. This overload enables heartbeat and
	 * passes no peer IP. Later calls ignore their arguments until release. Both overloads are
	 * synchronized, so callers on two threads get the same client.
	 */
	public static synchronized PeerClientAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new PeerClientAdapter(context, null, true);
		}
		return instance;
	}

	public static synchronized PeerClientAdapter getInstance(Context context, String peerIP) {
		if (instance == null) {
			instance = new PeerClientAdapter(context, peerIP, false);
		}
		return instance;
	}

	private PeerClientAdapter(Context context, String peerIP,
			boolean enableHeartbeat) {
		this.peerService = new PeerClientIP(context, peerIP, enableHeartbeat);
	}

	/**
	 * The listener is stored and handed to the Peer; the return is the Peer's own status, or -1
	 * once released.
	 */
	public int setPeerListener(IPeerListener listener) {
		this.peerListener = listener;
		if (this.peerService != null) {
			return this.peerService.setListener(listener);
		}
		return -1;
	}

	public int setMediaNotice(IRemoteMediaNotice notice) {
		this.mediaNotice = notice;
		if (this.peerService != null) {
			return this.peerService.setMediaNotice(notice);
		}
		return -1;
	}

	/**
	 * 把远程媒体通知机制加入接口
	 * 
	 * @param notice
	 * @return
	 */
	public int setMediaNotice2(IRemoteMediaNotice2 notice) {
		this.mediaNotice2 = notice;
		if (this.peerService != null) {
			return this.peerService.setMediaNotice2(notice);
		}
		return -1;
	}

	/**
	 * instance is cleared first, so the next getInstance builds a fresh adapter with new
	 * arguments. Callers still holding this object get only -1 or null results.
	 */
	public void release(Context ctx) {
		instance = null;
		if (peerService != null) {
			peerService.release();
			peerService = null;
		}
	}

	/**
	 * Like most forwarding methods here, it returns -1 both when released and when the Peer
	 * throws, so callers can't tell those cases apart.
	 */
	public int searchPeer() {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.searchPeer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int attachPeer(String ip, String version, String key) {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.attachPeer(ip, version, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int detachPeer() {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.detachPeer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getAttachedPeerID() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getAttachedPeerID();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getAttachedPeerIP() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getAttachedPeerIP();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int startWiFi(String ssid, String algorithm, String key) {
		int result = -1;
		Log.d(TAG, "startWiFi start....");
		if (peerService != null) {
			try {
				Log.d(TAG, "startWiFi ssid=" + ssid + ", algorithm="
						+ algorithm);
				result = peerService.startWiFi(ssid, algorithm, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int getWiFiMode() {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.getWiFiMode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getPeerIP() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getPeerIP();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int installApp(String url, int timeout) {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.installApp(url, timeout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int uninstallApp(String pkgName) {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.uninstallApp(pkgName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Uses the same builder as startApp(String) but a different header code, and sends it with
	 * waiting.
	 */
	public int killApp(String pkgName) {
		Header h = new Header(61469);
		byte[] buf = Builder.buildCommand_startApp(h, pkgName);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	/**
	 * Unlike the guarded methods, this one has no try/catch, so an exception from the Peer reaches
	 * the caller; getRemoteWiFiSSID and getRemoteWiFiConfiged behave the same way.
	 */
	public String getAppVersion(String pkgName) {
		return peerService == null ? null : peerService.getAppVersion(pkgName);
	}

	public String getHardwareVersion() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getHardwareVersion();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getSoftwareVersion() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getSoftwareVersion();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int getProtocolVersion() {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.getProtocolVersion();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getFirmwareVersion() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getFirmwareVersion();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Input events go out through the non-waiting send, so the result reports only whether the
	 * message was queued or sent, per the Peer contract.
	 */
	public int sendKeyEvent(KeyEvent e) {
		Header h = new Header(32769);
		byte[] buf = Builder.build(h, e);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int sendMotionEvent(MotionEvent e) {
		Header h = new Header(32770);
		byte[] buf = Builder.build(h, e);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int sendSensorEvent(SensorEvent e) {
		Header h = new Header(32772);
		byte[] buf = Builder.build(h, e);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int sendInputCode(int inputcode) {
		Header h = new Header(32773);
		byte[] buf = Builder.build(h, inputcode);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	/**
	 * charset.length() counts UTF-16 chars, not encoded bytes. A null charset throws before
	 * anything is sent. The header code is the same one sendInputCode uses.
	 */
	public int sendInputCharset(String charset) {

		Header h = new Header(32773);

		byte[] buf = Builder.build(h, charset.length(), charset);

		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	};

	public int sendMouseEvent(int mouseType, int x, int y) {
		Header h = new Header(32771);
		byte[] buf = Builder.build(h, mouseType, x, y);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	/**
	 * The only command that takes the caller's channel rather than 0; the Peer contract reserves
	 * channels 0 to 100.
	 */
	public int sendUserData(int ch, byte[] data) {

		Header h = new Header(61440);
		byte[] buf = Builder.build(h, data);
		int result = sendMessage(ch, buf, buf.length);
		return result;
	}

	public int startApp(Intent intent) {
		Header h = new Header(36867);
		byte[] buf = Builder.build(h, intent);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	public int startApp(String pkgName) {
		Header h = new Header(36868);
		byte[] buf = Builder.buildCommand_startApp(h, pkgName);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	/**
	 * Sends only an ACTION_DOWN event with zero times and no repeat; no matching ACTION_UP is
	 * built. The other key-based remote methods follow the same pattern.
	 */
	public int remotePlayPause() {
		int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remotePlay() {
		Header h = new Header(61444);
		byte[] buf = Builder.buildDefault(h);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int remotePause() {
		Header h = new Header(61450);
		byte[] buf = Builder.buildDefault(h);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int remoteStop() {
		int keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	/**
	 * Position is packed with buildResponse rather than buildCommand, so its wire layout follows
	 * whatever that builder writes.
	 */
	public int remoteSeek(int position) {
		Header h = new Header(61449);
		byte[] buf = Builder.buildResponse(h, position);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int remoteRewind() {
		int keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remoteForward() {
		int keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remoteNext() {
		int keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remotePrevious() {
		int keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remoteVolumeUp() {
		int keyCode = KeyEvent.KEYCODE_VOLUME_UP;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remoteVolumeDown() {
		int keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remoteVolume(int stepNum) {
		Header h = new Header(61463);
		byte[] buf = Builder.buildCommand_volume(h, stepNum);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	/**
	 * Toggles mute through a key event, while the int overload sends an explicit mute command
	 * value.
	 */
	public int remoteMute() {
		int keyCode = KeyEvent.KEYCODE_MUTE;
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0);
		return sendKeyEvent(event);
	}

	public int remoteMute(int mute) {
		Header h = new Header(61468);
		byte[] buf = Builder.buildCommand_mute(h, mute);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	/**
	 * A null note becomes an empty string, so the builder always receives text.
	 */
	public int remoteExit(int reason, String note) {
		if (note == null) {
			note = "";
		}
		Header h = new Header(61452);
		byte[] buf = Builder.buildCommand_exit(h, reason, note);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	/** 这个是下面接口的旧版本 */
	@Deprecated
	public int getRemoteMediaNotice() {
		Header h = new Header(61454);
		byte[] buf = Builder.buildDefault(h);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int getRemoteMediaNotice2() {
		Header h = new Header(61455);
		byte[] buf = Builder.buildDefault(h);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	/**
	 * Uses a different header code from the no-argument form and carries ex in the payload.
	 */
	public int getRemoteMediaNotice2(int ex) {
		Header h = new Header(61470);
		byte[] buf = Builder.buildCommand_remoteMediaNotice(h, ex);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public String getRemoteWiFiSSID() {
		return peerService == null ? null : peerService.getRemoteWiFiSSID();
	}

	public int getRemoteWiFiConfiged() {
		return peerService == null ? -1 : peerService.getRemoteWiFiConfiged();
	}

	public int scanRemoteWiFi() {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.scanRemoteWiFi();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public String getRemoteWiFiList() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getRemoteWiFiList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public String getRemoteAllWiFiList() {
		String result = null;
		if (peerService != null) {
			try {
				result = peerService.getRemoteAllWiFiList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public int[] getRemoteVolume() {
		int[] result = null;
		if (peerService != null) {
			try {
				result = peerService.getRemoteVolume();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Photo show and hide use the waiting send, while zoom and rotate use the non-waiting one.
	 */
	public int remoteShowPhoto(int dir, String targetUrl) {
		Header h = new Header(61458);
		byte[] buf = Builder.buildCommand_show_photo(h, dir, targetUrl);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	public int remoteHidePhoto() {
		Header h = new Header(61459);
		byte[] buf = Builder.buildCommand(h, 0);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	public int remoteZoom(int inout) {

		Header h = new Header(61460);
		byte[] buf = Builder.buildCommand(h, inout);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int remoteRotate(int dgree) {

		Header h = new Header(61461);
		byte[] buf = Builder.buildCommand(h, dgree);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int systemUpgrade() {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.systemUpgrade();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/** 向远程盒子请求一个随机码 */
	public int requestRandomCode() {
		Header h = new Header(61472);
		byte[] buf = Builder.buildDefault(h);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	public int configAP(String secretCode, String passwd) {
		Header h = new Header(61473);
		byte[] buf = Builder.buildCommand_configAP(h, secretCode, passwd);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	public int cancelConfigAP() {
		Header h = new Header(61474);
		byte[] buf = Builder.buildDefault(h);
		int result = sendMessageNoWait(0, buf, buf.length);
		return result;
	}

	public int forgetWifi(String ssid, String wlanIp) {
		Header h = new Header(61475);
		byte[] buf = Builder.buildCommand_forget_wifi(h, ssid, wlanIp);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	/**
	 * Maps the flag to a payload of 1 for true and 0 for false.
	 */
	public int setWifiEnabled(boolean enable) {
		Header h = new Header(61476);
		byte[] buf = Builder.buildCommand(h, enable ? 1 : 0);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	/**
	 * Returns the send status from sendMessage, not the remote Wi-Fi state.
	 */
	public int getWifiEnabled() {
		Header h = new Header(61477);
		byte[] buf = Builder.buildDefault(h);
		int result = sendMessage(0, buf, buf.length);
		return result;
	}

	/**
	 * Every waiting command funnels through here; it gives -1 when released or on exception,
	 * otherwise the Peer's status, where 0 means success.
	 */
	private int sendMessage(int ch, byte[] buf, int len) {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.sendMessage(ch, buf, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Counterpart of sendMessage for the non-waiting send, with the same -1 rules.
	 */
	private int sendMessageNoWait(int ch, byte[] buf, int len) {
		int result = -1;
		if (peerService != null) {
			try {
				result = peerService.sendMessageNoWait(ch, buf, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}

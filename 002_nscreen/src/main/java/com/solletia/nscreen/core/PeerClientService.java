package com.solletia.nscreen.core;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Hosts PeerServices for the apps that bind it by action through PeerClientAdapter: every call
 * goes to one PeerClientProxy of the IP client type.
 */
public class PeerClientService extends Service {
	private Peer peer;

	private final PeerServices.Stub binder = new PeerServices.Stub() {
		public int setListener(PeerListener listener) {
			return peer.setListener(listener);
		}

		public int setMediaNotice(IRemoteMediaNotice notice) {
			return peer.setMediaNotice(notice);
		}

		public int setMediaRender(IRemoteMediaRender render) {
			return peer.setMediaRender(render);
		}

		public int searchPeer() {
			return peer.searchPeer();
		}

		public int attachPeer(String peerInfo, String vcode, String extra) {
			return peer.attachPeer(peerInfo, vcode, extra);
		}

		public int detachPeer() {
			return peer.detachPeer();
		}

		public String getAttachedPeerID() {
			return peer.getAttachedPeerID();
		}

		public int startWiFi(String ssid, String algorithm, String key) {
			return peer.startWiFi(ssid, algorithm, key);
		}

		public int getWiFiMode() {
			return peer.getWiFiMode();
		}

		public int isNetworkAvaiable() {
			return peer.isNetworkAvaiable();
		}

		public String getPeerIP() {
			return peer.getPeerIP();
		}

		public int installApp(String url, int timeout) {
			return peer.installApp(url, timeout);
		}

		public int installApp2(String url, int timeout, IRemoteProgressNotice notice) {
			return peer.installApp2(url, timeout, notice);
		}

		public int uninstallApp(String packageName) {
			return peer.uninstallApp(packageName);
		}

		public String getAppVersion(String packageName) {
			return peer.getAppVersion(packageName);
		}

		public String getHardwareVersion() {
			return peer.getHardwareVersion();
		}

		public String getFirmwareVersion() {
			return peer.getFirmwareVersion();
		}

		public String getRemoteWiFiSSID() {
			return peer.getRemoteWiFiSSID();
		}

		public int getRemoteWiFiConfiged() {
			return peer.getRemoteWiFiConfiged();
		}

		public int sendMessage(int channel, byte[] data, int len) {
			return peer.sendMessage(channel, data, len);
		}

		public int sendMessageNoWait(int channel, byte[] data, int len) {
			return peer.sendMessageNoWait(channel, data, len);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		peer = new PeerClientProxy(this, Build.MODEL, Peer.PEER_CLIENT_IP);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

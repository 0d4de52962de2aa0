/*
 * Implements Peer by passing each call to an inner Peer chosen once in the constructor from
 * peerType. Only one peerType value produces an implementation, PeerClientIP built from the
 * context and id; with any other value the inner peer stays null. Apart from setMediaRender, which
 * returns 0 without delegating, each method returns the inner peer's result unchanged.
 */
package com.solletia.nscreen.core;

import android.content.Context;

public class PeerClientProxy implements Peer {
	private static final String TAG = "PeerClientProxy";
	
	/**
	 * Assigned at most once, in the constructor; it is never replaced afterwards.
	 */
	private Peer  peer;
		
	public PeerClientProxy(Context context, String id, int peerType){
		
		 // 24577 selects the IP-based peer implementation
		 if ( peerType == 24577){
			 peer = new PeerClientIP(context, id);
		 }
	}

	@Override
	public int getLocalPeerType(){
		return peer.getLocalPeerType();
	}
		
	@Override
	public int searchPeer() {
		return peer.searchPeer();
	}
	
	@Override
	public int sendMessage(int channel, byte[] message, int length){
		return peer.sendMessage(channel, message, length);
	}
	
	/**
	 * This is the one delegating method that checks for a missing inner peer; it returns -1 in
	 * that case.
	 */
	@Override
	public int setListener(PeerListener listener) {
		if( peer != null )
			return peer.setListener(listener);
		else
			return -1;
	}

	@Override
	public synchronized int attachPeer(String peerID, String vcode, String extra) {
		return peer.attachPeer(peerID, vcode, extra);
	}

	@Override
	public int detachPeer() {
		return peer.detachPeer();
	}

	@Override
	public String getAttachedPeerID() {
		return peer.getAttachedPeerID();
	}
	
	@Override
	public int startWiFi(String ssid, String algorithm, String key) {
		return peer.startWiFi(ssid, algorithm, key);
	}
	
	@Override
	public int getWiFiMode() {
		return peer.getWiFiMode();
	}
	
	@Override
	public int isNetworkAvaiable() {
		return peer.isNetworkAvaiable();
	}
	
	@Override
	public int installApp(String appURL, int timeout){
		return peer.installApp(appURL, timeout);
	}
	
	@Override
	public int uninstallApp(String appName){
		return peer.uninstallApp(appName);
	}
	
	@Override
	public String getAppVersion(String appName){
		return peer.getAppVersion(appName);
	}

	@Override
	public int startHttpServer(String rootDir, int port) {
		return peer.startHttpServer(rootDir, port);
	}

	@Override
	public int setHttpServerRootDir(String dir) {
		return peer.setHttpServerRootDir(dir);
	}

	@Override
	public int stopHttpServer() {
		return peer.stopHttpServer();
	}

	@Override
	public String getCurrentAppID() {
		return peer.getCurrentAppID();
	}

	@Override
	public String getFirmwareVersion() {
		return peer.getFirmwareVersion();
	}

	@Override
	public String getHardwareVersion() {
		return peer.getHardwareVersion();
	}

	@Override
	public String getPeerIP() {
		return peer.getPeerIP();
	}

	@Override
	public int setCurrentAppID(String appID) {
		return peer.setCurrentAppID(appID);
	}

	@Override
	public String getVcode() {
		return peer.getVcode();
	}

	@Override
	public int installApp2(String appURL, int timeout,
			IRemoteProgressNotice progressCallback) {
		return peer.installApp2(appURL, timeout, progressCallback);
	}
	

	/**
	 * The argument is ignored and 0 is returned, so the inner peer never receives a media render.
	 */
	@Override
	public int setMediaRender(IRemoteMediaRender mediaRender) {
		return 0;
	}
	
	@Override
	public int setMediaNotice(IRemoteMediaNotice mediaNotice) {
		return peer.setMediaNotice(mediaNotice);
	}

	@Override
	public int sendMessageNoWait(int channel, final byte[] message, int length) {
		return peer.sendMessageNoWait(channel, message, length);
	}

	@Override
	public int setPhotoRender(IRemotePhotoRender photoNotice) {
		return peer.setPhotoRender(photoNotice);
		
	}

	@Override
	public String getRemoteWiFiSSID() {
		return peer.getRemoteWiFiSSID();
	}

	@Override
	public int getRemoteWiFiConfiged() {
		return peer.getRemoteWiFiConfiged();
	}


}

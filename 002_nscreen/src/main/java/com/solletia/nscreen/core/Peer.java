package com.solletia.nscreen.core;

public interface Peer {
    public static final boolean BLUETOOTH_ENABLE = false;
    public static final int BT_POOL_MAX = 3;
    public static final int HEART_BEAT_PERIOD = 5000;
    public static final int HTTP_PORT = 8033;
    public static final int IP_POOL_MAX = 3;
    public static final boolean IS_CHECK_VCODE = true;
    public static final boolean IS_SEND_UDP = true;
    public static final int MAX_HEARTBEAT_TIMEOUT = 30000;
    public static final int PEER_CLIENT_BT = 24578;
    public static final int PEER_CLIENT_IP = 24577;
    public static final int PEER_SERVER_BT = 24584;
    public static final int PEER_SERVER_IP = 24580;
    public static final int SERVER_UDP_PORT = 5998;

    int attachPeer(String peerId, String peerIp, String vcode);

    int detachPeer();

    String getAppVersion(String appId);

    String getAttachedPeerID();

    String getCurrentAppID();

    String getFirmwareVersion();

    String getHardwareVersion();

    int getLocalPeerType();

    String getPeerIP();

    int getRemoteWiFiConfiged();

    String getRemoteWiFiSSID();

    String getVcode();

    int getWiFiMode();

    int installApp(String url, int option);

    int installApp2(String url, int option, IRemoteProgressNotice notice);

    int isNetworkAvaiable();

    int searchPeer();

    int sendMessage(int channel, byte[] data, int len);

    int sendMessageNoWait(int channel, byte[] data, int len);

    int setCurrentAppID(String appId);

    int setHttpServerRootDir(String rootDir);

    int setListener(PeerListener listener);

    int setMediaNotice(IRemoteMediaNotice notice);

    int setMediaRender(IRemoteMediaRender render);

    int setPhotoRender(IRemotePhotoRender render);

    int startHttpServer(String rootDir, int port);

    int startWiFi(String ssid, String password, String security);

    int stopHttpServer();

    int uninstallApp(String packageName);
}

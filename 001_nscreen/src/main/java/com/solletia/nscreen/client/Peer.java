package com.solletia.nscreen.client;

/**
 * Remote control of a peer box. The documented methods return 0 on success and nonzero on failure,
 * and the documented string getters return null on failure. HEART_BEAT_PERIOD is 5000 ms, so
 * MAX_HEARTBEAT_TIMEOUT is 6 × 5000 = 30000 ms, six missed periods. For sendMessage and
 * sendMessageNoWait, channels 0 to 100 are reserved by the system, so user data needs another
 * channel. sendMessage is the blocking send and sendMessageNoWait returns without waiting. In
 * startWiFi, the key is used only with WPA2; with OPEN it has no effect. getRemoteWiFiSSID returns
 * a value only in SoftAP mode (getWiFiMode returns 0 for SoftAP and 1 for client).
 * getRemoteWiFiList filters out encrypted hotspots, while getRemoteAllWiFiList returns all of
 * them. installApp takes its timeout in seconds.
 */
public abstract interface Peer {

	/** 协议版本 */
	public static final int PEER_CLIENT_IP = 0x6001;

	/** Peer服务器的UDP端口号 */
	public static final int SERVER_UDP_PORT = 5998;

	/** Peer服务器的HTTP端口号 */
	public static final int HTTP_PORT = 8033;

	/** 心跳包发送周期 */
	public static final int HEART_BEAT_PERIOD = 5 * 1000;

	/** 心跳超时时间 */
	public static final int MAX_HEARTBEAT_TIMEOUT = 6 * HEART_BEAT_PERIOD;

	/** 只有与本应用同签名的应用才能发出或收到本应用的广播 */
	public static final String BROADCAST_PERMISSION = "com.solletia.nscreen.mobile.dapingmu.permission.BROADCAST";

	/** 释放资源，停止工作 */
	public int release();

	/**
	 * 搜索可用的服务器
	 * 
	 * @return 0 成功 非0 失败(网络不可用，服务不可用)
	 */
	public int searchPeer();

	/**
	 * 连接到远程节点
	 * 
	 * @param pid
	 *            远程PeerID
	 * @return 0 成功 非0 失败(网络不可用、服务不可用等)
	 */
	public int attachPeer(String pid, String version, String key);

	/**
	 * 退出连接远程节点
	 * 
	 * @return 0 成功 非0 失败(网络不可用、服务不可用等)
	 */
	public int detachPeer();

	/**
	 * 获取当前连接的远程节点的ID
	 * 
	 * @return PeerID 成功返回远程PeerID;失败返回null
	 */
	public String getAttachedPeerID();

	/**
	 * 获取当前连接的远程节点的IP地址
	 * 
	 * @return IP地址 成功返回远程节点的IP地址;失败返回null
	 */
	public String getAttachedPeerIP();

	/**
	 * 发送消息给已attach的服务器
	 * 
	 * @param channel
	 *            消息通道，系统保留0-100
	 * @param msg
	 *            消息内容
	 * @param len
	 *            消息长度
	 * @return 0 成功
	 */
	public int sendMessage(int channel, byte[] msg, int len);

	/**
	 * 发送消息给已attach的服务器，非阻塞发送
	 * 
	 * @param channel
	 *            消息通道，系统保留0-100
	 * @param msg
	 *            消息内容
	 * @param len
	 *            消息长度
	 * @return 0 成功
	 */
	public int sendMessageNoWait(int channel, byte[] msg, int len);

	/**
	 * 监听attach的物理设备事件
	 * 
	 * @param l
	 *            物理设备事件监听器
	 * @return 0 成功
	 */
	public int setListener(IPeerListener l);

	/**
	 * 获取WIFI工作模式
	 * 
	 * @return <br>
	 *         0：热点(SoftAp)模式
	 *         <p>
	 *         1：客户端(Client)模式
	 *         <p>
	 */
	public int getWiFiMode();

	/**
	 * 启动WIFI网络：当Mode为SoftAP模式时，如果未指定SSID，则内部采用默认的 规则产生一个新的SSID<br>
	 * 默认的SSID格式为：BoxName_SoftAP_[xx:xx]，其中BoxName为盒子的名称，[xx:xx]取自MAC地址
	 * 
	 * @param ssid
	 *            指定的SSID
	 * 
	 * @param algorithm
	 *            加密算法(只有WPA2和OPEN两种算法)
	 * 
	 * @param key
	 *            密码：只有采用WPA2加密时才有效
	 * 
	 * @return 成功返回0；失败返回非0；
	 */
	public int startWiFi(String ssid, String algorithm, String key);

	/**
	 * 获取远程主动监听的ip地址
	 * 
	 * @return IP地址字符串
	 */
	public String getPeerIP();

	/**
	 * 在本机上，把path文件夹的内容作为http静态文件
	 * 
	 * @param path
	 *            文件夹路径
	 * 
	 * @return
	 */
	public int setHttpServerRootDir(String path);

	/**
	 * 在本机上，启动http静态文件服务器，路径是path,端口是port
	 * 
	 * @param path
	 *            文件夹路径
	 * @param port
	 *            端口
	 * @return 0，成功，非0，失败
	 * @note 必须保证端口没有被占用
	 */
	public int startHttpServer(String path, int port);

	/**
	 * 关闭http服务器
	 * 
	 * @return 0——成功，非0——失败
	 */
	public int stopHttpServer();

	/**
	 * 媒体通知接口（「远程」媒体端用)
	 * 
	 * @param listener
	 *            比如，如果「远程」盒子的media端需要告知「本地」"操盘"端，现在播放的媒体完成了，则媒体通过该函数告知系统， 最终系统会给用户一个调用
	 *            IRemoteMediaNotice的回调
	 * @return
	 */
	public int setMediaNotice(IRemoteMediaNotice listener);

	/**
	 * 媒体通知接口（「远程」媒体端用)，同上，不一样的是，通知消息被分类
	 * 
	 * @param listener
	 * @return
	 */
	public int setMediaNotice2(IRemoteMediaNotice2 listener);

	/**
	 * 以下是远程操作接口
	 */

	/**
	 * 安装APP
	 * 
	 * @param url
	 *            APP的网络地址
	 * @param timeout
	 *            安装超时的时间，单位秒
	 * @return
	 */
	public int installApp(String url, int timeout);

	/**
	 * 卸载APP
	 * 
	 * @param pkgName
	 *            需要卸载的软件包名(APP在设备上的唯一标示)
	 * @return
	 */
	public int uninstallApp(String pkgName);

	/**
	 * 获取APP版本号
	 * 
	 * @param pkgName
	 *            软件包名
	 * @return
	 */
	public String getAppVersion(String pkgName);

	/**
	 * 获取硬件版本
	 * 
	 * @return 硬件版本号
	 */
	public String getHardwareVersion();

	/**
	 * 获取软件版本
	 * 
	 * @return 软件版本号
	 */
	public String getSoftwareVersion();

	/**
	 * 获取协议版本
	 * 
	 * @return 协议版本号
	 */
	public int getProtocolVersion();

	/**
	 * 获取固件版本
	 * 
	 * @return 固件版本号
	 */
	public String getFirmwareVersion();

	/**
	 * 扫描无线热点
	 * 
	 * @return 函数执行成功返回0 , 失败返回负数
	 */
	public int scanRemoteWiFi();
	
	/**
	 * 获取远程无线热点。扫描并返回过滤型的热点(过滤加密热点)
	 * 
	 * @return 返回周边的SSID列表. null：表示调用失败
	 */
	public String getRemoteWiFiList();
	
	/**
	 * 获取远程无线热点。扫描并返回所有热点
	 * @return 返回周边的SSID列表. null：表示调用失败
	 */
	public String getRemoteAllWiFiList();

	/**
	 * 远程WIFI设备的SSID
	 * 
	 * @return 如果当前设备工作于SoftAP模式，则返回SSID；否则返回null
	 */
	public String getRemoteWiFiSSID();

	/**
	 * 远程设备是否已经配置
	 * 
	 * @return
	 */
	public int getRemoteWiFiConfiged();

	/**
	 * 获取远程音量
	 * 
	 * @return
	 */
	public int[] getRemoteVolume();

	/**
	 * 系统升级
	 * 
	 * @return
	 */
	public int systemUpgrade();
	
}

/*
 * Talks to one remote peer over UDP: it finds peers by broadcast, attaches to one, and sends it
 * commands and queries. A looper thread opens a broadcast-enabled datagram socket and receives
 * every incoming packet, switching on the header data type. Replies are handed to
 * notifyResultObject, which wakes the caller blocked in sendAndWaitForResult when the sequence
 * matches; discovery results and unsolicited messages go to the listener or media callbacks
 * instead. Each request method reads attachIP once, builds its packet with PeerMessage.Builder and
 * blocks under a shared lock. When keepHeartbeat is set, a timer pings the peer and counts down a
 * heartbeat timeout, and a broadcast receiver tracks wifi state. Attach and detach changes are
 * announced as sticky broadcasts, which this object's own receiver also reads.
 */
package com.solletia.nscreen.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerMessage.Header;
import com.solletia.nscreen.core.PeerTools;
import com.solletia.nscreen.core.net.NanoHTTPD;
import com.solletia.nscreen.client.net.WifiAp;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * NscreenPeer的IP模块的实现类
 */
public class PeerClientIP implements Peer {
	private static final String TAG = "PeerClientIP";

	/**
	 * Created by the looper thread, not the constructor, so it stays null until that thread has
	 * run; senders that check for null drop their packets until then.
	 */
	private DatagramSocket socket = null;
	/**
	 * Callbacks called on the looper thread; while one is null, the message types routed to it are
	 * dropped.
	 */
	private IRemoteMediaNotice mediaNotice = null;
	private IRemoteMediaNotice2 mediaNotice2 = null;
	private IPeerListener peerListener;

	/**
	 * Address of the current peer; every request method copies it once into a local and returns
	 * its failure value when it is null. It is written by callers, the looper, the heartbeat timer
	 * and the broadcast receiver.
	 */
	private String attachIP = null;
	private String attachID = null;

	/**
	 * Sequence of the last reply stored by notifyResultObject; sendAndWaitForResult waits until it
	 * equals the sequence it sent. It starts at -1, before any reply.
	 */
	private int recvSequence = -1;

	/**
	 * Serializes sendAndWaitForResult across caller threads, so only one request waits on
	 * semaphore at a time and resultObj belongs to that request.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * Monitor guarding recvSequence and resultObj; notifyResultObject and detachPeer notify on it
	 * to wake the waiting sender.
	 */
	private Object semaphore = new Object();
	private Object resultObj = null;

	/**
	 * Milliseconds left before the peer is dropped. It is reset to MAX_HEARTBEAT_TIMEOUT by each
	 * 61443 reply or reconnect and lowered by HEART_BEAT_PERIOD on each timer tick. -1 means no
	 * countdown has started; 0 means the countdown is idle or the no-wifi detach was already
	 * announced.
	 */
	private int heartbeatTimeout = -1;
	/**
	 * Header version of the last 36866 reply; it is reset to -1 by each attachPeer and returned by
	 * getProtocolVersion.
	 */
	private int remoteProtocolVer = -1;

	private BroadcastReceiver mBroadcastReceiver = null;

	/**
	 * Written only by the broadcast receiver, so it stays false until a wifi broadcast reaches
	 * this object.
	 */
	private boolean wifiConnected;
	private Context mContext;
	/**
	 * Server returned by startHttpServer; setHttpServerRootDir works only on it, while installApp
	 * and stopHttpServer use NanoHTTPD's static instance.
	 */
	private NanoHTTPD nanoHTTPD;

	private UDPMessageLooper uDPMessageLooper;
	private Timer timer = null;

	/**
	 * Counts 61443 replies so that sendSystemUpgrade broadcasts only on count 0 and every 25th
	 * count.
	 */
	private int sendSystemUpgradeCounter = 0;
	private WifiAp wifiAp = null;

	/**
	 * Set after a successful attach and not cleared on detach or timeout, so reConnect can restore
	 * the binding when the same peer is discovered again.
	 */
	private String lastPeerId;
	private String lastAttachIP;
	private String lastAttachID;

	/**
	 * When true, the constructor registers the receiver, the looper starts the heartbeat timer and
	 * release unregisters the receiver.
	 */
	private boolean keepHeartbeat;

	/**
	 * Stores the initial attach address so requests can reach it without attachPeer. The socket
	 * opens later on the looper thread, so requests made right after construction may find it
	 * still null.
	 */
	public PeerClientIP(Context context, String attachIP, boolean keepHeartbeat) {
		this.mContext = context;
		this.attachIP = attachIP;
		this.keepHeartbeat = keepHeartbeat;

		wifiAp = new WifiAp(context);

		if (uDPMessageLooper != null) {
			release();
		}

		if (keepHeartbeat) {
			registerBroadcastReceiver();   // 注册监听Boardcast事件
		}

		// The looper opens the socket and schedules the heartbeat from keepHeartbeat, so it starts
		// only after that field is stored.
		uDPMessageLooper = new UDPMessageLooper();
		uDPMessageLooper.start();

	}

	/**
	 * Sends one discovery packet to two targets: the subnet broadcast address from PeerTools and
	 * the address in the system property nscreen.broadcast, which defaults to 255.255.255.255. It
	 * does not wait; answers arrive on the looper as type 36865 and go to the listener. It returns
	 * 0 even when sending fails.
	 */
	@Override
	public int searchPeer() {
		byte[] msg = PeerMessage.Builder
				.build(new PeerMessage.Header(36865));
		SocketAddress address = null;
		SocketAddress address2 = null;
		DatagramPacket packet = null;
		DatagramPacket packet2 = null;
		try {
			// 广播
			address = new InetSocketAddress(
					InetAddress.getByName(PeerTools.getBcastAddress()),
					SERVER_UDP_PORT);
			packet = new DatagramPacket(msg, msg.length, address);
			// 广播255.255.255.255(某些手机只支持这个)
			address2 = new InetSocketAddress(
					InetAddress.getByName(System.getProperty("nscreen.broadcast", "255.255.255.255")),
					SERVER_UDP_PORT);

			packet2 = new DatagramPacket(msg, msg.length, address2);

			// Both packets are dropped without error until the looper has created the socket.
			if (socket != null) {
				socket.send(packet);
				socket.send(packet2);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Sends caller-built bytes and waits for the reply whose sequence is read big-endian from the
	 * first four bytes; for example, bytes 00 00 01 02 give (((0<<8|0)<<8|1)<<8)|2 = 258. dataType
	 * and dataLen are ignored and the whole array is sent. It returns the Integer reply, or -1
	 * when unattached, on timeout or when the reply is not an Integer.
	 */
	@Override
	public int sendMessage(int dataType, byte[] data, int dataLen) {
		int ret = -1;
		String host = attachIP;

		if (host == null) {
			return ret;
		}

		try {
			int sendSequence = 0;
			// Data shorter than four bytes throws ArrayIndexOutOfBoundsException, which the catch
			// turns into -1.
			for (int i = 0; i < 4; i++) {
				sendSequence = (sendSequence << 8) | (data[i] & 0xFF);
			}

			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			return (Integer) sendAndWaitForResult(sendSequence, packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns 0 once the send is attempted, even when the socket is still null and nothing goes
	 * out; it returns -1 only when unattached or when the send throws.
	 */
	@Override
	public int sendMessageNoWait(int dataType, byte[] data, int dataLen) {
		int ret = -1;
		String host = attachIP;

		if (host == null) {
			return ret;
		}

		try {
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			if (socket != null) {
				socket.send(packet);
			}
			ret = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * peerID needs at least three ';'-separated fields, with the IP first and the device ID
	 * second. The packet goes straight to that IP because this.attachIP is not set yet. A 0 reply
	 * broadcasts PEER_ATTACH and records the peer as both current and last; any other result
	 * broadcasts PEER_DETACH with that code. pwd is not used.
	 */
	@Override
	public int attachPeer(String peerID, String pwd, String userInfo) {

		// Cleared first so a failed attach leaves no stale version; the looper sets it again from
		// the 36866 reply header.
		remoteProtocolVer = -1;
		int ret = -1;
		if (peerID == null)
			return ret;
		String[] info = peerID.split(";");  // IPAddress;DeviceID;...
		if (info.length < 3)
			return ret;

		Log.i(TAG, "attachPeer >> peerId=" + peerID);

		String attachIP = info[0];
		String attachID = info[1];

		if (attachIP == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(36866);
			byte[] data = PeerMessage.Builder.buildCommand_attach(header,
					info[1], userInfo == null ? "" : userInfo);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(attachIP), SERVER_UDP_PORT);

			// Blocks for up to 4000 ms and resends about once a second until the reply carrying
			// this header's sequence arrives.
			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet);

			if (ret == 0) {   // 绑定成功
				// 发送attach状态改变广播
				Intent intent = new Intent(
						"QVOD.NSCREEN.ACTION.STATE_CHANGE");
				intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
						"PEER_ATTACH");
				intent.putExtra("PEER_INFO", peerID);
				// When the receiver is registered, it also reacts to this broadcast by parsing
				// PEER_INFO into attachIP and attachID.
				this.mContext.sendStickyBroadcast(intent);

				this.attachIP = attachIP;
				this.attachID = attachID;
				this.lastAttachIP = this.attachIP;
				this.lastAttachID = this.attachID;
				this.lastPeerId = peerID;
			}

		} catch (Exception e) {
			// On timeout or any other exception the current binding is cleared; ret is still -1
			// when the wait throws, so the detach broadcast below follows.
			this.attachIP = null;
			this.attachID = null;

			e.printStackTrace();
		}

		if (ret != 0) { // 绑定不成功
			// 发送attach状态改变广播
			Intent intent = new Intent(
					"QVOD.NSCREEN.ACTION.STATE_CHANGE");
			intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
					"PEER_DETACH");
			intent.putExtra("RESULT_CODE", ret);
			this.mContext.sendStickyBroadcast(intent);
		}

		return ret;
	}

	@Override
	public int detachPeer() {
		// Clears the binding locally without telling the peer and wakes any waiting request. That
		// request only rechecks and resends, and keeps waiting until its reply or its timeout. It
		// then broadcasts PEER_DETACH with code -1.
		Log.i(TAG, "detachPeer>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		this.attachIP = null;
		this.attachID = null;

		synchronized (semaphore) {
			semaphore.notifyAll();
		}

		Intent intent = new Intent("QVOD.NSCREEN.ACTION.STATE_CHANGE");
		intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
				"PEER_DETACH");
		intent.putExtra("RESULT_CODE", -1);
		mContext.sendStickyBroadcast(intent);

		return 0;
	}

	@Override
	public String getAttachedPeerIP() {
		return this.attachIP;
	}

	@Override
	public String getAttachedPeerID() {
		return this.attachID;
	}

	/**
	 * Asks the peer to set up the given network. When the 36869 reply arrives, the looper also
	 * clears the binding and broadcasts PEER_DETACH, so the client ends up detached whatever the
	 * result code.
	 */
	@Override
	public int startWiFi(String SSID, String pwd, String encrypt) {

		int ret = -1;
		String host = attachIP;
		if (host == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(36869);
			byte[] data = PeerMessage.Builder.buildCommand_SetupWiFi(header,
					SSID, pwd, encrypt);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			Log.d(TAG, "startWiFi send start....");
			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet);
			Log.d(TAG, "startWiFi send end result=" + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public int getWiFiMode() {
		// Returns the peer's integer answer, or -1 when unattached, on timeout or on a non-Integer
		// reply.
		int ret = -1;
		String host = attachIP;

		if (host == null) {
			return ret;
		}

		try {
			Header header = new PeerMessage.Header(36891);
			byte[] data = PeerMessage.Builder
					.buildCommand_QueryWiFiMode(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public int installApp(String apkUrl, int timeout) {
		int ret = -1;
		String host = attachIP;
		Log.i(TAG, "--------------------installApp");
		if (host == null) {
			return ret;
		}

		// 本地文件需通过HttpServer提供下载
		boolean localFile = !apkUrl.toLowerCase().startsWith("http://");
		boolean needStopHttpServer=false;
		String docDir="";
		try {
			if (localFile) {
				Log.i(TAG, "--------------------installApp  startHttpServer");
				File apkFile = new File(apkUrl);
				if(NanoHTTPD.getInstance()==null){//未启动server
					startHttpServer(apkFile.getParent(), HTTP_PORT);
					needStopHttpServer=true;
				}else{//已经启动server 了。切换目录
					// The old root is saved so finally can restore it; when the server was started
					// here, docDir stays empty and is not used.
					docDir=NanoHTTPD.getInstance().getDocumentDir();
					NanoHTTPD.getInstance().setDocumentDir(apkFile.getParent());
				}
				apkUrl = "http://" + PeerTools.getLocalIpAddress(mContext) + ":"
						+ NanoHTTPD.getInstance().getPort() + "/" + apkFile.getName();
			}

			Header header = new PeerMessage.Header(36871);
			byte[] data = PeerMessage.Builder.buildCommand_InstallAPK(header,
					apkUrl);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			// The caller's timeout applies to this command and to each poll, instead of the 4000
			// ms default.
			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet,
					timeout); // install应该返回安装进度，这里等待时间应设置长一点

			if (ret != 0)
				return ret;

			// 轮询安装进度，直到出错或达到100
			while (true) {
				// Each poll builds a new header and waits on that header's sequence. For example,
				// replies 30, 70 and 100 give two 2 s sleeps and then return 0.
				Header statusHeader = new PeerMessage.Header(36872);
				byte[] statusData = PeerMessage.Builder.buildCommand_InstallAPK(
						statusHeader, apkUrl);

				DatagramPacket statusPacket = new DatagramPacket(statusData, statusData.length,
						InetAddress.getByName(host),
						SERVER_UDP_PORT);
				ret = (Integer) sendAndWaitForResult(statusHeader.getSequence(), statusPacket,
						timeout);

				if (ret < 0)
					return ret;

				if (ret >= 100)
					return 0;

				Thread.sleep(2000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Stops a server only if this call started it; otherwise it puts back the root that
			// was replaced.
			if (localFile && needStopHttpServer) {
				Log.i(TAG, "--------------------installApp  stopHttpServer");
				stopHttpServer(); // 关闭HttpServer
			}else if (localFile && NanoHTTPD.getInstance() != null) {
				NanoHTTPD.getInstance().setDocumentDir(docDir);// 恢复原目录
			}
		}

		return ret;
	}

	@Override
	public int uninstallApp(String appName) {
		// Returns the peer's integer result for removing appName, or -1 when unattached or on
		// timeout.
		int ret = -1;
		String host = attachIP;

		Log.i(TAG, "--------------------uninstallApp");

		if (host == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(36873);
			byte[] data = PeerMessage.Builder.buildCommand_UninstallAPK(header,
					appName);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public String getAppVersion(String appName) {
		// Returns the peer's string reply, or null when unattached, on timeout or when the reply
		// is not a String.
		String ret = null;
		String host = attachIP;

		Log.i(TAG, "--------------------getAppVersion");

		if (host == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(36875);
			byte[] data = PeerMessage.Builder.buildCommand_QueryAppVersion(
					header, appName);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public int startHttpServer(String folder, int port) {
		int ret = 0;
		try {
			nanoHTTPD = NanoHTTPD.startServer(port, new File(folder));
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}

		return ret;
	}

	@Override
	public int setHttpServerRootDir(String rootDir) {
		if (nanoHTTPD != null) {
			nanoHTTPD.setDocumentDir(new File(rootDir));
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int stopHttpServer() {
		NanoHTTPD.stopServer();
		return 0;
	}

	@Override
	public String getFirmwareVersion() {
		// Type 36879 query; the looper returns its reply as a String.
		String ret = null;
		String host = attachIP;

		if (host == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(36879);
			byte[] data = PeerMessage.Builder
					.buildCommand_QueryFirmwareVersion(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public String getHardwareVersion() {
		String ret = null;
		String host = attachIP;
		if (host == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(36877);
			byte[] data = PeerMessage.Builder
					.buildCommand_QueryHardwareVersion(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public String getSoftwareVersion() {
		// Sent with a 61467 header; the looper returns the 61467 reply as a String.
		String ret = null;
		String host = attachIP;

		if (host == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(61467);
			byte[] data = PeerMessage.Builder
					.buildCommand_QueryHardwareVersion(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public String getPeerIP() {
		// Asks the peer for its IP with type 36881 and returns the string reply, or null.
		String ret = null;
		String host = attachIP;
		if (host == null)
			return ret;
		try {
			Header header = new PeerMessage.Header(36881);
			byte[] data = PeerMessage.Builder.buildCommand_QueryIP(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public String getRemoteWiFiSSID() {

		// Type 61456 query; the looper answers with getResultString, so the result is the SSID
		// text or null.
		String ret = null;
		String host = attachIP;
		if (host == null)
			return ret;
		try {
			Header header = new PeerMessage.Header(61456);
			byte[] data = PeerMessage.Builder.buildCommand_QuerySSID(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public int getRemoteWiFiConfiged() {
		// The looper boxes the 61462 result code into an Integer; -1 also covers unattached and
		// timeout.
		int ret = -1;
		String host = attachIP;
		if (host == null)
			return ret;
		try {
			Header header = new PeerMessage.Header(61462);
			byte[] data = PeerMessage.Builder.buildDefault(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public int[] getRemoteVolume() {
		// The looper decodes 61471 replies with getResultCode(data, 2), and the value is cast to
		// int[]; any failure leaves null.
		int[] ret = null;
		String host = attachIP;
		if (host == null)
			return ret;
		try {
			Header header = new PeerMessage.Header(61471);
			byte[] data = PeerMessage.Builder.buildDefault(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (int[]) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	private Object sendAndWaitForResult(int sendSequence, DatagramPacket packet)
			throws Exception {
		// Default wait of 4000 ms for all callers except installApp.
		return sendAndWaitForResult(sendSequence, packet,
				4000L);
	}

	/*
	 * 发送数据并等待返回值
	 */
	private Object sendAndWaitForResult(int sendSequence, DatagramPacket packet,
			long timeout) throws Exception {
		Object obj = null;

		// The lock is taken before the monitor, so a second caller cannot send while the first
		// waits. The wait releases the monitor, which lets the looper deliver the reply.
		lock.lock();
		try {
			synchronized (semaphore) {
				// Uptime is used so wall-clock changes do not shift the timeout.
				long start = SystemClock.uptimeMillis();
				// The send happens while holding the monitor, so the looper cannot record the
				// reply before this thread starts waiting.
				socket.send(packet);
				while (recvSequence != sendSequence) {
					// Each round waits at most one second. With 4000 ms and no reply, the checks
					// at about 1, 2, 3 and 4 s resend, and a later check throws TimeoutException.
					semaphore.wait(1000);

					if (SystemClock.uptimeMillis() - start > timeout) {
						Log.e(TAG, "waitForResultObject timeout!!!");
						throw new TimeoutException();
					}
					// Waking for another sequence, or from detachPeer, also leads to a resend, to
					// whatever address the packet already holds.
					if (recvSequence != sendSequence) {
						Log.w(TAG, "resend...");
						socket.send(packet);
					}
				}

				// Cleared after reading so the next request does not pick up this value.
				obj = resultObj;
				resultObj = null;
			}
		} finally {
			lock.unlock();
		}

		return obj;
	}

	/*
	 * 发送返回值
	 */
	private void notifyResultObject(int sequence, Object obj) throws Exception {
		// Replies with no waiting request overwrite the previous pair. A late reply to a timed-out
		// request is stored the same way and matters only if a later send reuses its sequence.
		synchronized (semaphore) {
			resultObj = obj;
			recvSequence = sequence;

			Log.i(TAG, "notifyResultObject : " + resultObj);
			semaphore.notifyAll();
		}
	}

	/**
	 * 未绑定时，若收到与上次绑定相同 IP 和 ID 的对端，则恢复绑定状态，
	 * 重置心跳超时并发送绑定广播
	 * 
	 * @param ip 对端IP
	 * @param id 对端ID
	 */
	private void reConnect(String ip, String id) {
		// Acts only while unattached and only when both IP and ID equal the last successful
		// attach, so a different peer, or the same device at a new IP, restores nothing.
		if (attachIP == null && ip != null && lastAttachIP != null
				&& lastAttachIP.equals(ip) && id != null && lastAttachID != null
				&& lastAttachID.equals(id)) {
			Log.d(TAG, "heartbeat timeout but re-connect again... ");
			// Restarting the countdown keeps the next heartbeat tick from dropping the restored
			// binding at once.
			heartbeatTimeout = MAX_HEARTBEAT_TIMEOUT;

			this.attachID = lastAttachID;
			this.attachIP = lastAttachIP;

			Intent intent = new Intent(
					"QVOD.NSCREEN.ACTION.STATE_CHANGE");
			intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
					"PEER_ATTACH");
			intent.putExtra("PEER_INFO", lastPeerId);
			mContext.sendStickyBroadcast(intent);
		}
	}

	/**
	 * Creates the daemon timer only once; the first tick comes after 1 s and then every
	 * HEART_BEAT_PERIOD ms. A second call while the timer exists does nothing.
	 */
	private void scheduleHeartbeatTimerTask() {
		Log.i(TAG, "start Heartbeat timer task");
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(new HeartbeatTask(), 1000,
					HEART_BEAT_PERIOD);
		}
	}

	private void stopHeartbeatTimerTask() {
		// A cancelled Timer cannot be reused, so it is set to null and a later schedule builds a
		// new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public int setMediaNotice(IRemoteMediaNotice mediaNotice) {
		this.mediaNotice = mediaNotice;
		return 0;
	}

	@Override
	public int setMediaNotice2(IRemoteMediaNotice2 mediaNotice) {
		this.mediaNotice2 = mediaNotice;
		return 0;
	}

	@Override
	public int setListener(IPeerListener listener) {
		this.peerListener = listener;
		return 0;
	}

	@Override
	public String getRemoteWiFiList() {
		// Type 61465 query; the string reply is returned as is, or null.
		String ret = null;
		String host = attachIP;

		if (host == null) {
			return ret;
		}

		try {
			Header header = new PeerMessage.Header(61465);
			byte[] data = PeerMessage.Builder.buildDefault(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	@Override
	public String getRemoteAllWiFiList() {
		// Type 61478 query; the string reply is returned as is, or null.
		String ret = null;
		String host = attachIP;

		if (host == null) {
			return ret;
		}

		try {
			Header header = new PeerMessage.Header(61478);
			byte[] data = PeerMessage.Builder.buildDefault(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (String) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	

	@Override
	public int scanRemoteWiFi() {
		// Asks the peer to scan; the looper passes back the 61464 result code.
		int ret = -1;

		Log.i(TAG, "scanRemoteWiFi...");

		String host = attachIP;
		if (host == null)
			return ret;

		try {
			Header header = new PeerMessage.Header(61464);
			byte[] data = PeerMessage.Builder.buildDefault(header);

			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public synchronized int release() {
		stopHeartbeatTimerTask();

		if (socket != null) {
			socket.close();
		}

		if (uDPMessageLooper != null) {
			uDPMessageLooper.exit = true;
			uDPMessageLooper = null;
		}

		// Unregisters only when keepHeartbeat is set, matching the constructor.
		if (keepHeartbeat)
			unregisterBroadcastReceiver();

		return 0;
	}

	/**
	 * Runs on the timer thread. With no wifi and no hotspot it drops the binding; otherwise it
	 * pings the peer, repeats the discovery broadcast and counts down heartbeatTimeout.
	 */
	private class HeartbeatTask extends TimerTask {

		@Override
		public void run() {
			if (!wifiConnected
					&& !wifiAp.IsWifiApEnabled()) {  // 连接通道不存在
				// 0 marks this detach as already announced, so it is broadcast once per outage and
				// not on every tick. It also keeps the countdown below idle until a 61443 reply or
				// a reconnect sets it again.
				if (heartbeatTimeout == 0)
					return;
				heartbeatTimeout = 0;

				Log.w(TAG, "wifi disconnect !");
				attachIP = null;
				attachID = null;

				Intent intent = new Intent(
						"QVOD.NSCREEN.ACTION.STATE_CHANGE");
				intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
						"PEER_DETACH");
				intent.putExtra("RESULT_CODE", -1);
				mContext.sendStickyBroadcast(intent);

				return;
			}

			SocketAddress address = null;
			SocketAddress address2 = null;

			try {

				String host = attachIP;
				if (host != null) { // 已经被远程连接
					// 单播
					byte[] data = PeerMessage.Builder.build(new Header(
							61443));
					address = new InetSocketAddress(InetAddress.getByName(host),
							SERVER_UDP_PORT);

					DatagramPacket packet = new DatagramPacket(data, data.length,
							address);
					// The unicast ping is sent only to the attached peer; its 61443 reply is what
					// restarts the countdown.
					if (socket != null) {
						socket.send(packet);
					}
				}
				// 广播
				byte[] data = PeerMessage.Builder.build(new Header(
						36865));
				address = new InetSocketAddress(
						InetAddress.getByName(PeerTools.getBcastAddress()),
						SERVER_UDP_PORT);
				DatagramPacket packet = new DatagramPacket(data, data.length,
						address);
				// 广播255.255.255.255(某些手机只支持这个)
				address2 = new InetSocketAddress(
						InetAddress.getByName(System.getProperty("nscreen.broadcast", "255.255.255.255")),
						SERVER_UDP_PORT);

				DatagramPacket packet2 = new DatagramPacket(data, data.length,
						address2);
				if (socket != null) {
					socket.send(packet);
					socket.send(packet2);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each tick without a 61443 reply removes one period; at zero or below, the peer is
			// dropped and PEER_DETACH is broadcast. After attachPeer the countdown does not start
			// until the first 61443 reply arrives.
			if (heartbeatTimeout > 0) {
				heartbeatTimeout -= HEART_BEAT_PERIOD;
				if (heartbeatTimeout <= 0) {
					Log.e(TAG, "Heartbeat timeout!!!");
					attachIP = null;
					attachID = null;

					Intent intent = new Intent(
							"QVOD.NSCREEN.ACTION.STATE_CHANGE");
					intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
							"PEER_DETACH");
					intent.putExtra("RESULT_CODE", -1);
					mContext.sendStickyBroadcast(intent);
				}
			}
		}
	};

	/**
	 * 发送系统升级版本广播（每25次发送一次）
	 */
	private void sendSystemUpgrade(byte[] data) {
		String version = PeerMessage.Resolver.getResultString(data);
		// Count 0, and every multiple of 25 after it, broadcasts when the version is non-empty;
		// the counter rises on every call, even when there is no version.
		if ((sendSystemUpgradeCounter == 0 || sendSystemUpgradeCounter % 25 == 0)
				&& version != null && !"".equals(version)) {
			Intent intent = new Intent(
					"QVOD.NSCREEN.ACTION.SYSTEM_UPGRADE_EVENT");
			intent.putExtra("SYSTEM_UPGRADE_VERSION", version);
			// A plain broadcast, unlike the sticky state-change broadcasts.
			mContext.sendBroadcast(intent);
		}
		sendSystemUpgradeCounter++;
	}

	/**
	 * 请求对端进行系统升级
	 */
	@Override
	public int systemUpgrade() {
		// Requests an upgrade with type 61466 and returns the peer's result code, or -1.
		int ret = -1;
		String host = attachIP;

		if (host == null) {
			return ret;
		}

		try {
			Header header = new PeerMessage.Header(61466);
			byte[] data = PeerMessage.Builder.buildDefault(header);
			DatagramPacket packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);

			ret = (Integer) sendAndWaitForResult(header.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The only thread that receives on the socket; every reply and unsolicited message passes
	 * through its switch.
	 */
	private class UDPMessageLooper extends Thread {
		/**
		 * Set by release from another thread; the loop checks it before each receive.
		 */
		private boolean exit = false;

		public UDPMessageLooper() {
			super("UDPMessageLooper");
		}

		@Override
		public void run() {
			synchronized (PeerClientIP.this) { // a client released before its socket opens stays silent
				if (exit)
					return;
				try {
					// If creation fails, socket stays null and the loop returns at once, while the
					// heartbeat may still be scheduled below.
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.setReuseAddress(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (keepHeartbeat)
					scheduleHeartbeatTimerTask();
			}

			while (!exit) {
				if (socket == null) {
					return;
				}
				// A new 4096-byte buffer is used on each pass because the 61440 case hands the
				// buffer itself to the listener. getData returns the whole buffer, not trimmed to
				// the packet length, and longer datagrams are cut off.
				byte[] buffer = new byte[4096];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet); // 接收消息
					byte[] data = packet.getData();

					// A header that cannot be parsed throws; the catch prints it and the loop
					// continues.
					Header header = PeerMessage.Resolver.getHeader(data);
					switch (header.getDataType()) {
					case 36865:  // 找到对端

						// peer_config maps a device ID to a ';'-separated record. If the stored
						// record has more than four fields and its second field differs from the
						// packet's source IP, that field is replaced; for example, a;X;b;c;d seen
						// from address Y becomes a;Y;b;c;d. Fields after the fifth are dropped.
						SharedPreferences preferences = mContext.getSharedPreferences("peer_config", 0);
						String peerInfoStr = PeerMessage.Resolver.getPeerInfo(data);
						// The peer info needs at least three fields; fewer throw and the catch
						// skips the packet.
						String peerInfo[] = peerInfoStr.split(";");
						// The sender's real address is used instead of any IP the peer reported,
						// both for reConnect and for the info passed to the listener.
						String packetIP = packet.getAddress().getHostAddress();
						String packetID = peerInfo[1];

						reConnect(packetIP, packetID);

						if (preferences.contains(packetID)) {
							String peerStr = preferences.getString(packetID, "");
							if (!"".equals(peerStr)) {
								String ip[] = peerStr.split(";");
								if (ip.length > 4 && !ip[1].equals(packetIP)) {
									StringBuilder sb = new StringBuilder();
									sb.append(ip[0]).append(";").append(packetIP).append(";")
									  .append(ip[2]).append(";").append(ip[3]).append(";")
									  .append(ip[4]);
									preferences.edit().putString(packetID, sb.toString()).commit();
								}
							}
						}

						// The listener gets type 24577 with sourceIP;ID;thirdField, which is the
						// three-field form attachPeer accepts.
						data = PeerMessage.Builder.build(header, new StringBuilder(packetIP)
								.append(";").append(peerInfo[1]).append(";")
								.append(peerInfo[2]).toString());
						if (peerListener != null) {
							try {
								peerListener.onMessage(24577,
										data, data.length);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;

					case 36866:
						remoteProtocolVer = header.getVersion();
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 36867:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 36868:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					// Besides answering startWiFi, every such reply ends the binding and
					// broadcasts PEER_DETACH.
					case 36869:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						Log.d(TAG, "startWiFi rev PEER_MESSAGE_SETUP_WIFI");

						attachID = null;
						attachIP = null;

						Intent intent = new Intent(
								"QVOD.NSCREEN.ACTION.STATE_CHANGE");
						intent.putExtra(
								"QVOD_NSCREEN_EXTRA_PEER_STATE",
								"PEER_DETACH");
						intent.putExtra("RESULT_CODE", -1);
						mContext.sendStickyBroadcast(intent);

						break;

					case 36871:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 36872:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 36873:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					// Answers to the string queries (app, hardware and firmware version, and IP);
					// the waiting methods cast the value to String.
					case 36875:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultString(data));
						break;

					case 36877:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultString(data));
						break;

					case 36879:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultString(data));
						break;

					case 36881:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultString(data));
						break;

					case 36891:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 61440:
						// 结果码为0时作为应答，否则转交给监听者
						int resultCode = PeerMessage.Resolver.getResultCode(data);
						// A 0 code wakes the waiter with a boxed Integer. A nonzero code goes only
						// to the listener with the full buffer, so a request waiting on that
						// sequence gets no value and waits until its timeout.
						if (resultCode == 0) {
							notifyResultObject(header.getSequence(), resultCode);
							break;
						}
						if (peerListener != null) {
							try {
								Log.e(TAG, "[sequence] start onMessage....");
								peerListener.onMessage(24577, data, data.length);
								Log.e(TAG, "[sequence] end onMessage....");
							} catch (Exception e) {
								Log.e(TAG, "peerListener.onMessage error.... ", e);
							}
						}
						break;

					case 61441:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 61443:
						// Heartbeat reply: it restarts the countdown and may trigger a
						// system-upgrade broadcast.
						heartbeatTimeout = MAX_HEARTBEAT_TIMEOUT;

						sendSystemUpgrade(data);
						break;

					case 61444:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61449:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61450:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61451:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61452:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61453:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61454:
						// Callback exceptions are swallowed so a failing callback cannot end the
						// receive loop.
						if (mediaNotice != null) {
							try {
								String param = PeerMessage.Resolver
										.getResultString(data);
								mediaNotice.onInfoReceive(0, param);
							} catch (Exception e) {
								// 忽略回调异常
							}
						}
						break;

					case 61455:
						if (mediaNotice2 != null) {
							try {
								String param2 = PeerMessage.Resolver
										.getResultString(data);
								mediaNotice2.onInfoReceive(0, param2);
							} catch (Exception e) {
								// 忽略回调异常
							}
						}
						break;

					case 61456:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver
										.getResultString(data));
						break;

					case 61458:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61459:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61460:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61461:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61462:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 61464:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver
										.getResultCode(data));
						break;

					case 61465:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver
										.getResultString(data));
						break;

					case 61466:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61467:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver
										.getResultString(data));
						break;

					case 61469:
						notifyResultObject(header.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(data)));
						break;

					case 61470:
						if (mediaNotice2 != null) {
							try {
								String param3 = PeerMessage.Resolver
										.getResultString(data);
								mediaNotice2.onInfoReceive(0, param3);
							} catch (Exception e) {
								// 忽略回调异常
							}
						}
						break;

					case 61471:
						// Volume reply decoded with an extra argument of 2; getRemoteVolume casts
						// the value to int[].
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data, 2));
						break;

					case 61472:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61473:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61475:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61476:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61477:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver.getResultCode(data));
						break;

					case 61478:
						notifyResultObject(header.getSequence(),
								PeerMessage.Resolver
										.getResultString(data));
						break;
					default:
						// Unknown types are only logged; a request waiting on one keeps waiting
						// until its timeout.
						Log.e(TAG, "Unknown UDP frame type!!!");
					} // swtich-case

				} catch (Exception e) {
					e.printStackTrace();
				}
			} // While

			// Cancels the timer once exit ends the loop; the early return for a null socket does
			// not reach this line.
			stopHeartbeatTimerTask();
		} // run
	}

	@Override
	public int getProtocolVersion() {
		// Stays -1 until a 36866 attach reply arrives.
		return remoteProtocolVer;
	}

	/**
	 * 反注册Boardcast
	 */
	private void unregisterBroadcastReceiver() {
		// Exceptions are swallowed, so a second release does not throw here.
		if (mBroadcastReceiver != null) {
			try {
				mContext.unregisterReceiver(mBroadcastReceiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 注册Boardcast
	 */
	private void registerBroadcastReceiver() {
		// 需要监听的Broadcast事件Action
		IntentFilter intentFilter = new IntentFilter();
		// Also listens to its own state broadcasts, so an attach or detach announced by any sender
		// updates this object's binding.
		intentFilter.addAction("QVOD.NSCREEN.ACTION.STATE_CHANGE");
		intentFilter.addAction("android.net.wifi.STATE_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

		// Runs on the main thread and writes attachIP, attachID and wifiConnected, which the timer
		// and looper threads also read.
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("QVOD.NSCREEN.ACTION.STATE_CHANGE"
						.equals(action)) {
					String state = intent
							.getStringExtra("QVOD_NSCREEN_EXTRA_PEER_STATE");
					if ("PEER_DETACH".equals(state)) {
						attachIP = null;
						attachID = null;

						return;
					}

					if ("PEER_ATTACH".equals(state)) {
						String peerID = intent
								.getStringExtra("PEER_INFO");
						// PEER_INFO must be present with at least two fields; attachPeer and
						// reConnect both put the full peer ID there.
						String[] info = peerID.split(";");
						attachIP = info[0];
						attachID = info[1];
					}
				} else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
					NetworkInfo networkInfo = (NetworkInfo) intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					State state = networkInfo.getState();

					// Only CONNECTED and DISCONNECTED change the flag; other states keep the last
					// value.
					if (state == State.CONNECTED) {
						wifiConnected = true;
					} else if (state == State.DISCONNECTED) {
						wifiConnected = false;
					}
				} else if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
					// A missing extra counts as enabled, and an enabled radio is treated as
					// connected, even before a network is joined.
					int state = intent.getIntExtra(
							WifiManager.EXTRA_WIFI_STATE,
							WifiManager.WIFI_STATE_ENABLED);

					if (state == WifiManager.WIFI_STATE_ENABLED) {
						wifiConnected = true;
					} else if (state == WifiManager.WIFI_STATE_DISABLED) {
						wifiConnected = false;
					}
				}
			} // onReceive(Context context, Intent intent)
		};

		// 注册广播接受者 mBroadcastReceiver 监听Action为 intentFilter的广播
		mContext.registerReceiver(mBroadcastReceiver, intentFilter, BROADCAST_PERMISSION, null);
	}

}

/*
 * Runs the client side of a UDP control protocol with a remote peer. The constructor starts a
 * looper thread that opens a broadcast-capable DatagramSocket, schedules a heartbeat timer, then
 * receives datagrams and dispatches each one by header type. Each request method builds a message
 * with PeerMessage.Builder, sends it to attachIP on SERVER_UDP_PORT, and blocks in
 * sendAndWaitForResult until the looper passes a reply with the same sequence to
 * notifyResultObject; the two sides share recvSequence and resultObj under semaphore. attachPeer
 * sets attachIP, which most requests need; detachPeer, heartbeat expiry and one reply type clear
 * it and send a sticky detach broadcast.
 */
package com.solletia.nscreen.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.DeadObjectException;
import android.util.Log;

import com.solletia.nscreen.core.net.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class PeerClientIP implements Peer {
	/**
	 * Created on the looper thread, not in the constructor, so it can still be null just after
	 * construction; most senders check for null, but sendAndWaitForResult does not.
	 */
	private DatagramSocket socket = null;
	private PeerListener peerListener = null;
	/**
	 * Address of the attached peer, or null when detached. Methods copy it into a local host once,
	 * so a concurrent clear cannot change the target partway through a call.
	 */
	private String attachIP = null;
	private Context mContext;
	private NanoHTTPD nanoHTTPD;

	// for attach/detach result
	private int recvSequence = -1;
	/**
	 * Guards recvSequence and resultObj. Waiters sit in sendAndWaitForResult, and
	 * notifyResultObject and detachPeer wake them.
	 */
	private Object semaphore = new Object();
	/**
	 * Holds the payload of the latest matched reply: an Integer result code or a String, depending
	 * on the reply type. It is cleared once a waiter takes it.
	 */
	private Object resultObj = null;

	// heartbeat timeout
	private int heartbeatTimeout = -1;
	/**
	 * Daemon timer that runs HeartbeatTask. heartbeatTimeout is counted down by that task and
	 * refilled by heartbeat replies, both under the lock on this instance.
	 */
	private Timer timer = null;

	private static final String TAG = "PeerClientIP";

	/**
	 * The dev argument is not used. The constructor returns before the looper has created the
	 * socket.
	 */
	public PeerClientIP(Context context, String dev) {
		mContext = context;
		new Thread(new UDPMessageLooper(), "UDPMessageLooper").start();
	}

	/**
	 * The same constant is passed as the type argument of every peerListener.onMessage call in the
	 * looper.
	 */
	public int getLocalPeerType() {
		return 24577;
	}

	/**
	 * Sends a header-only message to the address in the system property "nscreen.broadcast",
	 * defaulting to the limited broadcast address. It returns 0 whether or not the send worked;
	 * any replies arrive later on the looper thread.
	 */
	public int searchPeer() {
		byte[] buf = PeerMessage.Builder.build(new PeerMessage.Header(
				36865));

		DatagramPacket packet;
		try {
			packet = new DatagramPacket(buf, buf.length, InetAddress
					.getByName(System.getProperty("nscreen.broadcast", "255.255.255.255")), SERVER_UDP_PORT);
			if (socket != null)
				socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The sequence to wait for comes from the caller's buffer as a big-endian 32-bit value: bytes
	 * 00 00 01 02 give (0x0102) = 258. Returns 0 once a reply with that sequence arrives, and -1
	 * when detached, on timeout, or when the buffer is shorter than four bytes (the index
	 * exception is caught). type and channelID are not used.
	 */
	public int sendMessage(int type, byte[] buf, int channelID) {
		int ret = -1;

		String host = attachIP;
		if (host == null)
			return ret;
		int iseq = 0;
		try {
			// the first four bytes carry the sequence number
			for (int i = 0; i < 4; i++)
				iseq = (iseq << 8) | buf[i] & 0x00FF;

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			sendAndWaitForResult(iseq, packet);
			ret = 0;
		} catch (Exception e) {
			ret = -1;

			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Fire-and-forget: 0 means the packet was handed to the socket. No reply is awaited, so the
	 * sequence inside buf does not matter here.
	 */
	public int sendMessageNoWait(int type, byte[] buf, int channelID) {
		int ret = -1;

		String host = attachIP;
		if (host == null)
			return ret;
		try {
			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			if (socket != null)
				socket.send(packet);
			ret = 0;
		} catch (Exception e) {
			ret = -1;
			e.printStackTrace();
		}

		return ret;
	}

	public int setListener(PeerListener l) {
		peerListener = l;
		return 0;
	}

	public int attachPeer(String peerInfo, String vcode, String ext) {
		int iresult = -1;

		if (peerInfo == null)
			return iresult;

		String[] items = peerInfo.split(";");
		if (items.length < 3)
			return iresult;

		Log.i(TAG, "attachPeer >> peerId=" + peerInfo);
		String URL = items[0]; // ip
		if (URL == null)
			return iresult;

		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36866);
			byte[] buf = PeerMessage.Builder.buildCommand_attach(hd,
					items[1], ext == null ? "" : ext);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(URL), SERVER_UDP_PORT);
			// The reply is cast to Integer. On a timeout the exception skips this assignment, so
			// iresult stays -1 and the catch block clears attachIP.
			iresult = (Integer) sendAndWaitForResult(hd.getSequence(), packet);
			if (iresult == 0) {
				Intent intent = new Intent(
						"QVOD.NSCREEN.ACTION.STATE_CHANGE");
				intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
						"PEER_ATTACH");
				intent.putExtra("PEER_INFO", peerInfo);
				mContext.sendStickyBroadcast(intent);

				attachIP = URL;

				return iresult;
			}
		} catch (Exception e) {
			attachIP = null;
			e.printStackTrace();
		}

		// Any nonzero result, including the -1 left by a timeout, ends in a sticky detach
		// broadcast that carries the code.
		if (iresult != 0) {
			Intent intent = new Intent("QVOD.NSCREEN.ACTION.STATE_CHANGE");
			intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE", "PEER_DETACH");
			intent.putExtra("RESULT_CODE", iresult);
			mContext.sendStickyBroadcast(intent);
		}
		return iresult;
	}

	/**
	 * Clears the attachment and wakes every thread blocked in sendAndWaitForResult. A woken waiter
	 * still loops until its own sequence arrives or its timeout passes. The detach broadcast is
	 * sent even if nothing was attached.
	 */
	public int detachPeer() {
		Log.i(TAG,
				"detachPeer>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		attachIP = null;
		synchronized (semaphore) {
			semaphore.notifyAll();
		}
		Intent intent = new Intent("QVOD.NSCREEN.ACTION.STATE_CHANGE");
		intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE", "PEER_DETACH");
		intent.putExtra("RESULT_CODE", -1);
		mContext.sendStickyBroadcast(intent);
		return 0;
	}

	public String getAttachedPeerID() {
		return attachIP;
	}

	/**
	 * Sends the SSID, auth and password and returns the peer's result code, or -1 on timeout. When
	 * the looper receives a reply of this type, it also clears attachIP and broadcasts a detach.
	 */
	public int startWiFi(String ssid, String auth, String pwd) {
		int iresult = -1;

		String host = attachIP;
		if (host == null)
			return iresult;

		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36869);
			byte[] buf = PeerMessage.Builder.buildCommand_SetupWiFi(hd, ssid,
					auth, pwd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			iresult = (Integer) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iresult;
	}

	/**
	 * Returns the Integer result code of the query, or -1 when detached or on timeout.
	 */
	public int getWiFiMode() {
		int iresult = -1;
		String host = attachIP;
		if (host == null)
			return iresult;

		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36891);
			byte[] buf = PeerMessage.Builder.buildCommand_QueryWiFiMode(hd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			iresult = (Integer) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iresult;
	}

	public int isNetworkAvaiable() {
		return 0;
	}

	private IRemoteProgressNotice progressCallback;

	public int installApp(String httpURL, int timeout) {
		int iresult = -1;

		String host = attachIP;
		Log.i(TAG,
				"--------------------installApp");
		if (host == null)
			return iresult;

		boolean bstart = false;
		boolean bchanged = false;
		String docRootDir = "";
		try {
			if (!httpURL.toLowerCase().startsWith("http://")) {
				Log.i(TAG,
						"--------------------installApp  startHttpServer");
				File apkFile = new File(httpURL).getAbsoluteFile();
				String apkDir = apkFile.getParent();
				// If no server is running, one is started and stopped in finally. Otherwise the
				// running server's document directory is swapped and restored in finally, so a
				// server the caller already had keeps running.
				if (NanoHTTPD.getInstance() == null) {
					startHttpServer(apkDir, HTTP_PORT);
					bstart = true;
				} else {
					docRootDir = NanoHTTPD.getInstance().getDocumentDir();
					NanoHTTPD.getInstance().setDocumentDir(apkDir);
					bchanged = true;
				}

				httpURL = "http://" + PeerTools.getLocalIpAddress(mContext) + ":"
						+ NanoHTTPD.getInstance().getPort() + "/" + apkFile.getName();

			}

			PeerMessage.Header hd = new PeerMessage.Header(
					36871);
			byte[] buf = PeerMessage.Builder.buildCommand_InstallAPK(hd,
					httpURL);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			iresult = (Integer) sendAndWaitForResult(hd.getSequence(), packet,
					timeout);

			// Result 0 only accepts the command. The loop then polls progress every 2 s: below 0
			// means failure, 100 or more means done and returns 0, and anything in between
			// triggers another poll. If a poll times out, the exception leaves iresult at the
			// previous reply's value, for example 40.
			if (iresult == 0) {
				do {
					hd = new PeerMessage.Header(
							36872);
					buf = PeerMessage.Builder.buildCommand_InstallAPK(hd,
							httpURL);

					packet = new DatagramPacket(buf, buf.length,
							InetAddress.getByName(host), SERVER_UDP_PORT);
					iresult = (Integer) sendAndWaitForResult(hd.getSequence(),
							packet, timeout);

					// Each poll reply is passed unchanged to the callback, including the final
					// negative or 100+ value.
					if (progressCallback != null)
						progressCallback.onProgress(iresult);

					if (iresult < 0)
						break;
					if (iresult >= 100) {
						iresult = 0;
						break;
					} else {
						Thread.sleep(2000);
					}
				} while (true);// loop until query-result < 0 or >= 100
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success, failure and exception, so the HTTP server state is restored on
			// every path.
			if (bstart) {
				Log.i(TAG,
						"--------------------installApp  stopHttpServer");
				stopHttpServer();
			} else if (bchanged) {
				NanoHTTPD.getInstance().setDocumentDir(docRootDir);
			}
		}

		return iresult;
	}

	/**
	 * The callback stays in the field after this call, so later installApp calls keep reporting to
	 * it until installApp2 is called again.
	 */
	public int installApp2(String httpURL, int timeOut,
			IRemoteProgressNotice result) {
		this.progressCallback = result;
		return installApp(httpURL, timeOut);
	}

	public int uninstallApp(String pkgName) {
		int iresult = -1;

		String host = attachIP;
		Log.i(TAG,
				"--------------------uninstallApp");
		if (host == null)
			return iresult;
		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36873);
			byte[] buf = PeerMessage.Builder.buildCommand_UninstallAPK(hd,
					pkgName);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			iresult = (Integer) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iresult;
	}

	/**
	 * Returns the String reply, or null when detached or on timeout.
	 */
	public String getAppVersion(String pkgName) {
		String host = attachIP;
		Log.i(TAG,
				"--------------------getAppVersion");
		if (host == null)
			return null;

		String iresult = null;

		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36875);
			byte[] buf = PeerMessage.Builder.buildCommand_QueryAppVersion(hd,
					pkgName);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			iresult = (String) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iresult;
	}

	/**
	 * The udpPort argument is passed to NanoHTTPD.startServer as the listening port. The instance
	 * is kept in nanoHTTPD, the only server setHttpServerRootDir acts on.
	 */
	@Override
	public int startHttpServer(String rootDir, int udpPort) {
		int retCode = -1;
		try {
			nanoHTTPD = NanoHTTPD.startServer(udpPort, new File(rootDir));
			retCode = 0;
		} catch (IOException e) {
			retCode = -1;
			e.printStackTrace();
		}
		return retCode;
	}

	@Override
	public int setHttpServerRootDir(String rootDir) {
		int ret = -1;
		if (nanoHTTPD != null) {
			nanoHTTPD.setDocumentDir(new File(rootDir));
			ret = 0;
		}
		return ret;
	}

	@Override
	public int stopHttpServer() {
		NanoHTTPD.stopServer();
		return 0;
	}

	@Override
	public String getCurrentAppID() {
		String host = attachIP;
		if (host == null)
			return null;

		String retValString = null;
		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36883);
			byte[] buf = PeerMessage.Builder.buildCommand_QueryCurrAppID(hd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			retValString = (String) sendAndWaitForResult(hd.getSequence(),
					packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValString;
	}

	@Override
	public String getFirmwareVersion() {
		String host = attachIP;
		if (host == null)
			return null;

		String revVersion = null;
		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36879);
			byte[] buf = PeerMessage.Builder
					.buildCommand_QueryFirmwareVersion(hd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			revVersion = (String) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return revVersion;
	}

	@Override
	public String getHardwareVersion() {
		String host = attachIP;
		if (host == null)
			return null;

		String revVersion = null;
		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36877);
			byte[] buf = PeerMessage.Builder
					.buildCommand_QueryHardwareVersion(hd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			revVersion = (String) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return revVersion;
	}

	@Override
	public String getPeerIP() {
		String host = attachIP;
		if (host == null)
			return null;

		String revIP = null;
		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					36881);
			byte[] buf = PeerMessage.Builder.buildCommand_QueryIP(hd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			revIP = (String) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return revIP;
	}

	@Override
	public int setCurrentAppID(String pkgName) {
		return -1;
	}

	@Override
	public String getVcode() {
		return null;
	}

	@Override
	public String getRemoteWiFiSSID() {
		String host = attachIP;
		if (host == null)
			return null;

		String revSSID = null;
		try {
			PeerMessage.Header hd = new PeerMessage.Header(
					61456);
			byte[] buf = PeerMessage.Builder.buildCommand_QuerySSID(hd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			revSSID = (String) sendAndWaitForResult(hd.getSequence(), packet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return revSSID;
	}

	// 判断远程wifi是否配置
	@Override
	public int getRemoteWiFiConfiged() {
		// Like the other queries, this reads attachIP once; -1 means detached, timed out, or the
		// value the peer sent.
		String host = attachIP;
		if (host == null)
			return -1;

		int revSSID = -1;
		try {
			PeerMessage.Header hd = new PeerMessage.Header(61462);
			byte[] buf = PeerMessage.Builder.buildDefault(hd);

			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(host), SERVER_UDP_PORT);
			// The looper wraps this reply type's result code as an Integer, so the cast matches.
			Object object = sendAndWaitForResult(hd.getSequence(), packet);

			revSSID = (Integer) object;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return revSSID;
	}

	/**
	 * Runs once per instance on its own thread. It loops while socket is non-null. Each datagram
	 * gets a fresh 4096-byte array, so a buffer passed to a listener is never overwritten by the
	 * next receive. An exception while handling one packet is printed and the loop goes on.
	 */
	private class UDPMessageLooper implements Runnable {

		@Override
		public void run() {
			try {
				// If creating the socket fails, socket stays null, the receive loop never runs,
				// and only the heartbeat timer is started.
				socket = new DatagramSocket();

				socket.setBroadcast(true);
				socket.setReuseAddress(true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			scheduleHeartbeatTimerTask();
			DatagramPacket pack = null;
			byte[] buf = null;
			while (socket != null) {
				buf = new byte[4096];
				pack = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(pack);
					// getData returns the whole 4096-byte array, including bytes past
					// pack.getLength().
					buf = pack.getData();

					PeerMessage.Header hd = PeerMessage.Resolver
							.getHeader(buf);

					int iDataType = hd.getDataType();
					switch (iDataType) {
					case 36865: { // 设备发现

						SharedPreferences sp = mContext.getSharedPreferences(
								"peer_config", Context.MODE_PRIVATE);
						String remotePeer = PeerMessage.Resolver
								.getPeerInfo(buf);
						String[] paramStr = remotePeer.split(";");

						String newIP = pack.getAddress().getHostAddress();
						String nodeID = paramStr[1];
						if (sp.contains(nodeID)) {
							String tmpPeerInfoStr = sp.getString(nodeID, "");
							if (!"".equals(tmpPeerInfoStr)) {
								String[] itemStr = tmpPeerInfoStr.split(";");
								if (itemStr.length > 4
										&& !itemStr[1].equals(newIP)) {
									StringBuilder sb = new StringBuilder();
									sb.append(itemStr[0]).append(";")
											.append(newIP).append(";")
											.append(itemStr[2]).append(";")
											.append(itemStr[3]).append(";")
											.append(itemStr[4]);
									// ip变更 相应变更数据存储
									sp.edit().putString(nodeID, sb.toString())
											.commit();
								}
							}
						}

						// The listener gets a rebuilt message "sourceIP;nodeID;field2", so the
						// address it sees is where the datagram came from, not what the peer
						// reported.
						String url = newIP + ";" + paramStr[1] + ";"
								+ paramStr[2];
						byte[] bufs = PeerMessage.Builder.build(hd, url);

						if (peerListener != null) {
							try {
								peerListener.onMessage(24577, bufs,
										bufs.length);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
					// Refills the countdown that HeartbeatTask decrements. It uses the same
					// instance lock as the task.
					case 61443: { // heartbeat
						synchronized (PeerClientIP.this) {
							heartbeatTimeout = MAX_HEARTBEAT_TIMEOUT;
						}
						break;
					}
					// Command replies go to notifyResultObject under their sequence. Types whose
					// callers cast to Integer are boxed, and query types pass the result String.
					case 36866: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					case 36867: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					// Not matched to any waiter. The payload goes straight to mediaNotice with
					// code 0, and delivery errors are swallowed.
					case 61454: { // 媒体状态回应
						if (mediaNotice != null) {
							try {
								String data = PeerMessage.Resolver
										.getResultString(buf);
								mediaNotice.onInfoReceive(0, data);
							} catch (Exception e) {
								// errors while delivering media info are ignored
							}
						}
						break;
					}
					// Besides waking the waiter, this reply type detaches the client and
					// broadcasts the detach.
					case 36869: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						attachIP = null;
						Intent intent = new Intent(
								"QVOD.NSCREEN.ACTION.STATE_CHANGE");
						intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE",
								"PEER_DETACH");
						intent.putExtra("RESULT_CODE", -1);
						mContext.sendStickyBroadcast(intent);
						break;
					}
					case 36891: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					case 36871: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					case 36872: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					case 36875: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultString(buf));
						break;
					}
					case 36873: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					// 获取硬件版本
					case 36877: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultString(buf));
						break;
					}
					// 获取固件版本
					case 36879: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultString(buf));
						break;
					}
					// 获取当前app
					case 36883: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultString(buf));
						break;
					}
					case 36881: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultString(buf));
						break;
					}
					case 61456: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultString(buf));
						break;
					}
					// 判断远程wifi是否配置
					case 61462: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					// No request method here sends these types, so a waiter gets them only through
					// sendMessage, whose sequence comes from the caller's buffer. The int is
					// autoboxed.
					case 61444: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61449: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61450: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61451: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61452: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61453: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}

					case 61458: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61459: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61460: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61461: {
						notifyResultObject(hd.getSequence(),
								PeerMessage.Resolver.getResultCode(buf));
						break;
					}
					case 61441: {
						notifyResultObject(hd.getSequence(),
								new Integer(PeerMessage.Resolver
										.getResultCode(buf)));
						break;
					}
					// For a nonzero result, the whole 4096-byte receive array goes to the
					// listener, not a rebuilt message. DeadObjectException, raised when a binder
					// call reaches a process that has died, is handled apart from other listener
					// errors.
					case 61440: {
						int resultCode = PeerMessage.Resolver
								.getResultCode(buf);

						// result 0 answers a pending command, anything else goes to the listener
						if (resultCode == 0) {
							notifyResultObject(hd.getSequence(), resultCode);
						} else {
							if (peerListener != null) {
								try {
									Log.e(TAG, "[sequence] start onMessage....");
									peerListener.onMessage(24577,
											buf, buf.length);
									Log.e(TAG, "[sequence] end onMessage....");
								} catch (DeadObjectException e) {
									e.printStackTrace();
								} catch (Exception e1) {
									Log.e(TAG, 
											"peerListener.onMessage error.... ",
											e1);
								}
							}
						}
						break;
					}
					// Unknown types are logged and dropped; no waiter is woken.
					default: {
						Log.e(TAG, "Unknown UDP frame type!!!");
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Default wait of 4000 ms.
	 */
	private Object sendAndWaitForResult(int sendSequence, DatagramPacket packet)
			throws Exception {
		return sendAndWaitForResult(sendSequence, packet, 4000L);
	}

	/**
	 * Sends while holding semaphore; wait(1000) releases the lock so the looper can record a
	 * reply. Each wake without a match resends the same packet. With 4000 ms, resends happen near
	 * 1, 2, 3 and 4 s, and the TimeoutException is thrown near 5 s, because the check is strictly
	 * greater than. recvSequence is a single slot, so a waiter sees its result only if its
	 * sequence is the latest one recorded when it wakes.
	 */
	private Object sendAndWaitForResult(int sendSequence,
			DatagramPacket packet, long timeOut) throws Exception {
		synchronized (semaphore) {
			long start = android.os.SystemClock.uptimeMillis();
			socket.send(packet);
			while (recvSequence != sendSequence) {
				semaphore.wait(1000);
				if (android.os.SystemClock.uptimeMillis() - start > timeOut) {
					Log.e(TAG,
							"waitForResultObject timeout!!!");
					throw new TimeoutException();
				}
				if (recvSequence != sendSequence) {
					Log.w(TAG,"resend...");
					socket.send(packet);
				}
			}

			// Only resultObj is reset; recvSequence keeps the last sequence received.
			Object obj = resultObj;
			resultObj = null;
			return obj;
		}
	}

	/**
	 * Records the latest reply and wakes every waiter; each waiter compares the recorded sequence
	 * with its own.
	 */
	private void notifyResultObject(int hdSequence, Object obj) throws Exception {
		synchronized (semaphore) {
			resultObj = obj;
			recvSequence = hdSequence;
			Log.i(TAG,"notifyResultObject : " + resultObj);
			semaphore.notifyAll();
		}
	}

	/**
	 * Each tick sends a heartbeat to the attached peer, if any, and always rebroadcasts the same
	 * discovery message as searchPeer. The countdown starts at -1, so nothing expires before the
	 * first heartbeat reply. With a maximum of 6000 and a period of 2000, three ticks without a
	 * reply lead to a detach.
	 */
	private class HeartbeatTask extends TimerTask {
		public void run() {
			try {
				// 心跳包发送针对的是以挂载的peer
				String host = attachIP;
				if (host != null) {
					byte[] buf = PeerMessage.Builder.build(new PeerMessage.Header(
							61443));
					DatagramPacket packet = new DatagramPacket(buf, buf.length,
							InetAddress.getByName(host), SERVER_UDP_PORT);

					if (socket != null)
						socket.send(packet);
				}

				// 对所有的peer设备进行发现。
				byte[] buf = PeerMessage.Builder.build(new PeerMessage.Header(
						36865));
				DatagramPacket packet;

				packet = new DatagramPacket(buf, buf.length, InetAddress
						.getByName(System.getProperty("nscreen.broadcast", "255.255.255.255")), SERVER_UDP_PORT);
				if (socket != null)
					socket.send(packet);

			} catch (Exception e) {
				e.printStackTrace();
			}

			synchronized (PeerClientIP.this) {
				if (heartbeatTimeout > 0) {
					heartbeatTimeout -= HEART_BEAT_PERIOD;
					if (heartbeatTimeout <= 0) {
						Log.e(TAG, "Heartbeat timeout!!!");
						attachIP = null;

						Intent intent = new Intent("QVOD.NSCREEN.ACTION.STATE_CHANGE");
						intent.putExtra("QVOD_NSCREEN_EXTRA_PEER_STATE", "PEER_DETACH");
						intent.putExtra("RESULT_CODE", -1);
						mContext.sendStickyBroadcast(intent);
					}
				}
			}
		}
	}

	/**
	 * Only one timer is created, because of the null check. The timer is a daemon, runs first
	 * after 1 s, then repeats with fixed delay every HEART_BEAT_PERIOD.
	 */
	private void scheduleHeartbeatTimerTask() {
		Log.i(TAG,"start Heartbeat timer task");
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(new HeartbeatTask(), 1000,
					HEART_BEAT_PERIOD);
		}
	}

	/**
	 * Cancelling discards the scheduled task; setting timer to null lets
	 * scheduleHeartbeatTimerTask create a new timer.
	 */
	private void stopHeartbeatTimerTask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Set by setMediaNotice and read on the looper thread when a media state reply arrives.
	 */
	private IRemoteMediaNotice mediaNotice = null;

	@Override
	public int setMediaRender(IRemoteMediaRender mediaRender) {
		return 0;
	}

	@Override
	public int setMediaNotice(IRemoteMediaNotice notice) {
		this.mediaNotice = notice;
		return 0;
	}

	@Override
	public int setPhotoRender(IRemotePhotoRender photoNotice) {
		return 0;
	}
}

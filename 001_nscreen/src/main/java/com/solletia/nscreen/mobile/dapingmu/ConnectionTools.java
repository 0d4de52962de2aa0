/*
 * Keeps one phone-side connection manager that discovers peer devices, attaches to one through
 * PeerClientAdapter, and mirrors connection and remote-play state in a single ongoing
 * notification. Devices come from two sources: peer-info messages from the peer listener fill
 * deviceList, and periodic Wi-Fi scans whose SSIDs carry one of three prefixes fill wifiList. Both
 * are posted to a Handler bound to the creating thread, which also ages out stale entries. An
 * attach either goes straight to a known peer, or first joins the device's hotspot and waits for
 * it to announce itself as a peer. A BroadcastReceiver reacts to attach, detach and Wi-Fi changes:
 * it restarts the auto-attach timer, schedules a hotspot switch, saves the attached device to the
 * peer_config preferences and refreshes the notification. The newest peer_config record, ordered
 * by its saved timestamp, is the device that later reconnects aim for, and release tears all of
 * this down and drops the singleton.
 */
package com.solletia.nscreen.mobile.dapingmu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solletia.nscreen.client.IPeerListener;
import com.solletia.nscreen.client.Peer;
import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.mobile.audio.ui.RemotePlayActivity;
import com.solletia.nscreen.mobile.dapingmu.net.WifiUtil;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.PeerList;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;
import com.solletia.nscreen.mobile.image.PicUtils;
import com.solletia.nscreen.mobile.image.RemotePlay;
import com.solletia.nscreen.mobile.image.ViewImageActivity;
import com.solletia.nscreen.mobile.video.VideoRemoteControlActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Built only through getInstance; constructing it at once starts the scan thread, the
 * notification, the receiver and the auto-attach timer.
 */
public class ConnectionTools {
	public static final String TAG = "ConnectionTools";
	/**
	 * Each scan pass sleeps this long after starting a scan; with TO_CLEAR_COUNT at 4, the
	 * stale-device sweep runs about every 24 seconds.
	 */
	public static final int SCAN_INTERVAL_TIME = 6000;
	public static final int TO_CLEAR_COUNT = 4;
	
	/**
	 * A Wi-Fi scan result is treated as a device only when its SSID begins with one of these three
	 * prefixes.
	 */
	public static final String QVOD_DEVICE_NAME_HEAD_STR = "N+";
	public static final String QVOD_DEVICE_NAME_HEAD_STR_Q = "Q-";
	public static final String QVOD_DEVICE_NAME_HEAD_STR_WIMO = "WiMo-";
	
	//连接状态，-1代表需要重连
    public static final int CONNECT_STATE_BROKEN_RECONNECT = -1;
    //连接状态，-2代表需要进行设置
    public static final int CONNECT_STATE_BROKEN = -2;
    //连接状态，0代表连接正常
    public static final int CONNECT_STATE_OK = 0;
    
	/**
	 * Broadcast by reconnectDevice when the saved device is not visible but other hotspots were
	 * seen, so a screen can offer the list instead.
	 */
	public static final String ACTION_SHOW_DEVICE_LIST_DIALOG = "com.solletia.nscreen.show_device_list_dialog";
	/**
	 * What codes for mHandler. MSG_CHECK_CONNECTION is sent both directly and delayed as a
	 * 40-second timeout, so handling it removes any pending copy.
	 */
	private static final int MSG_FOUND_DEVICE = 0x3001;
	private static final int MSG_CLEAR_LIST = 0x3003;
	
	private static final int MSG_SHOW_CONNECTING_DIALOG = 0x3004;
	private static final int MSG_WIFI_CONNECTED = 0x3005;
	private static final int MSG_CHECK_CONNECTION = 0x3006;
	
	private static final int MSG_CHECK_APPLICATION_CONNECTION = 0x3007;
	/**
	 * Wi-Fi connection flag kept by the receiver; reAttachPeer keeps retrying only while it is
	 * true.
	 */
	private boolean connected = false;
	private BroadcastReceiver mClientReceiver = null;
	private boolean isScan = false;
	/**
	 * Public static singleton; release sets it back to null so the next getInstance builds a new
	 * one.
	 */
	public static ConnectionTools mConnectionTools;
	private int searchCount = 0;
	private Context mContext;
	private ProgressDialog dialog;
	private Handler mHandler;
	private WifiUtil wifiUtil;
	/**
	 * Peers built from peer-info messages (type 1), at most one per device id; edits synchronize
	 * on the list itself.
	 */
	private ArrayList<PeerDevice> deviceList = new ArrayList<PeerDevice>();
	/**
	 * Hotspot entries (type 2), at most one per device id, synchronized the same way as
	 * deviceList.
	 */
	private ArrayList<PeerDevice> wifiList = new ArrayList<PeerDevice>();
	/**
	 * Address from PicUtils.getIpAddress, read at init and again after each attach;
	 * isSameIpAddress compares against it.
	 */
	private String localAddress;
	private GetRemoteSystemVersionThread getRemoteSystemVersionThread;
	
	/**
	 * Media kinds used by startIntent, setCurrentRemotePlayType and the notification code; DEFAULT
	 * means no media target.
	 */
	public static final int DEFAULT = 0;
	public static final int IMAGE = 2;
	public static final int MUSIC = 1;
	public static final int VIDEO = 3;
	
	/**
	 * Static so other screens can read them; GetRemoteSystemVersionThread fills them, and detach
	 * and release clear them.
	 */
	public static String remoteSystemSoftVersion = null;
	public static String remoteSystemHardVersion = null;
	
	/**
	 * Tag of the caller waiting in checkConnection; sendCheckConnectionResult reports it to dcrl
	 * once and then clears it.
	 */
	private String connectTag = null;
	private DeviceConnectResultListener dcrl;
	
	private boolean isChangeWifi = true;
	/** The hotspot that AttachThread last joined: its box is attached once the phone is on it. */
	private String joinSsid = null;
	/**
	 * Set while a reconnect started by checkConnection is running, so repeated checks don't start
	 * a second one; sendCheckConnectionResult, or reconnectDevice finding no target, clears it.
	 */
	private boolean isCheckingConnection = false;
	
	/**
	 * Static, so every notifyNotification call writes into and reposts the same notification
	 * object.
	 */
	private static NotificationManager mNotificationManager;
	private static Notification mNotification;
	
	/**
	 * Private actions this class broadcasts to its own receiver from sendRemotePlayUIBroadcast, so
	 * notification updates run in onReceive.
	 */
	private static String CONNECTION_IMAGE = "connect_image";
	private static String CONNECTION_ACTION = "connect_action";
	/**
	 * True while the notification is in playing mode; notifyNotification sets it, and any peer
	 * state change resets it.
	 */
	private boolean mPlay;
	/**
	 * Last remote-play values stored by setParam; sendRemotePlayUIBroadcast compares new calls
	 * against them to skip duplicates.
	 */
	private int mNotifyPosition;
	private String mNotifyName ;
	private int mNotifyType;
	private boolean mNotifyState ; //播放,暂停状态
	
	private int mNotifyResId; //记录当前ImageView的ResId
	private String mName;
	/**
	 * Time of the last image broadcast, or 0. Together with mName it suppresses a repeated
	 * non-image start within 4 seconds.
	 */
	private long mTime;
	public static String MUSIC_PREV_ACTION = "com.solletia.nscreen.music.previous";
	public static String MUSIC_NEXT_ACTION = "com.solletia.nscreen.music.next";
	public static String MUSIC_PLAY_ACTION = "com.solletia.nscreen.music.remoteplay";
	public static String MUSIC_STOP_ACTION = "com.solletia.nscreen.music.stop";
	public static String VIDEO_REWIND_ACTION = "com.solletia.nscreen.video.rewind";
	public static String VIDEO_FORWARD_ACTION = "com.solletia.nscreen.video.forward";
	public static String VIDEO_PLAY_ACTION = "com.solletia.nscreen.video.remoteplay";
	public static String VIDEO_STOP_ACTION = "com.solletia.nscreen.video.stop";
	public static String NORESPONSE_ACTION = "com.solletia.nscreen.NORESPONSE";
	/**
	 * When true, setPendingIntentActivity keeps the stored target, so automatic updates don't
	 * replace the screen the user picked.
	 */
	private boolean mPendingIntentActivityChangByUser = false;
	private int mPendingIntentActivityPos;
	private int mPendingIntentActivityType;
	private String mPendingIntentActivityName;
	/**
	 * Set by release; a detach seen after that clears the notification instead of scheduling
	 * reconnects.
	 */
	private boolean isExit = false;
	
	
	/**
	 * Fixed id, so each notify call replaces the one notification instead of adding another.
	 */
	private final int NOTIFICATION_ID = 9001;
	/**
	 * 单例模式
	 */
	public static ConnectionTools getInstance(Context mContext) {
		// Lazily creates the instance with the first context passed; later contexts are ignored
		// until release nulls the field. Nothing here is synchronized, and the calling thread
		// needs a Looper because the constructor creates a Handler.
		if (mConnectionTools == null) {
			mConnectionTools = new ConnectionTools(mContext);
		}
		return mConnectionTools;
	}

	/**
	 * The Handler must exist before WifiUtil's listener can post to it. init runs last because it
	 * starts threads that use both.
	 */
	private ConnectionTools(Context mContext) {
		this.mContext = mContext;
		this.dialog = new ProgressDialog(this.mContext);
		this.dialog.setCancelable(true);
		initHandler();
		wifiUtil = new WifiUtil(this.mContext);
		wifiUtil.setOnWifiListener(new WifiUtil.IOnWifiListener() {
			@Override
			public void wifiScanResult(List<PeerDevice> mWifiEntityList) {
				// Matching results are posted rather than added here, so list edits from scans
				// happen on the Handler's thread.
				for (PeerDevice wi : mWifiEntityList) {
					if (wi.getSsid() != null && (wi.getSsid().startsWith(QVOD_DEVICE_NAME_HEAD_STR) ||
							wi.getSsid().startsWith(QVOD_DEVICE_NAME_HEAD_STR_Q) ||
							wi.getSsid().startsWith(QVOD_DEVICE_NAME_HEAD_STR_WIMO))) {
						mHandler.obtainMessage(MSG_FOUND_DEVICE, wi).sendToTarget();
					}
				}
			}

			@Override
			public void wifiMessage(String info) {
				// WifiUtil reports states as NetworkInfo.State names. CONNECTED starts the hotspot
				// check, DISCONNECTED empties both lists, and a supplicant error is ignored.
				if (NetworkInfo.State.CONNECTED.name().equals(info)) {
					mHandler.sendEmptyMessage(MSG_WIFI_CONNECTED);
				} else if (NetworkInfo.State.DISCONNECTED.name().equals(info)) {
					deviceList.clear();
					wifiList.clear();
				} else if ("supplicantError".equals(info)) {
				}
			}
		});
		
		init();
	}
	
	/**
	 * Also run by the constructor. It shows the gray no-connection notification, listens for peer
	 * and Wi-Fi broadcasts, arms auto-attach 3 seconds out, empties both lists and starts the scan
	 * loop.
	 */
	public void init() {
		isExit = false;
		createNotification();
		notifyNotification(mContext, null, false, -1);
		registerClientReceiver();
		scheduleAutoAttachTimerTask();
		
		deviceList.clear();
		wifiList.clear();
		initPeerDeviceListener(mContext);
		// start thread to scan wifi
		new ScanWifiThread().start();
		localAddress = PicUtils.getIpAddress(mContext);
	}
	
	private void initHandler() {
		// Built with the no-argument constructor, so messages run on the Looper of the thread that
		// created the instance.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_FOUND_DEVICE:
					PeerDevice fpd = (PeerDevice) msg.obj;
					if (fpd != null) {
						addDevice(fpd);
					}
					break;
				case MSG_CLEAR_LIST:
					clearDevice();
					break;
				case MSG_SHOW_CONNECTING_DIALOG:
					// Shows the connecting dialog for a hotspot join and arms a 40-second timeout.
					// If no earlier check arrives, that timeout reports whatever attach state
					// exists; if showing the dialog throws, the error is printed and the timeout
					// is still set.
					PeerDevice ppd = (PeerDevice) msg.obj;
					try {
						dialog.setMessage(mContext.getString(R.string.prepare_connect, ppd.getSsid()));
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 40 * 1000);
					break;
				case MSG_WIFI_CONNECTED:
					// Runs after the phone joins a network. It goes on only when the SSID equals
					// the newest saved device id on a configured phone, or equals the hotspot
					// AttachThread joined; otherwise a waiting caller is told the check failed.
					final String localSsid = getHostWifiName(mContext);
					String lastId = getLastDeviceId(mContext);
					boolean isConfig = isConfig(mContext);
					Log.d(TAG, "yh last id = " + lastId + ";localSsid = " + localSsid + ";isConfig = " + isConfig);
					if (localSsid != null && (localSsid.equals(lastId) && isConfig || localSsid.equals(joinSsid))) {
						// Polls deviceList once a second until a peer whose device id equals the
						// SSID appears, because a peer-info message must supply its connection id
						// first. It then attaches that peer with an empty check code.
						new Thread(){
	
							@Override
							public void run() {
								boolean isExitThead = false;
								PeerDevice pd = null;
								while (!isExitThead) {
									synchronized (deviceList) {
										for (PeerDevice p : deviceList) {
											if (p.getDeviceId().equals(localSsid)) {
												pd = p;
												break;
											}
										}
									}
									if (pd == null) {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									} else {
										isExitThead = true;
										if (PeerClientAdapter.getInstance(mContext)
												.attachPeer(pd.getConnId() + ";" + pd.getDeviceId() + ";" + pd.getName(),"", Build.MODEL) == 0) {
											// A successful attach is confirmed through
											// MSG_CHECK_CONNECTION only when isChangeWifi is set.
											if (isChangeWifi) {
												sendEmptyMessage(MSG_CHECK_CONNECTION);
											}
										}
										return;
									}
								}
							}
							
						}.start();
						
					} else {
						sendCheckConnectionResult(false);
					}
					break;
				case MSG_CHECK_CONNECTION:
					// Removing pending copies makes the result reported once per check. A null or
					// empty attached id counts as not connected.
					if (dialog.isShowing()) {
						dialog.cancel();
					}
					this.removeMessages(MSG_CHECK_CONNECTION);
					String aid = PeerClientAdapter.getInstance(mContext).getAttachedPeerID();
					if (aid != null && !"".equals(aid)) {
						sendCheckConnectionResult(true);
					} else {
						sendCheckConnectionResult(false);
					}
					break;
				case MSG_CHECK_APPLICATION_CONNECTION:
					// Delayed check from checkAppConnection; nothing happens when a peer is
					// already attached.
					String attachID = PeerClientAdapter.getInstance(mContext).getAttachedPeerID();
					if (attachID == null || "".equals(attachID)) {
						final String lastIdStr  = getLastDeviceId(mContext);
						Log.d(TAG, "yh lastId = " + lastIdStr);
						// With no saved device, a device is picked only if exactly one is visible.
						if (lastIdStr == null || "".equals(lastIdStr)) {
							attachTheOnlyDevice();
						} else {
							new Thread(){
								@Override
								public void run(){
									// Both loops keep the last match rather than the first. When
									// the saved id is not among the peers, the hotspot list is
									// searched: a match is joined with its saved password, or with
									// its SSID when none is saved, and no match falls back to the
									// single visible device.
									PeerDevice cpd = null;
									for (PeerDevice p : deviceList) {
										if (p.getDeviceId().equals(lastIdStr)) {
											cpd = p;
										}
									}
									Log.d(TAG, "yh check device by udp = " + (cpd == null));
									if (cpd == null) {
										for (PeerDevice p : wifiList) {
											if (p.getDeviceId().equals(lastIdStr)) {
												cpd = p;
											}
										}
										Log.d(TAG, "yh check device by wifi = " + (cpd == null));
										if (cpd != null) {
											String pwd = getPeerPassword(cpd.getSsid());
											if (pwd == null) {
												cpd.setPassword(cpd.getSsid());
											} else {
												cpd.setPassword(pwd);
											}
											new AttachThread(cpd).start();
										} else {
											attachTheOnlyDevice();
										}
									}
								}
							}.start();
						}
					}
					break;
				}
			}
		};
	}
	
	private void initPeerDeviceListener(Context mContext) {
		PeerClientAdapter.getInstance(mContext).setPeerListener(new IPeerListener() {

			@Override
			public int onMessage(int msgId, byte[] body, int arg) {
				// Only data type 36865 is handled. Its body holds a ';'-separated peer string
				// whose first three fields are connection id, device id and name, e.g. 'c1;d1;n1';
				// strings with fewer than three fields are dropped.
				switch (PeerMessage.Resolver.getHeader(body).getDataType()) {
				case 36865:
					String str = PeerMessage.Resolver.getPeerInfo(body);
					if (str != null && !"".equals(str)) {
						String[] attr = str.split(";");
						if (attr.length < 3) {
							break;
						}
						PeerDevice pd = new PeerDevice();
						pd.setType(1);
						pd.setConnId(attr[0]);
						pd.setDeviceId(attr[1]);
						pd.setName(attr[2]);
						pd.setConnected(false);
						// Posted to the Handler so addDevice runs on the same thread as for scan
						// results.
						mHandler.obtainMessage(MSG_FOUND_DEVICE, pd).sendToTarget();
					}
					break;
				}
				return 0;
			}
		});
	}
	
	/**
	 * Stamps the device with the current time, so clearDevice keeps it for at least 15 more
	 * seconds. It then replaces any entry with the same device id, which moves a refreshed device
	 * to the end of its list. Type 1 also refreshes the saved record's address; types other than 1
	 * and 2 are not stored.
	 */
	private void addDevice(PeerDevice pd) {
		pd.setLiveTime(System.currentTimeMillis());
		if (pd.getType() == 1) {
			updateSavedPeerDeviceInfo(pd,this.mContext);
			synchronized (deviceList) {
				// Removing inside the for-each works only because the loop breaks right after.
				for (PeerDevice p : deviceList) {
					if (p.getDeviceId().equals(pd.getDeviceId())) {
						deviceList.remove(p);
						break;
					}
				}
				deviceList.add(pd);
			}
		} else if (pd.getType() == 2) {
			synchronized (wifiList) {
				for (PeerDevice p : wifiList) {
					if (p.getDeviceId().equals(pd.getDeviceId())) {
						wifiList.remove(p);
						break;
					}
				}
				wifiList.add(pd);
			}
		}
	}
	
	/**
	 * Candidates are all peers plus hotspots whose device id no peer shares, and a device is
	 * attached only if exactly one remains. Example: peers {A} and hotspots {A, B} give {A, B}, so
	 * nothing happens; peers {A} and hotspots {A} give {A}, so A is attached.
	 */
	private void attachTheOnlyDevice(){
		ArrayList<PeerDevice> newList = new ArrayList<PeerDevice>();
		ArrayList<PeerDevice> addWifiList = new ArrayList<PeerDevice>();
		newList.addAll(deviceList);
		// wifi devices not already found by udp
		for (PeerDevice addPd : wifiList) {
			boolean found = false;
			for (PeerDevice dp : newList) {
				if (dp.getDeviceId().equals(addPd.getDeviceId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				addWifiList.add(addPd);
			}
		}
		newList.addAll(addWifiList);
		if (newList.size() == 1) {
			attachDevice(newList.get(0));
		}
	}
	
	/** Attaches a box found on the network, or joins a box's hotspot with its password to attach the box there. */
	public void attachDevice(PeerDevice pd) {
		// Hotspot entries (type 2) get their saved password, or the SSID when none is saved,
		// before AttachThread joins them; other types go to AttachThread as they are.
		if (pd.getType() == 2) {
			String pwd = getPeerPassword(pd.getSsid());
			pd.setPassword(pwd == null ? pd.getSsid() : pwd);
			initPeerDeviceListener(mContext); // finds the box once the phone is on its hotspot
		}
		new AttachThread(pd).start();
	}
	
	/** Adds the hotspots of TV boxes that the Wi-Fi scans found to a device list, one entry per box. */
	public void addWifiDevices(PeerList list) {
		for (PeerDevice p : wifiList) {
			list.add(p);
		}
	}
	
	/**
	 * Drops devices not refreshed within the last 15 seconds. The sweep runs after every fourth
	 * scan, about every 24 seconds, so a device last seen 16 seconds before a sweep is removed,
	 * while one seen 10 seconds before stays.
	 */
	private void clearDevice() {
		ArrayList<PeerDevice> newDeviceList = new ArrayList<PeerDevice>();
		ArrayList<PeerDevice> newWifiList = new ArrayList<PeerDevice>();
		long currentTime = System.currentTimeMillis();
		synchronized (deviceList) {
			for (PeerDevice p : deviceList) {
				if (currentTime - p.getLiveTime() < 15 * 1000) {
					newDeviceList.add(p);
				}
			}
			deviceList.clear();
			deviceList.addAll(newDeviceList);
		}

		synchronized (wifiList) {
			for (PeerDevice p : wifiList) {
				if (currentTime - p.getLiveTime() < 15 * 1000) {
					newWifiList.add(p);
				}
			}
			wifiList.clear();
			wifiList.addAll(newWifiList);
		}
	}
	

	/**
	 * Stops the scan loop after its current sleep, cancels both timers, unregisters the receiver
	 * and clears notifications and versions. An unregister error, such as for a receiver that was
	 * never registered, is ignored.
	 */
	public void release() {
		isExit = true;
		isScan = false;
		if (changeWifiTimer != null) {
			changeWifiTimer.cancel();
			changeWifiTimer = null;
		}
		if (autoAttachTimer != null) {
			autoAttachTimer.cancel();
			autoAttachTimer = null;
		}
		if (mClientReceiver != null && mContext != null) {
			try {
				mContext.unregisterReceiver(mClientReceiver);
			} catch (Exception e) {

			}
		}
		mNotificationManager.cancelAll();
		remoteSystemSoftVersion = null;
		remoteSystemHardVersion = null;
		mConnectionTools = null;
	}
	
	/**
	 * Returns false whenever the local address is unknown or empty, even if remoteAddress is empty
	 * too.
	 */
	public boolean isSameIpAddress(String remoteAddress){
		if (localAddress != null && !localAddress.equals("")) {
			return localAddress.equals(remoteAddress) ? true : false;
		} else
		    return false;
	}
	
	public String getLocalIpAddress(){
		return localAddress;
	}
	
	public boolean getRemotePlay() {
		return mPlay;
	}
	
	/**
	 * The intent argument is not read; the stored pending type, position and name decide which
	 * screen opens.
	 */
	public void startIntent(Intent intent) {
		startIntent(mPendingIntentActivityType, mPendingIntentActivityPos, mPendingIntentActivityName);
	}
	
	/**
	 * Skipped while the user has chosen the target, so automatic updates don't override that
	 * choice.
	 */
	public void setPendingIntentActivity(int type, int pos, String name) {
		if (!mPendingIntentActivityChangByUser) {
			mPendingIntentActivityType = type;
			mPendingIntentActivityPos = pos;
			mPendingIntentActivityName = name;
		}
	}
	
	/**
	 * Forwards a remote-play change to this class's receiver as a private broadcast; the receiver
	 * then redraws the notification.
	 */
	public void sendRemotePlayUIBroadcast(int position, int type, String name, boolean bStart, int resId){
		if (mContext != null) {
			Log.d(TAG, " sendRemotePlayUIBroadcast bStart = " + bStart + " position = " + position + " type = " + type +  " resId = " + resId + " name = " + name + " mLastSendName = " + mNotifyName);
			// The call goes through if the notification is not in playing mode or any of the five
			// values differs from the stored ones; otherwise it does nothing.
			if(!mPlay || !isSamePosition(position) || !isSameType(type) || !isSameName(name) || !isSameStart(bStart)|| !isSameResId(resId)) {
				if (type == IMAGE) {
					mTime = System.currentTimeMillis();
				}
				// A non-image start within 4 seconds of the last image broadcast is dropped if it
				// names the same item as the previous non-image start. Example: an image at 10 s,
				// then a music start of 'x' at 12 s after an earlier start of 'x', returns here;
				// at 15 s, or with 'y', mTime resets to 0 and the call proceeds.
				boolean isEnd = (type != IMAGE && bStart);
				if (mTime != 0 && isEnd) {
					long time = System.currentTimeMillis();
					if (((time - mTime) < 4 * 1000) && mName != null && mName.equals(name)) {
						return ;
					} else {
						mTime = 0;
					}
				}
				if (isEnd) {
					mName = name;
				}
				// Stored before broadcasting because the receiver reads these stored values, not
				// the intent.
				setParam(position, type, name, bStart, resId);
				if (type == IMAGE) {
					// Image changes set the notification's target here; it is kept because
					// notifyNotification skips the reset for IMAGE.
					Intent intent = new Intent(CONNECTION_IMAGE);
					setContentIntent(type, position, name);
					mContext.sendBroadcast(intent);
				} else {
					Intent intent = new Intent(CONNECTION_ACTION);
					mContext.sendBroadcast(intent);
				}
			}
		} else {
			Log.d(TAG, " sendRemotePlayUIBroadcast context == null");
		}
	}
	
	/**
	 * Builds an intent for the activity of the given media kind and hands it to
	 * Main.changeControlTab with a tab tag, passing state through static fields of the target
	 * activities. For images, an index of 0 or more sets the position, -1 sets the third-party
	 * flag, and other negatives set neither. Unknown types do nothing.
	 */
	public void startIntent(int type, int index, String name) {
		Log.d(TAG, " startIntent index "+ index + " name = " + name + " type = " + type);
		switch (type) {
			case MUSIC:
				Intent intent = new Intent(mContext, RemotePlayActivity.class);
				Main.changeControlTab(mContext, intent, "tag_media_music", true);
				break;
			case IMAGE:
				intent = new Intent(mContext, ViewImageActivity.class);
				ViewImageActivity.IS_NEW_PICTURE = true;
				if (index >= 0)	{
					ViewImageActivity.mPosition = index;
				} else if (index == - 1) {
					ViewImageActivity.is_New_Picture_Third = true;
				}
				intent.putExtra("third_party_app", name);
				Main.changeControlTab(mContext, intent, "tag_image", true);
				break;
			case VIDEO:
				intent = new Intent(mContext, VideoRemoteControlActivity.class);
				VideoRemoteControlActivity.mChangByUserClickControlTab = false;
				Main.changeControlTab(mContext, intent, "tag_media_video", true);
				break;
			default:
		}
	}
	
	private void registerClientReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("QVOD.NSCREEN.ACTION.STATE_CHANGE");
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(CONNECTION_ACTION);
		intentFilter.addAction(CONNECTION_IMAGE);
		
		mClientReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i(TAG, "action->>>>>>" + action);
				// Any peer state change leaves playing mode.
				if ("QVOD.NSCREEN.ACTION.STATE_CHANGE".equals(action)) {
					mPlay = false;
					String peerState = intent
							.getStringExtra("QVOD_NSCREEN_EXTRA_PEER_STATE");
					Log.i(TAG, "peerState>>>>>>>" + peerState);
					// On detach it clears the remote versions and the attached device. Unless
					// release has run, it then restarts auto-attach, schedules the hotspot switch
					// 15 seconds out and shows the no-connection notification.
					if ("PEER_DETACH"
							.equals(peerState)) {
						Log.e(TAG, "yh QVOD_NSCREEN_PEER_STATE_DETACH");
						remoteSystemSoftVersion = null;
						remoteSystemHardVersion = null;
						Main.attachPeerDevice = null;
						if (!isExit) {
							scheduleAutoAttachTimerTask();
							scheduleCheangeWifiTimerTask();
							notifyNotification(context, null, false, -1);	
						} else {
							mNotificationManager.cancelAll();
						}
					} else if ("PEER_ATTACH"
							.equals(peerState)) {
						Log.e(TAG, "yh QVOD_NSCREEN_PEER_STATE_ATTACH");
						// Expects PEER_INFO with at least two ';' fields, field 1 being the device
						// id; e.g. 'c1;d1;n1' gives d1.
						String peerInfo = intent
								.getStringExtra("PEER_INFO");
						notifyNotification(context, peerInfo, false, -1);
						Main.attachPeerDevice = new PeerDevice();
						Main.attachPeerDevice.setDeviceId(peerInfo.split(";")[1]);
						//attach成功取消定时
						if (changeWifiTimer != null) {
							changeWifiTimer.cancel();
						}
						changeWifiTimer = null;
						mHandler.sendEmptyMessage(MSG_CHECK_CONNECTION);
						//attach成功，将该设备id相关信息保存到本地
						saveConnectedDeciceInfo(peerInfo, mContext);
						//获取本机ip
						localAddress = PicUtils.getIpAddress(context);
						RemotePlay.getInstance(context).initRemoteVersionInit();
						if (getRemoteSystemVersionThread != null) {
							getRemoteSystemVersionThread.stopGet();
						}
						// Any older version fetch is told to stop before a new one starts.
						getRemoteSystemVersionThread = new GetRemoteSystemVersionThread();
						getRemoteSystemVersionThread.start();
					}
				} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION
						.equals(action)) {
					NetworkInfo networkInfo = (NetworkInfo) intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					// CONNECTED restarts auto-attach. DISCONNECTED detaches, cancels the current
					// auto-attach task while keeping its timer, and shows no connection.
					NetworkInfo.State state = networkInfo.getState();
					if (state == NetworkInfo.State.CONNECTED) {
						connected = true;
						Log.i(TAG, "yh NETWORK_STATE_CHANGED_ACTION -> scheduleAutoAttachTimerTask");
						scheduleAutoAttachTimerTask();
					} else if (state == NetworkInfo.State.DISCONNECTED) {
						PeerClientAdapter.getInstance(mContext).detachPeer();
						connected = false;
						if (autoAttachTask != null) {
							autoAttachTask.cancel();
							autoAttachTask = null;
						}
						notifyNotification(context, null, false, -1);
					}

					// Any state other than connected, such as connecting, also detaches the peer.
					if (!networkInfo.isConnected()) {
						Log.v(TAG, "detachPeer....");
						PeerClientAdapter.getInstance(mContext).detachPeer();
					}
				} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
					// A missing extra defaults to enabled, which only marks Wi-Fi as connected.
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
					if (state == WifiManager.WIFI_STATE_DISABLED) {
						connected = false;
						Log.v(TAG, "detachPeer....");
						PeerClientAdapter.getInstance(mContext).detachPeer();
					} else if (state == WifiManager.WIFI_STATE_ENABLED) {
						connected = true;
					}
				} else if (CONNECTION_IMAGE.equals(action)) {
					// The ';%s;' form puts the device id at field 1, the same place as in attach
					// peer info, so notifyNotification can split both the same way.
					String peerInfo = null;
					if (Main.getAttachPeerDevice() != null) {
						 peerInfo = String.format(";%s;", Main.getAttachPeerDevice().getDeviceId());
					}
					notifyNotification(context, peerInfo, false, IMAGE);
				} else if (CONNECTION_ACTION.equals(action)) {
					//设置intent
					setContentIntent(mNotifyType, mNotifyPosition, mNotifyName);
					// Rebuilds the playing notification from the values setParam stored: title,
					// play-button image and prev/next icons, then buttons and play state through
					// notifyNotification.
					if (mNotifyName != null) {
						setTitleTv(R.id.app_name_tv, mNotifyName);
					}
					if (mNotifyResId > 0) {
						setImageResId(R.id.notify_remoteplay, mNotifyResId);
					}
					setCurrentRemotePlayType(mNotifyType);
					String peerInfo = null;
					if (Main.getAttachPeerDevice() != null){
						peerInfo = String.format(";%s;", Main.getAttachPeerDevice().getDeviceId());
					}
					notifyNotification(context, peerInfo,mNotifyState, mNotifyType);
				}
			}
		};
		mContext.registerReceiver(mClientReceiver, intentFilter, Peer.BROADCAST_PERMISSION, null);
	}
	
	/**
	 * Saves an attached device in peer_config under its device id as ';ip;btMAC;name;time'. It
	 * keeps a saved btMAC and name and stamps the current time, with field 0 left empty. Example:
	 * 'c1;d1;n1' with no prior record stores key d1 as ';c1;;n1;<now>'.
	 */
	public static void saveConnectedDeciceInfo(String info, Context context) {
		String[] temp = info.split(";");
		if (temp != null && temp.length > 0) {
			if (Main.sp == null) {
				Main.sp = context.getSharedPreferences(
						"peer_config", Context.MODE_PRIVATE);
			}
			String oldInfo = Main.sp.getString(temp[1], "");
			String checkCode = "";
			String btMAC = "";
			String name = "";
			if (!"".equals(oldInfo)) {
				String[] temp1 = oldInfo.split(";");
				checkCode = temp1[1];
				btMAC = temp1[2];
				name = temp1[3];
			}
			String ip = temp[0];
			// Only a three-field peer info replaces the saved name.
			if (temp.length == 3) {
				String[] temp1 = info.split(";");
				name = temp1[2];
			}
			Main.sp.edit().putString(temp[1],
					";" + ip + ";" + btMAC + ";" + name + ";"
							+ System.currentTimeMillis()).commit();
		}
	}
	/**
	 * Restarts the version fetch, stopping any one still running.
	 */
	public void reGetRemoteSystemVersion() {
		if (getRemoteSystemVersionThread != null) {
			getRemoteSystemVersionThread.stopGet();
		}
		getRemoteSystemVersionThread = new GetRemoteSystemVersionThread();
		getRemoteSystemVersionThread.start();
	}
	
	/**
	 * Reads software and hardware versions from the attached peer up to 5 times, 500 ms apart,
	 * about 2.5 seconds in all. Each read overwrites the static fields, so the last read wins even
	 * if it is empty; stopGet ends the loop after the current round.
	 */
	class GetRemoteSystemVersionThread extends Thread {
		private boolean isGet = true;
		public GetRemoteSystemVersionThread() {
			isGet = true;
		}
		
		public void stopGet() {
			isGet = false;
		}
		@Override
		public void run() {
			int count = 5;
			while(isGet && count != 0) {
				count--;
				String tempSV = PeerClientAdapter.getInstance(mContext).getSoftwareVersion();
		    	remoteSystemSoftVersion = tempSV;
		    	String tempHV = PeerClientAdapter.getInstance(mContext).getHardwareVersion();
		    	remoteSystemHardVersion = tempHV;
		    	Log.d(TAG, "yh remote soft version = " + remoteSystemSoftVersion + "; remote hard version = " + remoteSystemHardVersion);
		    	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	    }
	}

	/**
	 * Shared with reAttachPeer, which cancels and nulls the timer once attached or once Wi-Fi is
	 * down; scheduleAutoAttachTimerTask makes a new timer when the field is null.
	 */
	private Timer autoAttachTimer = null;
	private AutoAttachTask autoAttachTask = null;
	
	/**
	 * 自动attach定时任务     
	 */
	private void scheduleAutoAttachTimerTask() {
		// Replaces any auto-attach task with a fresh one that first runs after 3 seconds and then
		// every 3 seconds on a daemon timer. A scheduling failure is printed and not retried.
		Log.i(TAG, "yh start scheduleAutoAttachTimerTask >>>");
		if (autoAttachTimer == null) {
			autoAttachTimer = new Timer(true);
		}
		if (autoAttachTask != null) {
			autoAttachTask.cancel();
		}
		try {
			autoAttachTimer.schedule(autoAttachTask = new AutoAttachTask(), 3000, 3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 自动attach任务
	 * 
	 */
	class AutoAttachTask extends TimerTask {

		/**
		 * Each run tries the newest saved device up to 3 times. The pass over all saved devices, 5
		 * seconds apart, runs only when isAttachMore is set.
		 */
		@Override
		public void run() {
			List<String> peerlist = getMyAttachPeerlist();
			int result = reAttachPeer(getMyLastAttachpeer(peerlist), 3);
			Log.d(TAG, "yh AutoAttachTask run ! reAttach result = " + result);
			if (result == -1 && isAttachMore){
				for (String peerInfo : peerlist) {
					result = reAttachPeer(peerInfo);
					if (result == 0) {
						break;
					}
					try {
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	
	private boolean isAttachMore = false;
	/**
	 * Single-try form used for the pass over all saved devices.
	 */
	private int reAttachPeer(String peerInfo){
		return reAttachPeer(peerInfo, 1);
	}
	
	/**
	 * Takes an entry from getMyAttachPeerlist, ';ip;btMAC;name;time;id', and reloads the record
	 * for that id so the freshest address is used. It returns 0 when a peer is already attached or
	 * the attach succeeds; otherwise it returns the last attach result, or -1. Example:
	 * ';c1;;n1;100;d1' attaches 'c1;d1;n1' with check code '' from field 0.
	 */
	private int reAttachPeer(String peerInfo,int retry){
		int result = -1;
		if (peerInfo != null){
			String[] info = peerInfo.split(";");
			String name, checkCode, peerId, attachpeerId, nid;
			// Fewer than six fields means the entry lacks its timestamp or id, and nothing is
			// tried.
			if (info.length >= 6){
				name = info[3];
				nid = info[5];
				peerInfo = mContext.getSharedPreferences("peer_config", Context.MODE_PRIVATE).getString(nid,"") + ";" + nid;
				Log.d(TAG, "yh reAttachPeer peerInfo = " + peerInfo);
				info = peerInfo.split(";");
				if (info.length >= 6){
					name = info[3];
					nid = info[5];
					attachpeerId = info[1];
					checkCode = info[0];
					for (int i = 0; i < retry; i++) {
						// Already attached, so the auto-attach timer is stopped and 0 is returned.
						if (PeerClientAdapter.getInstance(mContext).getAttachedPeerID() != null) {
							Log.i(TAG, "yh connected....");
							if (autoAttachTimer != null) {
								autoAttachTimer.cancel();
								autoAttachTimer = null;
							}
							result = 0;
							break;
						}
						//重试
						if (!"".equals(attachpeerId)) {
							peerId = attachpeerId + ";" + nid + ";" + name;
							result = PeerClientAdapter.getInstance(mContext).attachPeer(
									peerId, checkCode,Build.MODEL);
							Log.i(TAG, "yh auto attach to " + attachpeerId + " >>>> " + result);
						}
						// Retries after one second only while Wi-Fi is connected. Success, or
						// Wi-Fi being down, stops the timer, so no further runs happen until it is
						// scheduled again, e.g. on the next network connect.
						if (result != 0 && connected) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							if (autoAttachTimer != null) {
								autoAttachTimer.cancel();
								autoAttachTimer = null;
							}
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取自动attach上的最新设备id信息
	 * 
	 * @return
	 */
	private String getMyLastAttachpeer(List<String> list) {
		// Newest entry of the sorted list, or null when the list is null or empty.
		String peerInfo = null;
		if (list != null && list.size() > 0) {
			Log.d(TAG, "yh auto attach last peerInfo = " + list.get(0));
			peerInfo = list.get(0);
		}
		return peerInfo;
	}
	
	/**
	 * 获取auto attach列表
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<String> getMyAttachPeerlist() {
		// Lists each peer_config record as its value plus ';' and its key, newest first by the
		// timestamp in field 4; records with fewer than five fields compare equal to all others.
		// Example: {d1: ';c1;;n1;100', d2: ';c2;;n2;200'} gives [';c2;;n2;200;d2',
		// ';c1;;n1;100;d1'].
		HashMap<String, String> map = (HashMap<String, String>) mContext.getSharedPreferences("peer_config", Context.MODE_PRIVATE).getAll();
		List<Map.Entry<String, String>> l = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		Log.i(TAG, "map size=" + map.size() + ",list size=" + l.size());
		for (Map.Entry<String, String> entry : l) {
			Log.i(TAG, "key=" + (String) entry.getKey() + ",value="
					+ (String) entry.getValue());
		}
		// 按时间从大到小排序
		Collections.sort(l,
				new Comparator<Map.Entry<String, String>>() {
					@Override
					public int compare(Map.Entry<String, String> o1,
							Map.Entry<String, String> o2) {
						String[] arr2 = o2.getValue().split(";");
						String[] arr1 = o1.getValue().split(";");
						if (arr2.length > 4 && arr1.length > 4) {
							return Long.compare(Long.parseLong(arr2[4]), Long
									.parseLong(arr1[4]));
						}
						return 0;
					}
				});
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> e : l) {
			result.add(e.getValue() + ";" + e.getKey());
		}
		return result;
	}

	/**
	 * Type 1 attaches the peer as 'connId;deviceId;name' with an empty check code, then checks the
	 * result. Type 2 shows the connecting dialog and hands SSID, security and password to
	 * WifiUtil.addWifi; MSG_WIFI_CONNECTED then finishes the attach. Other types do nothing.
	 */
	class AttachThread extends Thread {
		PeerDevice apd;
		public AttachThread(PeerDevice attachDevice) {
			apd = attachDevice;
		}
		@Override
		public void run() {
			if (apd != null) {
				if (apd.getType() == 1) {
					PeerClientAdapter.getInstance(mContext).attachPeer(
							apd.getConnId() + ";" + apd.getDeviceId() + ";"
									+ apd.getName(), "",Build.MODEL);
					mHandler.sendEmptyMessage(MSG_CHECK_CONNECTION);
				} else if (apd.getType() == 2) {
					// Set before the join so MSG_WIFI_CONNECTED accepts this SSID.
					joinSsid = apd.getSsid();
					mHandler.obtainMessage(MSG_SHOW_CONNECTING_DIALOG, apd).sendToTarget();
					wifiUtil.addWifi(mContext, apd.getSsid(),
							apd.getSecurity(), apd.getPassword());
				}
			}
		}
	}

	/**
	 * Loops while isScan is true: start a scan, sleep SCAN_INTERVAL_TIME, and on every fourth pass
	 * ask the Handler to sweep stale devices. The constructor resets the counter and sets isScan;
	 * release clears isScan to end the loop.
	 */
	class ScanWifiThread extends Thread {
		public ScanWifiThread() {
			searchCount = 0;
			isScan = true;
		}

		@Override
		public void run() {
			while (isScan) {
				try {
					wifiUtil.startScan(mContext);
					searchCount++;
					Thread.sleep(SCAN_INTERVAL_TIME);
					if (searchCount == TO_CLEAR_COUNT) {
						searchCount = 0;
						mHandler.sendEmptyMessage(MSG_CLEAR_LIST);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds a new notification that cannot be swiped away and opens the
	 * com.solletia.nscreen.SETUP activity; the manager is fetched only once. It must run before
	 * notifyNotification or any set helper, since they all write into mNotification.
	 */
	private void createNotification() {
		Log.d(TAG, "----- createNotification -----");
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotification = new Notification();
		mNotification.icon = R.drawable.n_icon_gray;
		mNotification.flags = mNotification.flags | Notification.FLAG_ONGOING_EVENT;
	    mNotification.flags = mNotification.flags | Notification.FLAG_NO_CLEAR;
		
	    Intent intent = new Intent("com.solletia.nscreen.SETUP");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 设置Activity启动方式
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notification);
		mNotification.contentView = rv;
		mNotification.contentIntent = pi;
	}
	
	public int getPendingIntentActivityType() {
		return mPendingIntentActivityType;
	}
	
	public boolean getPendingIntentActivityChangByUser() {
		return mPendingIntentActivityChangByUser;
	}
	
	public void setPendingIntentActivityChangByUser(boolean pendingIntentActivityChangbyUser) {
		this.mPendingIntentActivityChangByUser = pendingIntentActivityChangbyUser;
	}
	
	/**
	 * Points the notification at the SETUP activity. With request code 0 and FLAG_UPDATE_CURRENT,
	 * the same PendingIntent is updated rather than a new one made. The media target lives in the
	 * pending-activity fields, updated only for non-DEFAULT types with a name.
	 */
	private void setContentIntent(int type, int pos, String name){
		Intent intent = new Intent("com.solletia.nscreen.SETUP");
		Log.d(TAG, " setContentIntent = type = " + type + " pos = " + pos + " name = " + name);
		if (type != DEFAULT && name != null) {
			setPendingIntentActivity(type, pos, name);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = pi;
	}
	
	private void setParam(int position, int type, String name, boolean bState, int resId){
		mNotifyPosition = position;
		mNotifyType = type;
		mNotifyName = name;
		mNotifyState = bState;
		mNotifyResId = resId;
	}
	
	private boolean isSamePosition(int pos){
		return pos == mNotifyPosition;
	}
	
	private boolean isSameType(int type){
		return type == mNotifyType;
	}
	
	/**
	 * Like the other isSame helpers, it compares one value with what setParam stored; here two
	 * null names also count as equal.
	 */
	private boolean isSameName(String newName){
		return (newName == null && mNotifyName == null) || (newName != null && newName.equals(mNotifyName));
	}
	
	private boolean isSameStart(boolean start){
		return start == mNotifyState;
	}
	
	private boolean isSameResId(int newResId) {
		return newResId == mNotifyResId;
	}
	
	/**
	 * Picks the layout. With bHide false on API 14 or newer, the controls and title show;
	 * otherwise the status layout shows the app name and the connection text, which comes from
	 * field 1 of peerInfo.
	 */
	private void hideApplicationName(boolean bHide, String peerInfo){
		if (!bHide && getSystemVersion()){ //4.0
			if (!bHide && getSystemVersion()){ //4.0
				setVisibleOrGone(R.id.notifyname, View.GONE);
				setVisibleOrGone(R.id.operation, View.VISIBLE);
				setVisibleOrGone(R.id.app_name_tv, View.VISIBLE);
			}
		} else {
			//设置状态栏
			setVisibleOrGone(R.id.notifyname, View.VISIBLE);
			setVisibleOrGone(R.id.operation, View.GONE);
			setVisibleOrGone(R.id.app_name_tv, View.GONE);
			// A known peer switches to the colored icon.
			if (peerInfo != null){
				mNotification.icon = R.drawable.n_icon;
				setTitleTv(R.id.state_tv, mContext.getString(R.string.connect_to_text) + peerInfo.split(";")[1]);
			} else {
				setTitleTv(R.id.state_tv, mContext.getString(R.string.no_connection));
			}
			setTitleTv(R.id.app_title_tv, mContext.getString(R.string.app_name));
		}
	}
	/**
	 * This helper, like setVisibleOrGone and setImageResId, does nothing when the notification or
	 * its content view is missing.
	 */
	private void setTitleTv(int resId, String text){
		if (mNotification != null){
			if (mNotification.contentView != null){
				mNotification.contentView.setTextViewText(resId, text);
			}
		}
	}
	
	private void setVisibleOrGone(int id, int visible){
		if (mNotification != null){
			if (mNotification.contentView != null){
				mNotification.contentView.setViewVisibility(id, visible);
			}
		}
	}
	
	/**
	 * Picks prev/next icons by media kind; unknown kinds, DEFAULT included, keep the video icons.
	 */
	private void setCurrentRemotePlayType(int remoteType){
		int prevResId = R.drawable.video_prev_x;
		int nextResId = R.drawable.video_next_x;
		switch(remoteType){
			case MUSIC:
				prevResId = R.drawable.music_video_prev;
				nextResId = R.drawable.music_video_next;
				break;
			case IMAGE:
				prevResId = R.drawable.media_image_prev;
				nextResId = R.drawable.media_image_next;
				break;
			case VIDEO:
				prevResId = R.drawable.video_prev_x;
				nextResId = R.drawable.video_next_x;
				break;
		}
		setImageResId(R.id.notify_nextplay, nextResId);
		setImageResId(R.id.notify_prevplay, prevResId);
	}
	
	private void setImageResId(int buttonId, int resId){
		if (mNotification != null){
			if (mNotification.contentView != null){
				mNotification.contentView.setImageViewResource(buttonId, resId);
			}
		}
	}
	
	/**
	 * Applies connection or playing state to the shared notification and reposts it under
	 * NOTIFICATION_ID. In non-playing mode, a null peerInfo gives the gray icon and no-connection
	 * text; otherwise field 1 names the device, e.g. ';d1;' shows d1.
	 */
	private void notifyNotification(Context context, String peerInfo , boolean bPlay, int type){
		Log.d(TAG, " notifyNotification peerInfo = " + peerInfo + " bPlay = " + bPlay);
		mPlay = bPlay;
		if(!mPlay) {
			// IMAGE keeps the content intent set by sendRemotePlayUIBroadcast; other types reset
			// it to plain SETUP.
			if (type != IMAGE) {
				setContentIntent(DEFAULT, -1, null);
			}
			//设置状态栏
			if (peerInfo == null){
				mNotification.icon = R.drawable.n_icon_gray;
				setTitleTv(R.id.state_tv, context.getString(R.string.no_connection));
			} else {
				mNotification.icon = R.drawable.n_icon;
				setTitleTv(R.id.state_tv, context.getString(R.string.connect_to_text) + peerInfo.split(";")[1]);
			}
			hideApplicationName(true, peerInfo);
		} else {
			// Playing mode shows the controls and wires their buttons to broadcasts.
			hideApplicationName(false, peerInfo);
			notifyNotification(context, type);
		}
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	/**
	 * True on API 14 and newer, where the control layout is used.
	 */
	private boolean getSystemVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * Video uses the rewind, forward, play and stop actions; every other type uses the music
	 * actions. Each PendingIntent has request code 0 and no flags, so different actions keep them
	 * apart, while the three NORESPONSE buttons share one.
	 */
	private void notifyNotification(Context context, int type){
		String PREV_ACTION = MUSIC_PREV_ACTION;
		String NEXT_ACTION = MUSIC_NEXT_ACTION;
		String PLAY_ACTION = MUSIC_PLAY_ACTION;
		String STOP_ACTION = MUSIC_STOP_ACTION;
		if(type == VIDEO) {
			PREV_ACTION = VIDEO_REWIND_ACTION;
			NEXT_ACTION = VIDEO_FORWARD_ACTION;
			PLAY_ACTION = VIDEO_PLAY_ACTION;
			STOP_ACTION = VIDEO_STOP_ACTION;
		}
		mNotification.contentView.setOnClickPendingIntent(R.id.notify_prevplay, PendingIntent.getBroadcast(context, 0,new Intent(PREV_ACTION), 0));
		mNotification.contentView.setOnClickPendingIntent(R.id.notify_nextplay, PendingIntent.getBroadcast(context, 0,new Intent(NEXT_ACTION), 0));
		mNotification.contentView.setOnClickPendingIntent(R.id.notify_remoteplay, PendingIntent.getBroadcast(context, 0,new Intent(PLAY_ACTION), 0));
		mNotification.contentView.setOnClickPendingIntent(R.id.notify_mini_stop, PendingIntent.getBroadcast(context, 0,new Intent(STOP_ACTION), 0));
		mNotification.contentView.setOnClickPendingIntent(R.id.app_name_tv, PendingIntent.getBroadcast(context, 0,new Intent(NORESPONSE_ACTION), 0));
		mNotification.contentView.setOnClickPendingIntent(R.id.operation, PendingIntent.getBroadcast(context, 0,new Intent(NORESPONSE_ACTION), 0));
		mNotification.contentView.setOnClickPendingIntent(R.id.operations, PendingIntent.getBroadcast(context, 0,new Intent(NORESPONSE_ACTION), 0));
	}

	/**
	 * Empty strings are reported as null, the same as values not yet read.
	 */
	public String getRemoteSystemSoftVersion() {
		return remoteSystemSoftVersion != null && !"".equals(remoteSystemSoftVersion) ? remoteSystemSoftVersion : null;
	}
	
	public String getRemoteSystemHardVersion() {
		return remoteSystemHardVersion != null && !"".equals(remoteSystemHardVersion) ? remoteSystemHardVersion : null;
	}
	
	/**
	 * Joins the dot-separated parts and parses them as one int, e.g. '1.2.10' becomes 1210. Null,
	 * empty, non-numeric or too-large strings give 0.
	 */
	public int changeVersionStrToInt(String version) {
		if (version == null || "".equals(version)) {
			return 0;
		} else {
			String[] split = version.split("\\.");
			StringBuilder sb = new StringBuilder(version.length());
			for (String s : split) {
				sb.append(s);
			}
			try {
				return Integer.valueOf(sb.toString());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	/**
	 * True only when a record exists in peer_config and the wifi_isconfig_state flag is set. It
	 * also creates Main.sp_config on first use, the preferences getPeerPassword reads.
	 */
	public static boolean isConfig(Context context) {
		boolean isConfig = false;
		if (Main.sp_config == null) {
			Main.sp_config = context.getSharedPreferences(
					"wifi_isconfig", Context.MODE_PRIVATE);
		}
		if (getTheLastDeviceId(context) != null) {
			isConfig = Main.sp_config.getBoolean(
					"wifi_isconfig_state", false);
		}
		return isConfig;
	}
	
	/**
	 * Returns the key of the newest peer_config record by the timestamp in field 4, or null when
	 * there are no records. Example: {d1: ';c1;;n1;100', d2: ';c2;;n2;200'} returns d2.
	 */
	@SuppressWarnings("unchecked")
	public static String getTheLastDeviceId(Context mContext){
		HashMap<String, String> map = (HashMap<String, String>) mContext.getSharedPreferences("peer_config", Context.MODE_PRIVATE).getAll();
		List<Map.Entry<String, String>> l = new ArrayList<Map.Entry<String,String>>(map.entrySet());
		//按时间从大到小排序
		Collections.sort(l, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1,
					Map.Entry<String, String> o2) { 
				String[] arr2 = o2.getValue().split(";");
				String[] arr1 = o1.getValue().split(";");
				if(arr2.length > 4 && arr1.length > 4)
					return Long.compare(Long.parseLong(arr2[4]), Long.parseLong(arr1[4]));
				return 0;
			}
        });
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> e : l) {
			result.add(e.getKey());
		}
		String lastID = null;
		if (result.size() > 0) {
			lastID = result.get(0);
		}
		return lastID;
	}
	
	/**
	 * Configured and attached returns CONNECT_STATE_OK. Configured but detached returns
	 * CONNECT_STATE_BROKEN_RECONNECT, remembers tag for the listener and starts one reconnect
	 * unless one is already running. Not configured returns CONNECT_STATE_BROKEN and opens
	 * NoviceWizard.
	 */
	public int checkConnection(Context context, String tag){
		int result = CONNECT_STATE_BROKEN_RECONNECT;
		if (isConfig(context)) {
			String pid = PeerClientAdapter.getInstance(context).getAttachedPeerID();
			if (pid != null && !"".equals(pid)){
				result = CONNECT_STATE_OK;
			}
			//当前连接断开时，进行重连操作
			if (result == CONNECT_STATE_BROKEN_RECONNECT) {
				connectTag = tag;
				if (!isCheckingConnection) {
					isCheckingConnection = true;
					reconnectDevice(context);
				}
			} 
		} else {
			result = CONNECT_STATE_BROKEN;//未配置，进入配置设备界面
			context.startActivity(new Intent(context, NoviceWizard.class));
		}
		return result;
	}

	/**
	 * Looks for the newest saved device first among peers, attaching it directly as type 1. Then,
	 * when isChangeWifi is set, it searches the hotspots and joins a match as type 2 with its
	 * saved or SSID password. With no match the check ends: a toast if no hotspots were seen, else
	 * the device-list broadcast.
	 */
	public void reconnectDevice(Context context) {
		String lastDeviceId = getLastDeviceId(context);
		PeerDevice cpd = null;
		for (PeerDevice p : deviceList) {
			if (p.getDeviceId().equals(lastDeviceId)) {
				cpd = p;
				cpd.setType(1);
				break;
			}
		}
		if (cpd != null) {
			new AttachThread(cpd).start();
		} else {
			if (isChangeWifi) {
				// The waiting tag is dropped before a hotspot join, so sendCheckConnectionResult
				// will not call the listener for this attempt.
				connectTag = null;
				isCheckingConnection = true;
				for (PeerDevice p : wifiList) {
					if (p.getDeviceId().equals(lastDeviceId)) {
						cpd = p;
						cpd.setType(2);
						break;
					}
				}
				if (cpd != null) {
					String pwd = getPeerPassword(cpd.getSsid());
					if (pwd == null) {
						cpd.setPassword(cpd.getSsid());
					} else {
						cpd.setPassword(pwd);
					}
					new AttachThread(cpd).start();
				} else {
					isCheckingConnection = false;
					if (wifiList.size() == 0) {
						Main.showGlobalToast(context, context.getString(R.string.network_connect_exception_and_check));
					} else {
						context.sendBroadcast(new Intent(ACTION_SHOW_DEVICE_LIST_DIALOG));
					}
				}
			} else {
				isCheckingConnection = false;
			}
		}
	}
	
	/**
	 * Calls the listener once per waiting tag, then clears the tag. The in-progress flag is
	 * cleared even when no one is waiting.
	 */
	private void sendCheckConnectionResult(boolean connectState){
		if (dcrl != null && connectTag != null) {
			dcrl.OnConnectResult(connectState, connectTag);
			connectTag = null;
		}
		isCheckingConnection = false;
	}
	
	/**
	 * Same lookup as getTheLastDeviceId: the key with the largest field-4 timestamp, or null for
	 * empty preferences.
	 */
	@SuppressWarnings("unchecked")
	public static String getLastDeviceId(Context mContext){
		HashMap<String, String> map = (HashMap<String, String>) mContext.getSharedPreferences("peer_config", Context.MODE_PRIVATE).getAll();
		List<Map.Entry<String, String>> l = new ArrayList<Map.Entry<String,String>>(map.entrySet());
		//按时间从大到小排序
		Collections.sort(l, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1,
					Map.Entry<String, String> o2) { 
				String[] arr2 = o2.getValue().split(";");
				String[] arr1 = o1.getValue().split(";");
				if(arr2.length > 4 && arr1.length > 4)
					return Long.compare(Long.parseLong(arr2[4]), Long.parseLong(arr1[4]));
				return 0;
			}
        });
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> e : l) {
			result.add(e.getKey());
		}
		String lastID = null;
		if (result.size() > 0) {
			lastID = result.get(0);
		}
		return lastID;
	}
	
	/**
	 * 获取手机所连接的wifi网络名字
	 * @param context
	 * @return
	 */
	public static String getHostWifiName(Context context){
		// Returns the current SSID with one pair of surrounding quotes removed, e.g. '"abc"'
		// becomes abc, while unquoted names stay as they are. Any exception gives null.
		String ssid = null;
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wm.getConnectionInfo();
			ssid = winfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ssid;
	}
	
	/**
	 * 获取配置过的设备的密码
	 * @param pid
	 * @return
	 */
	private String getPeerPassword(String pid) {
		// Looks up the SSID in the wifi_isconfig preferences and returns field 0 of the stored
		// value. A missing entry or empty field gives null, and callers then use the SSID itself
		// as the password.
		String s = null;
		if (pid != null && !"".equals(pid)) {
			String peerInfo = Main.sp_config.getString(pid, "");
			if (!"".equals(peerInfo)) {
				s = peerInfo.split(";")[0];
				if (s != null && "".equals(s)) {
					s = null;
				}
			}
		}
		return s;
	}
	
	/**
	 * Only one listener is kept; a later call replaces it.
	 */
	public void setDeviceConnectResultListener(DeviceConnectResultListener dcrl, String tag) {
		this.dcrl = dcrl;
	}
	
	/**
	 * Rewrites a saved record only when the peer's connection id differs from the saved address.
	 * It keeps the check code, btMAC and timestamp, so the record's order is unchanged, and takes
	 * the new name. Example: ';c1;;n1;100' with peer 'c2', 'n2' becomes ';c2;;n2;100'. Short or
	 * malformed records are logged and left as they are.
	 */
	public static void updateSavedPeerDeviceInfo(PeerDevice pd, Context mContext){
		if(Main.sp == null){
			Main.sp = mContext.getSharedPreferences("peer_config", Context.MODE_PRIVATE);
		}
		String oldInfo = Main.sp.getString(pd.getDeviceId(), "");
		if(!"".equals(oldInfo)){
			try {
				String[] temp = oldInfo.split(";");
				String checkCode = temp[0];
				String oldIp = temp[1];
				String btMAC = temp[2];
				String name = temp[3];
				long time = Long.parseLong(temp[4]);
				String newIp = pd.getConnId();
				String name2 = pd.getName();
				if(!oldIp.equals(newIp)){
					Main.sp.edit().putString(pd.getDeviceId(), checkCode + ";" + newIp + ";" + btMAC + ";" + name2 + ";" + time).commit();
				}
			} catch (Exception e) {
				Log.d(TAG, "------ SAVE DEVICE ERROR ------");
			}
		}
	}
	
	/**
	 * Registers the peer listener again and runs MSG_CHECK_APPLICATION_CONNECTION after 5 seconds,
	 * giving scans and peer messages time to fill the lists.
	 */
	public void checkAppConnection() {
		if (this.mHandler == null) {
			initHandler();
		}
		initPeerDeviceListener(mContext);
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_APPLICATION_CONNECTION, 1000 * 5);
	}
	
	private ChangeConnectionToAPTask mChangeConnectionToAPTask = null;
	
	/**
	 * One-shot task run 15 seconds after a detach. If still detached with a saved device, it joins
	 * the hotspot whose SSID equals the saved device id, using its saved or SSID password; in
	 * every other case it cancels itself and clears changeWifiTimer.
	 */
	class ChangeConnectionToAPTask extends TimerTask {

		/**
		 * Nulling changeWifiTimer lets scheduleCheangeWifiTimerTask schedule again on the next
		 * detach.
		 */
		private void cancelTimer() {
			cancel();
			if (changeWifiTimer != null) {
				changeWifiTimer.cancel();
			}
			changeWifiTimer = null;
		}

		@Override
		public void run() {
			String aid = PeerClientAdapter.getInstance(mContext).getAttachedPeerID();
			Log.d(TAG, "yh auto change wifi aid = " + aid);
			if (aid == null) {
				String lastId = getLastDeviceId(mContext);
				PeerDevice changePD = null;
				if (lastId == null || "".equals(lastId)) {
					cancelTimer();
				} else {
					for (PeerDevice p : wifiList){
						if (p.getSsid().equals(lastId)){
							changePD = p;
							break;
						}
					}
					Log.d(TAG, "yh auto change wifi peerdevice = null ? " + (changePD == null));
					if (changePD != null) {
						String pwd = getPeerPassword(changePD.getSsid());
						if (pwd == null) {
							changePD.setPassword(changePD.getSsid());
						} else {
							changePD.setPassword(pwd);
						}
						// After a join the timer field stays set, so later detaches schedule no
						// new switch until PEER_ATTACH or release clears it.
						wifiUtil.addWifi(mContext, changePD.getSsid(), changePD.getSecurity(), changePD.getPassword());
					} else {
						cancelTimer();
					}
				}
			} else {
				cancelTimer();
			}
		}

	}
	
	private Timer changeWifiTimer = null;
	/**
	 * Schedules a switch only if none is pending; the check is on the timer field, not the task.
	 */
	private void scheduleCheangeWifiTimerTask() {
		if (changeWifiTimer == null) {
			Log.i(TAG, "yh start scheduleCheangeWifiTimerTask >>>");
			changeWifiTimer = new Timer(true);
			if (mChangeConnectionToAPTask != null){
				mChangeConnectionToAPTask.cancel();
			}
			try {
				changeWifiTimer.schedule(mChangeConnectionToAPTask = new ChangeConnectionToAPTask(), 1000 * 15);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void changeWifiToDevice() {
		new Thread() {
			@Override
			public void run() {
				List<PeerDevice> checkList = new Vector<PeerDevice>();
				PeerDevice bpd = null;
				int count = 0;
				while(bpd == null) {
					int nLevel = 0;
					checkList.clear();
					checkList.addAll(wifiList);
					for (PeerDevice pdc : checkList) {
						if (pdc.getLevel() > nLevel) {
							nLevel = pdc.getLevel();
							bpd = pdc;
						}
					}
					count++;
					if (count > 20){
						break;
					}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (bpd != null) {
					String pwd = getPeerPassword(bpd.getSsid());
					if (pwd == null) {
						bpd.setPassword(bpd.getSsid());
					} else {
						bpd.setPassword(pwd);
					}
					new AttachThread(bpd).start();
				}
			}
		}.start();
	}
	
	/**
	 * Receives the result of a check started by checkConnection, with the caller's tag.
	 */
	public interface DeviceConnectResultListener {
		public void OnConnectResult(boolean connectState, String tag);
	}
}

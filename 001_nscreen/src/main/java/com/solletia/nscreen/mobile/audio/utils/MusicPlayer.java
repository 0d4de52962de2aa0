package com.solletia.nscreen.mobile.audio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.audio.ui.RemotePlayActivity;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.Audio;
import com.solletia.nscreen.mobile.dapingmu.bean.RemoteMedia;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.utils.FileUtils;
import com.solletia.nscreen.mobile.utils.MediaNoticeUtils;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * MusicPlayer （远程播放音乐）
 */
public class MusicPlayer {

	private static final String TAG = "MusicPlayer";
	public Context mContext = null;
	public static final String META_CHANGED = "com.solletia.music.metachanged";
	/**
	 * Snapshot of the audio list size, taken only in open(); until open runs it stays 0, so
	 * prevRemote and nextRemote just log "No play queue".
	 */
	private int mPlayListLen = 0;
	/**
	 * -1 means no list song is current: getCurrentyAudio returns null and the getters return "",
	 * -1 or the defaults; playRemoteMusic sets it back to -1.
	 */
	public int mPlayPos = -1;

	/**
	 * The only message code the looper handler acts on.
	 */
	private final int START_MUSIC = 0;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private LooperThread mThread = null;
	/**
	 * Volatile because the looper thread writes it while initRemoteAdapter spins on it and
	 * startRemoteApp reads it from other threads.
	 */
	private volatile Handler mHandler;
	/**
	 * URL of the last song request sent; parsePlayInfo2 compares it with the reported url to
	 * decide isDiffSong.
	 */
	private String lastPlaySongPath = null;
	/**
	 * While true, remotePlay and playRemoteMusic send a new request even if the remote is already
	 * playing; they clear it once they send.
	 */
	public boolean isDiffSong = false;// 判断是否同一首歌
	public boolean isRmoteServerRuning = false;
	private static MusicPlayer mMusicPlayer = null;
	private MusicUtils mMusicUtils;
	/**
	 * Pending command to replay once a reconnect for "tag_media_music" succeeds; DEFAULT means
	 * nothing pending.
	 */
	public static MUSIC_PLAY_TYPE mLastMusicPlayType = MUSIC_PLAY_TYPE.DEFAULT;
	/**
	 * Media saved while disconnected so the reconnect listener can pass it to playRemoteMusic.
	 */
	private volatile RemoteMedia musicRemoteMedia;

	/**
	 * Locks are taken first, then init() blocks until the looper thread has created mHandler, so
	 * the instance is usable when the constructor returns.
	 */
	private MusicPlayer(Context context, MusicUtils musicUtils) {
		mContext = context;
		mMusicUtils = musicUtils;
		registerLocker();
		init();
	}

	/**
	 * Only the first call's context and MusicUtils are kept; arguments to later calls are ignored.
	 */
	public static MusicPlayer getInstance(Context context, MusicUtils musicUtils) {
		if (mMusicPlayer == null) {
			mMusicPlayer = new MusicPlayer(context, musicUtils);
		}
		return mMusicPlayer;
	}

	/**
	 * Returns null, after logging, when the two-argument overload has not run yet.
	 */
	public static MusicPlayer getInstance() {
		if (mMusicPlayer == null) {
			Log.d(TAG, "MusicPlayer getInstance is null!!!");
		}
		return mMusicPlayer;
	}

	public void init() {
		Log.d(TAG, "===========init");
		initRemoteAdapter();

	}

	/**
	 * The wake lock is not reference counted, so one release frees it however often it was
	 * acquired. The Wi-Fi lock is reference counted but is acquired only when not held, so one
	 * release in clean() frees it.
	 */
	private void registerLocker() {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			if (mWakeLock == null) {
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
						.getName());
				mWakeLock.setReferenceCounted(false);
			}
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		}
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			if (mWifiLock == null) {
				mWifiLock = wm.createWifiLock("WifiService");
				mWifiLock.setReferenceCounted(true);
			}
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
		}
	}

	/**
	 * Stops the remote app and resets status through releaseRemoteAdapter before dropping the
	 * locks.
	 */
	public void clean() {
		Log.d(TAG, "=========== clean");
		releaseRemoteAdapter();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	// 以粘性广播通知当前曲目信息
	private void notifyChange(String what) {
		Log.d(TAG, "notifyChange what " + what);
		Intent i = new Intent(what);
		// Id is -1 and the strings are "" when mPlayPos is -1.
		i.putExtra("id", Long.valueOf(getAudioId()));
		i.putExtra("artist", getArtistName());
		i.putExtra("album", getAlbumName());
		i.putExtra("track", getTrackName());
		getBaseContext().sendStickyBroadcast(i);
	}

	/**
	 * Marks the song as changed and sets the play list position.
	 */
	public void open(int position) throws RemoteException {
		// A negative position keeps the previous mPlayPos. Example: a list of 10 and position 3
		// give mPlayPos 3 and mPlayListLen 10. isDiffSong is set so the next remotePlay sends a
		// request even if the remote is playing.
		synchronized (this) {
			isDiffSong = true;
			setCurrPositionRemote(0);
			mPlayListLen = Music_Video.getImageAudioList().getCount();
			if (position >= 0) {
				mPlayPos = position;
			}

		}
	}

	/**
	 * Plays the previous song of the list remotely.
	 */
	public void prevRemote() {
		// Only connection state 0 acts; -1 records PREV for replay after reconnect, and other
		// values do nothing.
		LOG.d(TAG, "prev()");
		registerMusicReConnection();
		int connectState = connectionState();
		if (connectState == 0) {
			isDiffSong = true;
			synchronized (this) {
				setCurrPositionRemote(0);
				if (mPlayListLen <= 0) {
					Log.d(TAG, "No play queue");
				} else {
					// Wraps backwards: with a list of 5, position 0 (or -1) becomes 4.
					if (mPlayPos > 0) {
						mPlayPos--;
					} else {
						mPlayPos = mPlayListLen - 1;
					}
					remotePlay(0);
					notifyChange(META_CHANGED);
				}
			}
		} else if (connectState == -1) {
			mLastMusicPlayType = MUSIC_PLAY_TYPE.PREV;
		}
	}

	/**
	 * Plays the next song of the list remotely.
	 */
	public void nextRemote() {
		LOG.d(TAG, "next()");
		registerMusicReConnection();
		int connectState = connectionState();
		if (connectState == 0) {
			isDiffSong = true;
			synchronized (this) {
				setCurrPositionRemote(0);
				if (mPlayListLen <= 0) {
					Log.d(TAG, "No play queue");
				} else {
					// Wraps forwards: with a list of 5, position 4 becomes 0, and -1 becomes 0
					// through the increment.
					if (mPlayPos >= mPlayListLen - 1) {
						mPlayPos = 0;
					} else {
						mPlayPos++;
					}
					remotePlay(0);
					notifyChange(META_CHANGED);
				}
			}
		} else if (connectState == -1) {
			mLastMusicPlayType = MUSIC_PLAY_TYPE.NEXT;
		}
	}

	/**
	 * Callers act only on 0, which sends the command now, and -1, which stores it for the
	 * reconnect listener.
	 */
	private int connectionState() {
		return ConnectionTools.getInstance(mContext).checkConnection(mContext, "tag_media_music");
	}

	/**
	 * Reads the live list on every call, so mPlayPos must be in range of the list as it is now,
	 * not only as it was when open() ran.
	 */
	private Audio getCurrentyAudio() {
		if (mPlayPos != -1) {
			return Music_Video.getImageAudioList().getImageAt(mPlayPos);
		} else {
			return null;
		}
	}

	/**
	 * Returns the id of the current song
	 */
	public long getAudioId() {
		// These getters share the instance lock with open, prevRemote and nextRemote, so mPlayPos
		// cannot move between the null check and the read.
		synchronized (this) {
			if (getCurrentyAudio() == null) {
				return -1;
			}
			return getCurrentyAudio().getId();
		}
	}

	/**
	 * Returns the current play list position
	 */
	public int getQueuePosition() {
		synchronized (this) {
			return mPlayPos;
		}
	}

	/**
	 * Returns the artist name of the current song
	 */
	private String getArtistName() {
		synchronized (this) {
			if (getCurrentyAudio() == null) {
				return "";
			}
			// MediaStore's placeholder artist is replaced by the app's localized "unknown artist"
			// string.
			if (getCurrentyAudio().getArtist().equals(MediaStore.UNKNOWN_STRING)) {
				return mContext.getString(R.string.unknown_artist_name);
			}
			return getCurrentyAudio().getArtist();
		}
	}

	private String getAlbumName() {
		synchronized (this) {
			if (getCurrentyAudio() == null) {
				return "";
			}
			return getCurrentyAudio().getAlbum();
		}
	}

	/**
	 * Returns the album ID of the current song.
	 */
	private long getAlbumId() {
		synchronized (this) {
			if (getCurrentyAudio() == null) {
				return -1;
			}
			return getCurrentyAudio().getAlbumId();
		}
	}

	/**
	 * Returns the song name of the current song
	 */
	public String getTrackName() {
		synchronized (this) {
			if (getCurrentyAudio() == null) {
				return "";
			}
			return getCurrentyAudio().getDisplayName(false);
		}
	}

	private String getSongFilePath() {
		synchronized (this) {
			if (getCurrentyAudio() == null) {
				return "";
			}
			return getCurrentyAudio().getDataPath();

		}

	}

	private String getSongFilePath(String ip) {
		synchronized (this) {
			String localPath = getSongFilePath();
			StringBuffer path = new StringBuffer();
			path.append("http://");
			path.append(ip);
			path.append(":");
			path.append(FileUtils.HTTPSERVER_PORT);
			path.append(CommonUtils.urlEncode(localPath));
			return path.toString();
		}

	}

	/**
	 * Remote status fields written by the parsers and zeroed by resetRemoteData; track name, IP
	 * and protocol survive a reset.
	 */
	private int currPositionRemote = 0;
	private int totalPositionRemote = 0;
	private boolean isPlayingRemote = false;
	private boolean isPlayComplete = false;
	private String remoteProtocol;
	private String remotePlatform;
	private String remoteApp;
	private String remoteDeviceId;
	private String remoteTrackName = null;
	private String remoteIp = "";

	//是否自动切换下一首
	public boolean isAutoChange = true;
	//是否播放完毕
	public boolean isReceiveFinished = false;
	//是否需要改变臂章
	public boolean isReceiveInfo = true;

	private void setCurrPositionRemote(int currPositionRemote) {
		this.currPositionRemote = currPositionRemote;
	}

	private void initRemoteAdapter() {
		LOG.d(TAG, "initRemoteAdapter");
		// A second init() starts another thread whose handler later replaces mHandler; the wait
		// below ends at once because mHandler is already set.
		mThread = new LooperThread();
		if (Thread.State.NEW.equals(mThread.getState())) {
			mThread.start();
		}
		// Play requests go through the thread's handler, so it has to exist before one is made.
		while (mHandler == null) {
			Thread.yield();
		}
	}

	/**
	 * Legacy format split on ';': 0 duration, 1 position, 2 server running, 3 URL-encoded track
	 * URL, 4 type, 5 "playing#complete", optional 6 protocol. A status starting with "END;" resets
	 * state and stops the remote notification. Statuses arriving while the minibar is seeking are
	 * dropped so they don't overwrite the user's drag.
	 */
	public void musicOnInfoReceive(String playerInfo) {
		if (playerInfo == null || "".equals(playerInfo)) {
			return;
		}
		if (playerInfo.trim().startsWith("END;")) {
			resetRemoteData();
			if (mMusicUtils != null) {
				mMusicUtils.updateMiniData();
				if (ConnectionTools.getInstance(mContext).getRemotePlay()) {
					mMusicUtils.stopRemoteNotification();
				}
			}
		} else if (!mMusicUtils.minibarIsSeeking) {
			String[] commons = playerInfo.split(";");
			// Any type other than "music" clears the music state so another media's status is not
			// shown as a song.
			if (!"music".equals(commons[4])) {
				resetRemoteData();
				mMusicUtils.updateMiniData();
				return;
			}
			parsePlayInfo(commons);
			mMusicUtils.updateMiniData();
			// 通知到切换到音乐页面
			if (isReceiveInfo && isThirdToRemote()) {
				// 切换到音乐臂章
				isDiffSong = true;
				isReceiveInfo = false;
				Intent intent = new Intent(mContext, RemotePlayActivity.class);
				Message msg = new Message();
				msg.obj = new Object[] { mContext, intent, "tag_media_music" };
				MediaNoticeUtils.H_CHANGTAB.sendMessage(msg);
			}
			if (mMusicUtils.isChange) {
				mMusicUtils.H.sendEmptyMessage(4);
			}

			//播放完自动下一首
			if (!isThirdToRemote() && isAutoChange && isPlayComplete && !isReceiveFinished) {
				new Thread("next songs") {
					public void run() {
						// isAutoChange is false while advancing; remotePlay sets it true again
						// when a song is sent.
						isAutoChange = false;
						isPlayComplete = false;
						isReceiveFinished = true;
						nextRemote();
						isAutoChange = true;
						mMusicUtils.H.sendEmptyMessage(3);
						mMusicUtils.H.sendEmptyMessage(4);
					}
				}.start();
			}
		}
	}

	/**
	 * 新的信息接受方式
	 * @param playerInfo
	 */
	public void musicOnInfoReceive2(String playerInfo) {
		if (playerInfo == null || "".equals(playerInfo)) {
			return;
		}
		if (playerInfo.startsWith("END;")) {
			resetRemoteData();
			if (mMusicUtils != null) {
				mMusicUtils.updateMiniData();
				if (ConnectionTools.getInstance(mContext).getRemotePlay()) {
					mMusicUtils.stopRemoteNotification();
				}
			}
		} else if (!mMusicUtils.minibarIsSeeking) {
			String[] commons = playerInfo.split("\n");

			HashMap<String, String> commonsMap = new HashMap<String, String>();
			parsePlayInfo21(commons, commonsMap);
			if (!"music".equals(commonsMap.get("type"))) {
				resetRemoteData();
				mMusicUtils.updateMiniData();
				return;
			}
			parsePlayInfo2(commonsMap);
			mMusicUtils.updateMiniData();

			// 通知到切换到音乐页面
			if (isReceiveInfo && (isThirdToRemote() || commonsMap.get("url").startsWith("file://"))) {
				// 切换到音乐臂章
				isDiffSong = true;
				VideoUtils.getInstance().playFileRemote = null;
				isReceiveInfo = false;
				Intent intent = new Intent(mContext, RemotePlayActivity.class);
				Message msg = new Message();
				msg.obj = new Object[] { mContext, intent, "tag_media_music" };
				MediaNoticeUtils.H_CHANGTAB.sendMessage(msg);
			}

			if (mMusicUtils.isChange) {
				mMusicUtils.H.sendEmptyMessage(4);
			}

			//播放完自动下一首
			if (!isThirdToRemote() && isAutoChange && isPlayComplete && !isReceiveFinished) {
				new Thread("next songs") {
					public void run() {
						isAutoChange = false;
						isPlayComplete = false;
						isReceiveFinished = true;
						// Playtype 4353 steps the local list through nextRemote; 4354 asks
						// Music_Video for the next "music" media and plays it. Any other value
						// sends nothing, but the flags and UI messages below still run.
						switch (Music_Video.playType) {
						case 4353:
							nextRemote();
							break;
						case 4354:
							Log.d(TAG, "yh remote request next music >> getNextMediaByType(RemoteMedia.TYPE_MUSIC)");
							try {
								if (Music_Video.playType == 4354) {
									RemoteMedia rm = Music_Video.getNextMediaByType("music");
									if (rm != null) {
										playRemoteMusic(rm);
									} else {
										Log.e(TAG, "yh get next music = null");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
						isAutoChange = true;
						mMusicUtils.H.sendEmptyMessage(3);
						mMusicUtils.H.sendEmptyMessage(4);
					}
				}.start();
			}
		}
	}

	/**
	 * Counts consecutive status reports that disagree with a pending seek; the fourth disagreement
	 * gives up and accepts the reported position.
	 */
	private int errorMsgTimes = 0;
	/**
	 * LASTSEEKFORWARD or LASTSEEKPREVIOUS makes the parsers keep showing lastSeekTime until the
	 * remote confirms the jump.
	 */
	int lastSeekDirection = -1;
	int lastSeekTime = 0;

	public static final int LASTSEEKFORWARD = 1;
	public static final int LASTSEEKPREVIOUS = 2;
	public static final int NOSEEK = -1;

	/**
	 * Forward seek: a report ≥ lastSeekTime is accepted. Otherwise lastSeekTime is shown for up to
	 * three reports. Example: with lastSeekTime 120, reports 80, 85 and 90 each show 120, and a
	 * fourth, 95, is accepted and clears the seek state. Backward seek accepts a report below the
	 * currently shown position.
	 */
	private void parsePlayInfo(String[] commons) {
		totalPositionRemote = Integer.valueOf(commons[0]);
		if (lastSeekDirection == LASTSEEKFORWARD) {
			if (Integer.valueOf(commons[1]) >= lastSeekTime) {
				currPositionRemote = Integer.valueOf(commons[1]);
				errorMsgTimes = 0;
				lastSeekTime = 0;
				lastSeekDirection = NOSEEK;
			} else {
				errorMsgTimes++;
				if (errorMsgTimes > 3) {
					errorMsgTimes = 0;
					currPositionRemote = Integer.valueOf(commons[1]);
					lastSeekTime = 0;
					lastSeekDirection = NOSEEK;
				} else {
					currPositionRemote = lastSeekTime;
				}
			}
		} else if (lastSeekDirection == LASTSEEKPREVIOUS) {
			if (Integer.valueOf(commons[1]) < currPositionRemote) {
				currPositionRemote = Integer.valueOf(commons[1]);
				errorMsgTimes = 0;
				lastSeekTime = 0;
				lastSeekDirection = NOSEEK;
			} else {
				errorMsgTimes++;
				if (errorMsgTimes > 3) {
					errorMsgTimes = 0;
					currPositionRemote = Integer.valueOf(commons[1]);
					lastSeekTime = 0;
					lastSeekDirection = NOSEEK;
				} else {
					currPositionRemote = lastSeekTime;
				}
			}
		} else {
			currPositionRemote = Integer.valueOf(commons[1]);
		}

		// Boolean.parseBoolean yields true only for "true" in any case, so any other text counts
		// as not running.
		isRmoteServerRuning = Boolean.parseBoolean(commons[2]);
		try {
			remoteTrackName = URLDecoder.decode(commons[3], "utf-8");
			remoteIp = CommonUtils.getIpFromUrl(remoteTrackName);
			setRemoteTrackName(remoteTrackName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// args[0] is playing and args[1] is complete; a playing report clears isReceiveFinished,
		// which re-arms auto-advance for the next completion.
		String[] args = commons[5].split("#");
		isPlayingRemote = Boolean.parseBoolean(args[0]);
		if (isPlayingRemote) {
			isReceiveFinished = false;
		}
		isPlayComplete = Boolean.parseBoolean(args[1]);

		int position = getQueuePosition();
		int resId = isPlayingRemote ? R.drawable.media_pause_blend : R.drawable.media_play_blend;
		// With a protocol field, a third-party source gets notification position -1; without one
		// the protocol is emptied and the list position is used.
		if (commons.length > 6) {
			remoteProtocol = commons[6];
			mMusicUtils.updatePlayNotification(isThirdToRemote() ? -1 : getQueuePosition(), resId);
		} else {
			remoteProtocol = "";
			mMusicUtils.updatePlayNotification(position, resId);
		}
	}

	/**
	 * Same seek handling as parsePlayInfo. Here state "finished" sets isPlayComplete, while
	 * "playing" or "finished" gives isPlayingRemote true; an empty state clears both. Every status
	 * in this format marks the server as running.
	 */
	private void parsePlayInfo2(HashMap<String, String> map) {
		totalPositionRemote = Integer.valueOf(map.get("duration"));
		String positionRemote = map.get("position");
		if (lastSeekDirection == LASTSEEKFORWARD) { //快进的情况下
			if (Integer.valueOf(positionRemote) >= lastSeekTime) {
				currPositionRemote = Integer.valueOf(positionRemote);
				errorMsgTimes = 0;
				lastSeekTime = 0;
				lastSeekDirection = NOSEEK;
			} else {
				errorMsgTimes++;
				if (errorMsgTimes > 3) {
					errorMsgTimes = 0;
					currPositionRemote = Integer.valueOf(positionRemote);
					lastSeekTime = 0;
					lastSeekDirection = NOSEEK;
				} else {
					currPositionRemote = lastSeekTime;
				}
			}
		} else if (lastSeekDirection == LASTSEEKPREVIOUS) { //快退的情况下
			if (Integer.valueOf(positionRemote) < currPositionRemote) {
				currPositionRemote = Integer.valueOf(positionRemote);
				errorMsgTimes = 0;
				lastSeekTime = 0;
				lastSeekDirection = NOSEEK;
			} else {
				errorMsgTimes++;
				if (errorMsgTimes > 3) {
					errorMsgTimes = 0;
					currPositionRemote = Integer.valueOf(positionRemote);
					lastSeekTime = 0;
					lastSeekDirection = NOSEEK;
				} else {
					currPositionRemote = lastSeekTime;
				}
			}
		} else {
			currPositionRemote = Integer.valueOf(positionRemote);
		}

		try {
			// 根据上次播放路径判断是否同一首歌
			if (lastPlaySongPath != null) {
				if (!lastPlaySongPath.equals(map.get("url"))) {
					isDiffSong = true;
				} else {
					isDiffSong = false;
				}
			}
			remoteTrackName = URLDecoder.decode(map.get("url"), "utf-8");
			remoteIp = CommonUtils.getIpFromUrl(remoteTrackName);
			setRemoteTrackName(remoteTrackName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		isRmoteServerRuning = true;
		if (!map.get("state").equals("")) {
			isPlayingRemote = map.get("state").equals("playing");
			if (isPlayingRemote) {
				isReceiveFinished = false;
			}
			isPlayComplete = map.get("state").equals("finished");
			// 播放结束时仍保持播放状态
			if (isPlayComplete) {
				isPlayingRemote = true;
			}
		} else {
			isPlayingRemote = false;
			isPlayComplete = false;
		}

		int position = getQueuePosition();
		int resId = isPlayingRemote ? R.drawable.media_pause_blend : R.drawable.media_play_blend;
		// A status without SRC_PROTOCOL counts as local and uses the list position in the
		// notification.
		if (map.get("SRC_PROTOCOL") == null) {
			remoteProtocol = "";
			mMusicUtils.updatePlayNotification(position, resId);
		} else {
			remoteProtocol = map.get("SRC_PROTOCOL");
			remotePlatform = map.get("SRC_PLATFORM");
			remoteApp = map.get("SRC_APP");
			remoteDeviceId = map.get("DEVICE_ID");

			mMusicUtils.updatePlayNotification(isThirdToRemote() ? -1 : getQueuePosition(), resId);
		}
	}

	/**
	 * Lines without '=' are skipped and "key=" maps to "". A value holding another '=' is cut at
	 * it, so "url=a=b" stores "a". A repeated key keeps its last value.
	 */
	private void parsePlayInfo21(String[] commons, HashMap<String, String> map) {

		for (int i = 0; i < commons.length; i++) {
			String s = commons[i];
			if (s.contains("=")) {
				if (s.split("=").length > 1) {
					map.put(s.split("=")[0], s.split("=")[1]);
				} else {
					map.put(s.split("=")[0], "");
				}
			}
		}

	}

	/**
	 * Failures from stopRemote are only printed, so the reset and thread interrupt still run.
	 */
	private void releaseRemoteAdapter() {
		try {
			stopRemote();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		resetRemoteData();
		if (mThread != null) {
			mThread.interrupt();
		}
		System.gc();
	}

	/**
	 * True when any one holds: a device id that differs from the local MAC; a remote IP that
	 * ConnectionTools does not match to this device; or a protocol that is not empty, not "NULL"
	 * and not "smartplay", ignoring case. With all three empty the source counts as local.
	 */
	public boolean isThirdToRemote() {

		if ((remoteDeviceId != null && !remoteDeviceId.equals("")
				&& !remoteDeviceId.equals(CommonUtils.getLocalMacAddress()))
				|| (remoteIp != null && !remoteIp.equals("") && !ConnectionTools.getInstance(mContext).isSameIpAddress(
						remoteIp))
				|| (remoteProtocol != null && !remoteProtocol.equals("")
						&& !remoteProtocol.toUpperCase().equals("NULL") && !remoteProtocol.equalsIgnoreCase(
						"smartplay"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 远程播放列表中指定位置的音乐
	 */
	public void play(int position) {
		// An empty list shows a toast, and nothing happens when remote play is disabled. A new
		// song is opened when position is -1, a different index, or an index whose id differs from
		// the current one; -1 opens index 0. remotePlay(0) then sends only if the song changed or
		// the remote is not playing.
		if (Music_Video.getImageAudioList().isEmpty()) {
			// 当前列表无音乐
			Log.d(TAG, "attempt to play empty song list");
			String message = mContext.getString(R.string.emptyplaylist,
					Music_Video.getImageAudioList().getCount());
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		} else if (CommonUtils.isEnableRemote(mContext)) {
			try {
				long curid = getAudioId();
				int curpos = getQueuePosition();
				if (position == -1 || curpos != position
						|| curid != Music_Video.getImageAudioList().getImageAt(position).getId()) {
					// 打开并准备播放新文件
					open(position < 0 ? 0 : position);
				}
				remotePlay(0);
			} catch (RemoteException ex) {
				LOG.E(TAG, "playAll RemoteException");
			}
		}
	}

	/**
	 * 远程播放指定音乐
	 */

	public void playRemoteMusic(final RemoteMedia music) {
		// A null music with an active connection clears the remote play record, returns to the
		// media tab and stops remote music instead of playing.
		registerMusicReConnection();
		final int connState = connectionState();
		if (connState == 0) { //远程连接中
			if (music == null) {
				try {
					Music_Video.clearRemotePlayRecord();
					Main.goBack("tag_media");
					stopRemote();  //停掉音乐
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return;
			}
			if (CommonUtils.isEnableRemote(mContext)) {
				isAutoChange = false;
				lastSeekDirection = NOSEEK;
				lastSeekTime = 0;
				// 同一首歌的情况下，不用每次都重新设置播放路径
				if (isDiffSong || !isPlayingRemote) {
					if (isDiffSong) {
						isDiffSong = false;
					}
					lastPlaySongPath = "file://" + music.getPath();

					final String REMOTE_SONG_NAME = FileUtils.trimExtension(music.getName());

					final String REMOTE_SONG_PATH = "file://" + music.getPath();
					final String REMOTE_LYRIC_PATH = "";
					final String REMOTE_THUMB_PATH = "";
					final String REMOTE_SONG_TAG_NAME = FileUtils.trimExtension(music.getName());
					final String REMOTE_SONG_TAG_ARTISTS = "";
					final String REMOTE_SONG_TAG_ALBUM = "";
					final String REMOTE_SONG_POSITION = String.valueOf(0);

					Intent i = new Intent("com.solletia.nscreen.intent.action.remote_play_music");
					i = CommonUtils.addSRCMessage(i);
					i.putExtra("REMOTE_SONG_NAME", REMOTE_SONG_NAME);
					i.putExtra("REMOTE_SONG_PATH", REMOTE_SONG_PATH);
					i.putExtra("REMOTE_LYRIC_PATH", REMOTE_LYRIC_PATH);
					i.putExtra("REMOTE_THUMB_PATH", REMOTE_THUMB_PATH);
					i.putExtra("REMOTE_SONG_TAG_NAME", REMOTE_SONG_TAG_NAME);
					i.putExtra("REMOTE_SONG_TAG_ARTISTS", REMOTE_SONG_TAG_ARTISTS);
					i.putExtra("REMOTE_SONG_TAG_ALBUM", REMOTE_SONG_TAG_ALBUM);
					i.putExtra("REMOTE_SONG_POSITION", REMOTE_SONG_POSITION);
					mMusicUtils.H.sendEmptyMessage(3);

					// Stored as the newest request; the looper drops queued intents whose song
					// name differs from it. mPlayPos -1 detaches the list so the getters no longer
					// describe a list song.
					this.intent = i;
					mPlayPos = -1;
					startRemoteApp(i);
				}

			}
		} else if (connState == -1) {
			// Saved with REMOTE so the reconnect listener replays this media.
			musicRemoteMedia = music;
			mLastMusicPlayType = MUSIC_PLAY_TYPE.REMOTE;
		}

	}

	/** 注册重连结果监听，重连成功后执行之前未完成的操作 */
	private void registerMusicReConnection() {
		ConnectionTools.getInstance(mContext).setDeviceConnectResultListener(
				new ConnectionTools.DeviceConnectResultListener() {

					@Override
					public void OnConnectResult(boolean result, String tag) {
						Log.d(TAG, " OnConnectResult result = " + result + " tag " + tag);
						if ("tag_media_music".equals(tag)) {
							if (result) {
								if (mLastMusicPlayType == MUSIC_PLAY_TYPE.REMOTE) { //播放选中的音乐
									playRemoteMusic(musicRemoteMedia);
								} else if (mLastMusicPlayType == MUSIC_PLAY_TYPE.NEXT) { //下一首
									nextRemote();
								} else if (mLastMusicPlayType == MUSIC_PLAY_TYPE.PREV) { //上一首
									prevRemote();
								} else if (mLastMusicPlayType == MUSIC_PLAY_TYPE.MUTE) {
									try {
										remoteVolumeMute();
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								} else if (mLastMusicPlayType == MUSIC_PLAY_TYPE.VOLUMEUP) {
									try {
										remoteVolumeUp();
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								} else if (mLastMusicPlayType == MUSIC_PLAY_TYPE.VOLUMEDOWN) {
									try {
										remoteVolumeDown();
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								} else if (mLastMusicPlayType == MUSIC_PLAY_TYPE.SEEK) {
									try {
										// Replays the seek time saved when the connection was
										// down.
										seekRemote(lastSeekTime);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							} else {
								Main.showGlobalToast(mContext, mContext.getString(R.string.no_connection));
							}
							mLastMusicPlayType = MUSIC_PLAY_TYPE.DEFAULT;
						}
					}
				}, "tag_media_music");
	}

	/**
	 * Clears only playback status; track name, IP, protocol and device id remain, so
	 * isThirdToRemote keeps answering for the last source.
	 */
	private void resetRemoteData() {
		isRmoteServerRuning = false;
		isPlayingRemote = false;
		totalPositionRemote = 0;
		currPositionRemote = 0;
		isPlayComplete = false;
	}

	public boolean isPlayingRemote() {
		return isPlayingRemote;
	}

	public boolean isRemoteServerRuning() throws RemoteException {
		return isRmoteServerRuning;
	}

	public int getcurrPositionRemote() throws RemoteException {
		return currPositionRemote;
	}

	public int getTotalPositionRemote() throws RemoteException {
		return totalPositionRemote;
	}

	public void stopRemote() throws RemoteException {
		LOG.D(TAG, "stopRemote============= ");
		if (isNotEmpty(getBaseContext())) {
			// Asks the remote to exit the music adapter, with code 0.
			PeerClientAdapter.getInstance(getBaseContext()).remoteExit(0, "com.solletia.nscreen.adapter.music");
		}
	}

	/**
	 * lastSeekTime is kept both for reconnect replay and for the parsers' seek handling.
	 */
	public void seekRemote(int seek) throws RemoteException {
		LOG.D(TAG, "seekRemote============= seek:" + seek);
		registerMusicReConnection();
		int connState = connectionState();
		if (connState == 0) {
			if (isNotEmpty(getBaseContext())) {
				PeerClientAdapter.getInstance(getBaseContext()).remoteSeek(seek);
				lastSeekTime = seek;
			}
		} else if (connState == -1) {
			mLastMusicPlayType = MUSIC_PLAY_TYPE.SEEK;
			lastSeekTime = seek;
		}
	}

	/** 音量加 */
	public void remoteVolumeUp() throws RemoteException {
		registerMusicReConnection();
		int connState = connectionState();
		if (connState == 0) {
			if (isNotEmpty(getBaseContext())) {
				PeerClientAdapter.getInstance(getBaseContext()).remoteVolumeUp();
			}
		} else if (connState == -1) {
			mLastMusicPlayType = MUSIC_PLAY_TYPE.VOLUMEUP;
		}
	}

	/** 音量减 */
	public void remoteVolumeDown() throws RemoteException {
		registerMusicReConnection();
		int connState = connectionState();
		if (connState == 0) {
			if (isNotEmpty(getBaseContext())) {
				PeerClientAdapter.getInstance(getBaseContext()).remoteVolumeDown();
			}
		} else if (connState == -1) {
			mLastMusicPlayType = MUSIC_PLAY_TYPE.VOLUMEDOWN;
		}
	}

	/** 功能:远程静音 */
	public void remoteVolumeMute() throws RemoteException {
		registerMusicReConnection();
		int connState = connectionState();
		if (connState == 0) {
			if (isNotEmpty(getBaseContext())) {
				PeerClientAdapter.getInstance(getBaseContext()).remoteMute();
			}
		} else if (connState == -1) {
			mLastMusicPlayType = MUSIC_PLAY_TYPE.MUTE;
		}
	}

	/**
	 * Gate for every remote command: nothing is sent unless CommonUtils reports remote play
	 * enabled.
	 */
	private boolean isNotEmpty(Context context) {
		return CommonUtils.isEnableRemote(context);
	}

	public void pauseRemote() throws RemoteException {
		LOG.D(TAG, "pauseRemote============= ");
		if (isNotEmpty(getBaseContext())) {
			PeerClientAdapter.getInstance(getBaseContext()).remotePause();
		}
	}

	public void resumeRemote() throws RemoteException {
		LOG.D(TAG, "resumeRemote============= ");
		if (isNotEmpty(getBaseContext())) {
			// Uses the play/pause toggle command, not a plain play.
			PeerClientAdapter.getInstance(getBaseContext()).remotePlayPause();
		}
	}

	/**  用来远程播放时传参  */
	public void remotePlay(long times) {
		LOG.d(TAG, "remotePlay===============");
		isAutoChange = true;
		lastSeekDirection = NOSEEK;
		lastSeekTime = 0;
		// 同一首歌的情况下，不用每次都重新设置播放路径
		if (isDiffSong || !isPlayingRemote) {
			if (isDiffSong) {
				isDiffSong = false;
			}
			String localIP = CommonUtils.getLocalIpAddress(getBaseContext());
			String songPath = getSongFilePath(localIP);
			lastPlaySongPath = songPath;
			String lyricPath = mMusicUtils.getLyricPath(songPath, getSongFilePath());
			String thumbPath = mMusicUtils.getThumbPath(getBaseContext(), getAudioId(), getAlbumId(), localIP,
					getSongFilePath());

			LOG.d(TAG, "remotePlay songPath:" + songPath);
			LOG.d(TAG, "remotePlay lyricPath:" + lyricPath);
			LOG.d(TAG, "remotePlay thumbPath:" + thumbPath);
			LOG.d(TAG, "remotePlay DisplayName:" + getTrackName());
			LOG.d(TAG, "remotePlay times:" + times);

			Intent i = new Intent("com.solletia.nscreen.intent.action.remote_play_music");
			i = CommonUtils.addSRCMessage(i);
			i.putExtra("REMOTE_SONG_PATH", songPath);
			i.putExtra("REMOTE_LYRIC_PATH", lyricPath);
			i.putExtra("REMOTE_THUMB_PATH", thumbPath);
			i.putExtra("REMOTE_SONG_NAME", getTrackName());
			i.putExtra("REMOTE_SONG_TAG_NAME", getTrackName());
			i.putExtra("REMOTE_SONG_TAG_ARTISTS", getArtistName());
			i.putExtra("REMOTE_SONG_TAG_ALBUM", getAlbumName());
			i.putExtra("REMOTE_SONG_POSITION", String.valueOf(times));
			this.intent = i;
			startRemoteApp(i);
		}
	}

	/**
	 * A null argument resends the last stored request, or logs and returns if there is none.
	 * Posting to the looper makes PeerClientAdapter.startApp run on that thread instead of the
	 * caller's. mHandler must already exist, which the constructor ensures.
	 */
	public void startRemoteApp(Intent i) {
		LOG.d(TAG, "startRemoteApp");
		if (i == null) {
			if (intent == null) {
				LOG.E(TAG, "the intent is null ");
				return;
			}
			i = intent;
		}
		Message msg = mHandler.obtainMessage(START_MUSIC);
		msg.obj = i;
		msg.sendToTarget();
	}

	private Context getBaseContext() {
		return mContext;
	}

	/**
	 * Owns the looper that handles START_MUSIC. The handler is created on this thread, so its
	 * messages run here in the order they were posted.
	 */
	private class LooperThread extends Thread {
		public void run() {
			Looper.prepare();
			mHandler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					if (msg.what == START_MUSIC) {
						if (msg.obj != null) {
							Intent i = (Intent) msg.obj;
							// 只发送最新的播放请求
							if (!i.getStringExtra("REMOTE_SONG_NAME").equals(
									intent.getStringExtra("REMOTE_SONG_NAME"))) {
								LOG.E(TAG, "the intent is old ");
								return;
							}
							PeerClientAdapter.getInstance(getBaseContext()).startApp(i);
							Log.d(TAG, "startApp()!!!!!!!!!!!!");
						}

					}
					// Sent for every message handled, including dropped old requests.
					mMusicUtils.H.sendEmptyMessage(3);
				}
			};
			Looper.loop();
		}
	}

	private Intent intent = null;

	// 设置正在远程播放的歌名
	public void setRemoteTrackName(String name) {
		try {
			name = URLDecoder.decode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (name.contains("/")) {
			name = name.split("/")[name.split("/").length - 1];

			int dotIndex = name.lastIndexOf(".");
			if (dotIndex >= 0) {
				name = name.substring(0, dotIndex);
			}
		}
		this.remoteTrackName = name;
	}

	public String getRemoteTrackName() {

		return remoteTrackName;
	}

	// 获取协议标识字符串
	public String getProtocol() {
		return remoteProtocol;
	}

	public String getRemoteIpAddress() {

		return remoteIp;
	}

	/**
	 * Kinds of command that can wait for a reconnect; DEFAULT means none is pending.
	 */
	public static enum MUSIC_PLAY_TYPE {
		REMOTE, NEXT, PREV, MUTE, VOLUMEUP, VOLUMEDOWN, SEEK, DEFAULT
	}
}

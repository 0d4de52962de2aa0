/*
 * Keeps one process-wide record of what a remote player is doing with video, and turns local
 * actions into commands sent through PeerClientAdapter. remotePlayVideo builds an HTTP address
 * from the local IP and the file-server port for a phone-side path, then starts the remote player
 * with an intent. Volume and seek calls first check the connection; when it is pending, they store
 * the operation so the ConnectionTools listener can replay it. Status strings from the remote side
 * arrive through videoInfoReceive (semicolon fields) or videoInfoReceive2 (key=value lines). They
 * are parsed into the public fields, which then drive updateMini, a play-state notification and a
 * one-time tab switch. All state lives in the singleton, so getInstance(Context) must run before
 * the no-argument getInstance returns anything.
 */
package com.solletia.nscreen.mobile.video.utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.audio.utils.LOG;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.image.component.IImage;
import com.solletia.nscreen.mobile.util.NetworkUtils;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.utils.FileUtils;
import com.solletia.nscreen.mobile.utils.MediaNoticeUtils;
import com.solletia.nscreen.mobile.video.VideoRemoteControlActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

public class VideoUtils {

    private static final String TAG = "VideoUtils";
    
	public static final String VIDEO_CONFIG_FILE_NAME = "video_config";
	
	public static final int SEEK_TIMES = 15*1000;
	
	/**
	 * Created lazily by getInstance(Context); it stays null until then.
	 */
	private static VideoUtils videoUtils = null;
	
	private static String THIRDPARTY_HEAD = new String("http://");
	private static String ADAPTER_HDD_HEAD = new String("file://");
	private static String ADAPTER_QVOD_HEAD = new String("qvod://");

    private String remoteApp;
    private String remotePlatform;
    private String remoteDeviceId;
    
    /**
     * The fields below mirror the most recent status message from the remote player and are filled
     * by parseComm or parseComm2.
     */
    public boolean isRmoteServerRuning = false;
    public int currPositionRemote = 0;
    public int totalPositionRemote = 0;
    public String playFileRemote = null;
    /**
     * Raw, still-encoded URL from the last status message, decoded in place only for airplay or
     * dlna sources; playLastVideo hands it back to remotePlayVideo as a path.
     */
    public String lastPlayFileRemote = null;
    public String RemotePlayerState = null;
    public String remoteProtocol = null;
    public String remotePlayName = null;
    /**
     * Download-and-loop flag reported by the remote side; remotePlayVideo compares it with the
     * local isDownloadLoopPlay to decide whether the same file must be restarted.
     */
    public boolean remoteIsDownloadAndLoopPlay = false;
    
    public VideoRemoteControlActivity vrca = null;
    
    public Context mContext = null;
    private String remoteIp = "";
    public Boolean isVideoPlaying = false;// 是否正在播放视频
    public boolean isBackgroundRuning = false;
    public boolean isDownloadLoopPlay = false;
    public String lastUSBPlayVideo;
    
    public boolean isPrepareUnableControlButton = false;

    /**
     * Seek target kept while the connection is pending, so the reconnect listener can replay
     * seekRemote with it.
     */
    int lastSeekTime = 0;
    
    /**
     * When true, the next video status message switches the UI to the remote-control tab and
     * clears this flag, so only the first message after it is set triggers the switch.
     */
    public boolean isReceiveInfo=true;
    private VideoUtils(Context context) {
        mContext = context;
    }

	/**
	 * Only the first call's context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static VideoUtils getInstance(Context context) {
		if(videoUtils == null)
			videoUtils = new VideoUtils(context);
		return videoUtils;
	}
	
	/**
	 * Returns null, after logging, if getInstance(Context) has not run yet, so callers of this
	 * overload depend on that order.
	 */
	public static VideoUtils getInstance() {
		if(videoUtils == null) {
			Log.d(TAG, "VideoUtils getInstance is null!!!");
		}
		return videoUtils;
	}
	
	/**
	 * Gate for every remote command here: true when CommonUtils.isEnableRemote reports that remote
	 * control is enabled for the stored context.
	 */
	private boolean isEmpty(){
		return CommonUtils.isEnableRemote(mContext);
	}
	
    /**
     * reset remote playback state
     * 
     * @param skipToNextMedia_Video
     *            unused
     */
    public void resetData(boolean skipToNextMedia_Video) {
    	Log.d(TAG, "resetData >>>>>>>>>");
        // Clears only progress, file and state; lastPlayFileRemote, remotePlayName, remoteProtocol
        // and the download flags keep their values, so playLastVideo still works after a reset.
        isRmoteServerRuning = false;
        currPositionRemote = 0;
        totalPositionRemote = 0;
        playFileRemote = null;
        RemotePlayerState = null;
    }
    
    /**
     * 更新界面
     * */
    public void updateMini() {
        // Does nothing when no remote-control activity is held in vrca.
        if (vrca != null)
        	vrca.updateMiniData();
    }
    
    public void playLastVideo() {
        remotePlayVideo(lastPlayFileRemote, 0, this.remotePlayName);
    }


    /**
     * remote play video
     * 
     * @param path
     * @param times
     * @param filename
     */
    public void remotePlayVideo(String path, int times, String filename) {
        if (isEmpty()) {
            String fileUrl = null;
            String fileSubTitle = "", fileSubTitle2 = "";// 字幕的地址
            // Local paths get two forms of the same server URL: fileUrl has its path segments
            // percent-encoded for the intent, while NoEncodefileUrl stays readable so it can be
            // compared with the decoded playFileRemote.
            String NoEncodefileUrl = null;
            // 如果是本机上的文件路径
            if (!path.startsWith(ADAPTER_HDD_HEAD)
                    && !path.startsWith(THIRDPARTY_HEAD)
                    && !path.startsWith(ADAPTER_QVOD_HEAD)) {
                fileUrl = getFileUrlNoCommand(mContext, path, true);
                NoEncodefileUrl = getFileUrlNoCommand(mContext, path, false);
            } else {
                // 否则直接以远程机上面的地址播放
                fileUrl = path;
                try {
                    // Remote addresses are decoded only for the comparison below; the original
                    // path stays in fileUrl.
                    NoEncodefileUrl = URLDecoder.decode(path, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The subtitle lookup swaps the extension for .srt, so "/sdcard/a b.mp4" becomes
            // "/sdcard/a b.srt", and also builds its encoded server URL; that URL is attached only
            // if the .srt file exists on this device.
            if (path.contains(".")) {
                fileSubTitle2 = path.substring(0, path.lastIndexOf("."));
                fileSubTitle2 += ".srt";

                if (fileSubTitle2 != null && !"".equals(fileSubTitle2)) {
                    fileSubTitle = getFileUrlNoCommand(mContext, fileSubTitle2,
                            true);
                }
            }

            Log.d(TAG, "remotePlayVideo fileUrl:" + fileUrl
                    + " NoEncodefileUrl  : " + NoEncodefileUrl);
            Log.d(TAG, "remotePlayVideo fileSubTitle:" + fileSubTitle);
            Log.d(TAG, "remotePlayVideo playFileRemote:" + playFileRemote);
            Log.d(TAG, "remotePlayVideo remoteIsDownloadAndLoopPlay:"
                    + remoteIsDownloadAndLoopPlay);
            Log.d(TAG, "remotePlayVideo isDownloadLoopPlay:"
                    + isDownloadLoopPlay);

            // 远程没有播放该文件（或播放方式不同）的时候才启动播放
            if ((fileUrl != null && NoEncodefileUrl.equals(playFileRemote)
                    && remoteIsDownloadAndLoopPlay != isDownloadLoopPlay)
                    || (fileUrl != null && !NoEncodefileUrl
                            .equals(playFileRemote))) {
                // Reached when the remote is not playing this URL, or is playing it in a different
                // download-and-loop mode than isDownloadLoopPlay asks for; the same file in the
                // same mode sends nothing.
                Log.d(TAG, "remotePlayVideo remotePlayVideo !!");
                Intent i = new Intent(
                        "com.solletia.nscreen.intent.action.remote_play_video");
                // CommonUtils.addSRCMessage returns the intent to keep, so its result replaces i.
                i = CommonUtils.addSRCMessage(i);
                i.putExtra("REMOTE_VIDEO_PATH", fileUrl);
                // Position and play type travel as strings; for example, times 30000 is sent as
                // "30000".
                i.putExtra("REMOTE_PLAY_TYPE", String.valueOf(0));
                if (isDownloadLoopPlay) {
                    i.putExtra("REMOTE_VIDEO_PLAYTYPE_HTTP_DOWNLOAD", "true");
                } else {
                    i.putExtra("REMOTE_VIDEO_PLAYTYPE_HTTP_DOWNLOAD", "false");
                }
                // 自动载入存在的字幕
                File file = new File(fileSubTitle2);
                if (file.exists()) {
                    i.putExtra("REMOTE_VIDEO_SUBTITLE_PATH", fileSubTitle);
                }
                i.putExtra("REMOTE_VIDEO_NAME", filename);
                i.putExtra("REMOTE_VIDEO_POSITION", String.valueOf(times));
                try {
                    // A NullPointerException from PeerClientAdapter is caught and logged, so a
                    // failed start leaves state unchanged and the caller gets no error.
                    PeerClientAdapter.getInstance(mContext).startApp(i);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Registers the replay listener first, then checks the connection: 0 sends the command at
     * once, -1 stores VOLUMEUP for the listener to replay, and any other value drops the request.
     */
    public void remoteVolumeUp() {
        registerVideoReConnection();
        int connRet = connectionState();
        if (connRet == 0) {
            if (isEmpty())
                PeerClientAdapter.getInstance(mContext).remoteVolumeUp();
        } else if (connRet == -1){
            mLastVideoOperation = LAST_OPERATION.VOLUMEUP;
        }
    }

    /**
     * Same flow as remoteVolumeUp, storing VOLUMEDOWN while the connection is pending.
     */
    public void remoteVolumeDown() {
        registerVideoReConnection();
        int connRet = connectionState();
        if (connRet == 0) {
            if (isEmpty())
                PeerClientAdapter.getInstance(mContext).remoteVolumeDown();
        } else if (connRet == -1){
            mLastVideoOperation = LAST_OPERATION.VOLUMEDOWN;
        }
    }
    
    /**
     * Same flow again, storing MUTE; the command sent is remoteMute.
     */
    public void remoteVolumeMute() {
        registerVideoReConnection();
        int connRet = connectionState();
        if (connRet == 0) {
            if (isEmpty())
                PeerClientAdapter.getInstance(mContext).remoteMute();
        } else if (connRet == -1){
            mLastVideoOperation = LAST_OPERATION.MUTE;
        }
    }

    /**
     * This check and the listener both use the tag "tag_media_video"; the listener ignores results
     * that carry any other tag.
     */
    private int connectionState() {
        return ConnectionTools.getInstance(mContext).checkConnection(mContext, "tag_media_video");
    }
    
    /**
     * Hands ConnectionTools a new listener on every call. On success it replays the stored
     * operation; on failure it shows the no_connection toast.
     */
    private void registerVideoReConnection() {
        ConnectionTools.getInstance(mContext).setDeviceConnectResultListener(
                new ConnectionTools.DeviceConnectResultListener() {

                    @Override
                    public void OnConnectResult(boolean connResult, String tag) {
                        Log.d(TAG, " OnConnectResult result = " + connResult + " tag " + tag);
                        if ("tag_media_video".equals(tag)) {
                            if (connResult) {
                                // The replay goes back through the public method, which registers
                                // a listener and checks the connection again before sending.
                                if (mLastVideoOperation == LAST_OPERATION.MUTE) {
                                    remoteVolumeMute();
                                } else if (mLastVideoOperation == LAST_OPERATION.VOLUMEDOWN) {
                                    remoteVolumeDown();
                                } else if (mLastVideoOperation == LAST_OPERATION.VOLUMEUP) {
                                    remoteVolumeUp();
                                } else if (mLastVideoOperation == LAST_OPERATION.SEEK){
                                    seekRemote(lastSeekTime);
                                }
                            } else {
                                Main.showGlobalToast(mContext, mContext.getString(R.string.no_connection));
                            }
                            // Cleared after either outcome, so a stored operation is replayed at
                            // most once per result.
                            mLastVideoOperation = LAST_OPERATION.DEFAULT;
                        }
                    }
                    
                }, "tag_media_video");
    }
    
    

    /**
     * Operations that can wait for a connection; DEFAULT means nothing is pending.
     */
    public static enum LAST_OPERATION {
        MUTE,
        VOLUMEUP,
        VOLUMEDOWN,
        SEEK,
        DEFAULT,
    }
    
    /**
     * Static, so at most one pending operation exists, and a newer pending request overwrites an
     * older one.
     */
    private static LAST_OPERATION mLastVideoOperation = LAST_OPERATION.DEFAULT;


    /**
     * 远程停止播放
     */
    public void stopRemote() {
        LOG.D(TAG, "stopRemote============= ");
        exitRemote();
    }

    /**
     * 远程快进
     * 
     * @param seek
     */
    public void forwordRemote(int seek) {
        // Unlike volume and seek, forward and rewind skip the connection check and are sent only
        // when remote control is enabled.
        LOG.D(TAG, "forwordRemote============= ");
        if (isEmpty())
            PeerClientAdapter.getInstance(mContext).remoteForward();
    }

    /**
     * 远程快退
     * 
     * @param seek
     */
    public void backRemote(int seek) {
        LOG.D(TAG, "backRemote============= ");
        if (isEmpty())
            PeerClientAdapter.getInstance(mContext).remoteRewind();
    }

    /**
     * 远程调整播放进度
     * 
     * @param seek
     */
    public void seekRemote(int seek) {
        // Same pending flow as the volume methods; on -1 the target is also kept in lastSeekTime
        // so the replay seeks to it.
        registerVideoReConnection();
        LOG.D(TAG, "seekRemote============= seek:" + seek);
        int connRet = connectionState();
        if (connRet == 0) {
            if (isEmpty())
                PeerClientAdapter.getInstance(mContext).remoteSeek(seek);
        } else if (connRet == -1) {
            mLastVideoOperation = LAST_OPERATION.SEEK;
            lastSeekTime = seek;
        }
    }

    /**
     * 远程停止播放
     */
    public void exitRemote() {
        LOG.D(TAG, "exitRemote============= ");
        if (isEmpty()) {
            // Exits the remote player package and then clears local session state; when remote
            // control is disabled, neither happens.
            PeerClientAdapter.getInstance(mContext).remoteExit(0,
                    "com.solletia.nscreen.adapter.player");
            resetData(false);
        }
    }

    /**
     * 远程恢复播放
     */
    public void resumeRemote() {
        LOG.D(TAG, "resumeRemote============= ");
        // remotePlayPause is sent only while the last status said the remote server is running.
        if (isEmpty() && isRmoteServerRuning) {
            PeerClientAdapter.getInstance(mContext).remotePlayPause();
        }
    }

    /**
     * 接收数据
     * 
     * @param player_info
     */
    public void videoInfoReceive(String player_info) {
        // Null or empty messages are ignored. Otherwise the message is split on ';' and the fields
        // are read by position: 0 duration, 1 position, 2 running flag, 3 URL, 4 media type, 5
        // player state, 6 protocol.
        if (player_info != null && !"".equals(player_info)) {
            // 手机接受到播放结束的消息
            if (player_info.trim().startsWith("END;")) {
                resetData(false);
                updateMini();
                if (ConnectionTools.getInstance(vrca).getRemotePlay()) {
                    stopNotification();
                }
            } else {

                String[] comm = player_info.split(";");

                // Only type "video" is accepted; any other type resets this video state, so
                // "1000;200;true;url;audio" is dropped.
                if ("video".equals(comm[4])) {
                    parseComm(comm);
                    updateMini();
                    // The tab switch is posted to MediaNoticeUtils.H_CHANGTAB as {context, intent
                    // for VideoRemoteControlActivity, tag}; isReceiveInfo is cleared first, so
                    // later messages only update data.
                    if (isReceiveInfo) {
                    	isReceiveInfo = false;
                        Intent r_i = new Intent();
                        r_i.setClass(mContext, VideoRemoteControlActivity.class);
                        Message msg = new Message();
                        Object[] obj = new Object[3];
                        obj[0] = mContext;
                        obj[1] = r_i;
                        obj[2] = "tag_media_video";
                        msg.obj = obj;
                        MediaNoticeUtils.H_CHANGTAB.sendMessage(msg);
                    }
                } else {
                    // 如果不是视频类型，则不接收
                    resetData(false);
                    updateMini();
                }
            }
        }
    }

    /**
     * Newer format: newline-separated key=value lines parsed into a map. Here only type is read;
     * parseComm2 reads the other keys. Unlike videoInfoReceive, the END check runs on the
     * untrimmed string.
     */
    public void videoInfoReceive2(String player_info) {
        if (player_info != null && !"".equals(player_info)) {
            // 手机接受到播放结束的消息
            if (player_info.startsWith("END;")) {
                resetData(false);
                updateMini();
                if (ConnectionTools.getInstance(vrca).getRemotePlay()) {
                    stopNotification();
                }
            } else {

                String[] comm = player_info.split("\n");
                HashMap<String, String> map = new HashMap<String, String>();
                parsePlayInfo21(comm, map);

                if ("video".equals(map.get("type") )) {
                    parseComm2(map);
                    updateMini();
                    if (isReceiveInfo) {
                    	isReceiveInfo = false;
                        // Marks the music player's current item as different, when the music
                        // utilities exist, before switching to the video tab.
                        if(Music_Video.mMusicUtils != null){
                        	Music_Video.mMusicUtils.getMediaPlayer().isDiffSong = true;
                    	}
                        Intent r_i = new Intent();
                        r_i.setClass(mContext, VideoRemoteControlActivity.class);
                        Message msg = new Message();
                        Object[] obj = new Object[3];
                        obj[0] = mContext;
                        obj[1] = r_i;
                        obj[2] = "tag_media_video";
                        msg.obj = obj;
                        MediaNoticeUtils.H_CHANGTAB.sendMessage(msg);
                    }
                } else {
                    // 如果不是视频类型，则不接收
                    resetData(false);
                    updateMini();
                }
            }
        }
    }
    
    private void parsePlayInfo21(String[] comm, HashMap<String, String> map) {
        for (int i=0; i < comm.length; i++) {
            String temp = comm[i];
            if (temp.contains("=")) {
                if (temp.split("=").length > 1) {
                    map.put(temp.split("=")[0], temp.split("=")[1]);
                } else {
                    map.put(temp.split("=")[0], "");
                }
            }
        }
    }

    /**
     * 解析播放信息
     * 
     * @param comm
     */
    public void parseComm(String[] comm) {
        // Each field is read only if the array is long enough, so a short message leaves later
        // fields at their previous values; Integer.valueOf throws NumberFormatException on a
        // non-numeric count.
        if (comm.length > 0) {
            totalPositionRemote = Integer.valueOf(comm[0]);
        }
        if (comm.length > 1) {
            currPositionRemote = Integer.valueOf(comm[1]);
        }
        if (comm.length > 2) {
            isRmoteServerRuning = Boolean.parseBoolean(comm[2]);
        }
        try {
            if (comm.length > 3) {
                if (comm[3] != null) {
                    // The raw URL is kept for replay; the decoded copy feeds playFileRemote,
                    // remoteIp and the track name.
                    lastPlayFileRemote = comm[3];
                }
                playFileRemote = URLDecoder.decode(comm[3], "utf-8");
                remoteIp = CommonUtils.getIpFromUrl(playFileRemote);
                setRemoteTrackName(playFileRemote);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (comm.length > 5) {
            RemotePlayerState = String.valueOf(comm[5]);
        }

        // The icon shows the action the button will take: pause while playing, and play when the
        // state begins with "PAUSE".
        int s = R.drawable.media_pause_blend;
        if (RemotePlayerState != null && RemotePlayerState.startsWith("PAUSE")) {
            // 远程是暂停状态，则resume按钮显示正在暂停 ，即按钮显示播放
            s = R.drawable.media_play_blend;
        }

        // Six or fewer fields mean the message has no protocol field and is treated as local
        // playback: the protocol becomes "" and the notification uses the activity's current list
        // position.
        if (comm.length <= 6) {// ===============第7个字段是remoteProtocol
            // 来自于本机
            remoteProtocol = "";
            sendNotification(VideoRemoteControlActivity.mPosition, s);
        } else {
            remoteProtocol = comm[6];
            // For airplay and dlna the stored URL is decoded once more, while other protocols keep
            // it encoded; the notification position comes from getPosition, which gives -1 for
            // third-party playback.
            if (remoteProtocol != null && (remoteProtocol.equals("airplay") || remoteProtocol.equals("dlna"))) {
                try {
                    lastPlayFileRemote = URLDecoder.decode(lastPlayFileRemote, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } 
            sendNotification(getPosition(), s);
        }
    }
    
    /**
     * set playing video name
     * 
     * @param uri
     * */
    public void setRemoteTrackName(String uri) {
        String trackName = uri;
        if (trackName.startsWith("qvod://")) {
            String[] names = trackName.split("\\|");
            trackName = names[names.length - 1];
        } else {
            if (trackName.contains("/")) {
                String[] names = trackName.split("/");
                trackName = names[names.length - 1];
            }
        }
        if (trackName.contains(".")) {
            trackName = trackName.substring(0, trackName.lastIndexOf("."));
        }
        remotePlayName = trackName;
    }

    /**
     * whether remote playback comes from a third party
     * 
     * @return true if it does
     */
    public boolean isThirdToRemote() {
        if (remoteDeviceId != null && !remoteDeviceId.equals("") && !CommonUtils.getLocalMacAddress().equals(remoteDeviceId)) {
            return true;
        } 
        
        if (remoteIp != null && !remoteIp.equals("")
                && !ConnectionTools.getInstance(mContext).isSameIpAddress(remoteIp)) {
            return true;
        } else if (lastPlayFileRemote != null
                && (lastPlayFileRemote.startsWith(ADAPTER_HDD_HEAD) || lastPlayFileRemote
                        .startsWith(ADAPTER_QVOD_HEAD))) {
            return true;
        } else if (remoteProtocol != null && !remoteProtocol.equals("") 
                && !remoteProtocol.toUpperCase().equals("NULL")) {
            if (!remoteProtocol.toUpperCase().equals("smartplay".toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    public boolean isSameIpAddress() {
        return isSameIpAddress(remoteIp);
    }

    /**
     * A null IP counts as this device, so getRemoteName then falls back to the local list title.
     */
    private boolean isSameIpAddress(String ip) {
        if (ip == null) {
            return true;
        } else {
            return ConnectionTools.getInstance(mContext).isSameIpAddress(ip);
        }
    }
    
    /**
     * Sends the play-state broadcast through ConnectionTools with the name from getRemoteName and
     * the given button icon.
     */
    public void sendNotification(int position, int playPuase) {
        ConnectionTools.getInstance(mContext).sendRemotePlayUIBroadcast(position,
                3, getRemoteName(), true, playPuase);
    }
    
    public void sendNotification(int playPuase) {
        sendNotification(getPosition(), playPuase);
    }

    /**
     * Same broadcast with no name, a false flag and icon 0; it is used when playback ends.
     */
    private void stopNotification() {
        Log.d(TAG, "stopNotification");
        ConnectionTools.getInstance(mContext).sendRemotePlayUIBroadcast(getPosition(),
                3, null, false, 0);
    }
    
    /**
     * -1 for third-party playback; otherwise the activity's static mPosition.
     */
    private int getPosition() {
        if (isThirdToRemote()) {
            return -1;
        } else {
            return VideoRemoteControlActivity.mPosition;
        }
    }
    
    /**
     * Title of the list entry at position, or null when Music_Video.mImageVideoList is null or
     * returns no image.
     */
    private String getLocalName(int position) {
        IImage mCurrentImage = getIImage(position);
        return mCurrentImage != null ? mCurrentImage.getTitle() : null;
    }
    
    /**
     * Display name from localized resources: airplay and dlna get their resource strings, any
     * other non-empty protocol leaves null, and without a protocol the parsed track name is used.
     */
    public String getName() {
        String name = null;

        if (remoteProtocol != null && !remoteProtocol.equals("") 
                && !remoteProtocol.toUpperCase().equals("NULL")) {
            if (remoteProtocol.equals("airplay")) {
                name = mContext.getString(R.string.fromAirplayVideo);
            } else if (remoteProtocol.equals("dlna")) {
                name = mContext.getString(R.string.fromDLNAVideo);
            }
        } else { 	
        	if(isThirdToRemote()) {
        		name = getRemotePlayName();
        	} else {
        		name = getRemotePlayName();
        	}
        }
        Log.d(TAG, "getName name = " + name);

        return name;
    }
    
    /**
     * Like getName, but with fixed Chinese labels for airplay and dlna. Without a protocol, it
     * uses the parsed track name only when the URL's IP belongs to another device; for this device
     * it uses the local list title at mPosition.
     */
    private String getRemoteName() {
        String name = null;

        if (remoteProtocol != null && !remoteProtocol.equals("") 
                && !remoteProtocol.toUpperCase().equals("NULL")) {
            if (remoteProtocol.equals("airplay")) {
                name = "来自AIRPLAY的视频";
            } else if (remoteProtocol.equals("dlna")) {
                name = "来自DLNA的视频";
            }
        } else { 
            if(!isSameIpAddress()) {
                name = remotePlayName;
            } else {
                name = getLocalName(VideoRemoteControlActivity.mPosition);
            }
        }

        return name;
    }
    
    public String getRemotePlayName() {
        return remotePlayName;
    }
    
    /**
     * Looks up the item in the shared Music_Video video list; returns null if that list has not
     * been set.
     */
    private IImage getIImage(int pos) {
        IImage mCurrentImage = null;
        if (Music_Video.mImageVideoList != null) {
            mCurrentImage = Music_Video.mImageVideoList.getImageAt(pos);
        }
        return mCurrentImage;
    }

    public void parseComm2(HashMap<String, String> map) {
        // The key=value format has no running flag, so any accepted status marks the server as
        // running.
        isRmoteServerRuning = true;
        // duration and position must be present and numeric; Integer.valueOf(null) or a non-number
        // throws NumberFormatException.
        totalPositionRemote = Integer.valueOf(map.get("duration"));
        currPositionRemote = Integer.valueOf(map.get("position"));
        try {
            if (map.get("url") != null) {
                lastPlayFileRemote = map.get("url");
            }
            playFileRemote = URLDecoder.decode(map.get("url"), "utf-8");
            remoteIp = CommonUtils.getIpFromUrl(playFileRemote);
            setRemoteTrackName(playFileRemote);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // String.valueOf turns a missing state into "null", which matches neither branch, so the
        // previous RemotePlayerState is kept; the same happens for any other value.
        if (String.valueOf(map.get("state")).equals("playing")) {
            RemotePlayerState = "PLAY";
        } else if (String.valueOf(map.get("state")).equals("paused")) {
            RemotePlayerState = "PAUSE";
        }

        // Defaults to the play icon when no state is known, unlike parseComm, which defaults to
        // pause.
        int s = R.drawable.media_play_blend;
        if (RemotePlayerState != null) {
            if (RemotePlayerState.startsWith("PAUSE")) {
                // 远程是暂停状态，则resume按钮显示正在暂停 ，即按钮显示播放
                s = R.drawable.media_play_blend;
            } else {
                // 远程是播放状态，即按钮显示暂停
                s = R.drawable.media_pause_blend;
            }
        }

        // A missing SRC_PROTOCOL marks local playback; platform, app, device id and the
        // download-and-loop flag are updated only when it is present.
        if (map.get("SRC_PROTOCOL") == null) {
            // 来自于本机
            remoteProtocol = "";
            sendNotification(VideoRemoteControlActivity.mPosition, s);
        } else {
            // 否则处理相关逻辑
            remoteProtocol = map.get("SRC_PROTOCOL");
            remotePlatform = map.get("SRC_PLATFORM");
            remoteApp = map.get("SRC_APP");
            remoteDeviceId = map.get("DEVICE_ID");
            
            if (remoteProtocol != null
                    && (remoteProtocol.equals("airplay") || remoteProtocol
                            .equals("dlna"))) {
                try {
                    lastPlayFileRemote = URLDecoder.decode(lastPlayFileRemote, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "pa remoteIsDownloadAndLoopPlay = " + map.get("remoteIsDownloadAndLoopPlay"));
            // Only the exact string "true" sets the flag; a missing key clears it.
            remoteIsDownloadAndLoopPlay = map.get("remoteIsDownloadAndLoopPlay") != null ? map.get("remoteIsDownloadAndLoopPlay").equals("true") : false;
            
            sendNotification(getPosition(), s);
        }
    }

    /**
     * True only in download-and-loop mode before a duration has been reported: flag true with
     * total 0 gives true, while total 5000 gives false.
     */
    public boolean remoteIsDownLoading() {
        if (!remoteIsDownloadAndLoopPlay || totalPositionRemote != 0) {
            return false;
        }
        return true;
    }
    
    public String getFileUrlNoCommand(Context ctx, String pathLocal,
            boolean isUrlEncode) {
        StringBuffer urlB = new StringBuffer();
        urlB.append("http://").append(getIpAddress(ctx)).append(":")
                .append(FileUtils.HTTPSERVER_PORT);
        if (isUrlEncode) {
            urlB.append(urlEncode(pathLocal));
        } else {
            urlB.append(pathLocal);
        }
        
        return urlB.toString();
    }
    
    public String getIpAddress(Context ctx) {
        String ipAddress = "";
        if (ctx != null) {
            ipAddress = getWifiIpAddress(ctx);
            if (ipAddress == null || "".equals(ipAddress)
                    || "0.0.0.0".equals(ipAddress)) {
                ipAddress = getLocalIpAddress();
            }
        }
        return ipAddress;
    }

    /**
     * Splits on '/' and ' ' and returns the delimiters as tokens: slashes stay, spaces become
     * "%20" rather than URLEncoder's "+", and every other run is URL-encoded, so "/a b/c&d"
     * becomes "/a%20b/c%26d".
     */
    private String urlEncode(String url) {
        StringBuffer urlB = new StringBuffer();
        StringTokenizer st = new StringTokenizer(url, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/")) {
                urlB.append("/");
            } else if (tok.equals(" ")) {
                urlB.append("%20");
            } else {
                try {
                    urlB.append(URLEncoder.encode(tok, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        LOG.D(TAG, "urlEncode urlB:" + urlB.toString());
        return urlB.toString();
    }
    
    /**
     * Walks every interface and its addresses and returns the first non-loopback one that passes
     * isIPV4Address; no match, or a SocketException, gives "".
     */
    private String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();

            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                // 得到每一个网络接口绑定的所有ip
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                // 遍历每一个接口绑定的所有ip
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String tempIpAddress = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (isIPV4Address(tempIpAddress)) {
                            return tempIpAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        return "";
    }
    
    private String getWifiIpAddress(Context context) {
        String wifiIp = "";
        if (context != null) {
            // 获取wifi服务
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            wifiIp = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)
                    + "." + ((ipAddress >> 16) & 0xFF) + "."
                    + (ipAddress >> 24 & 0xFF);
            if (wifiIp == null) {
                wifiIp = "";
            }
        }
        return wifiIp;
    }
    
    /**
     * check is or not ipv4 address
     * 
     * @param address
     * @return true/false
     */
    private boolean isIPV4Address(String address) {
        boolean result = false;
        if (address != null) {
            String regex = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
            result = address.matches(regex);
        }
        return result;
    }
    
    public boolean isNetworkError(Context ctx) {
        // Result of NetworkUtils.isNetworkValid for the given context.
        return NetworkUtils.isNetworkValid(ctx);
    }
    
    public void unRegister() {
    	Log.d(TAG, "unRegister()");
        // The remote player is stopped only when it is running and not marked as running in the
        // background; session data is reset in both cases.
        if (isRmoteServerRuning && !isBackgroundRuning) {
            exitRemote();
        }
        resetData(true);

        // System.gc is only a request to the runtime, which may ignore it.
        System.gc();
    }

}

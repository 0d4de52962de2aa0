/*
 * Plays a song from a URL sent by a remote peer, downloads its lyric and thumbnail files
 * alongside, and reports status to an optional UI listener and to the peer as a text reply.
 * Requests arrive through switchPlay, which records the newest URL and posts the request to the
 * main-thread Handler H; remotePlay, open and playAsyn each re-check hasNewSongIntent, so a
 * request overtaken by a later switchPlay is dropped. playAsyn builds a fresh IPlayer,
 * prepareAsync prepares it on a worker thread, and onPrepare then starts it, or plays a song that
 * was queued while it was preparing. mCurrentState, read through isInPlaybackState, decides
 * whether pause, start, stop, resume, seek and the position queries act. The remote adapter is
 * wired up in onCreate and torn down in onUnbind, which also releases the player and interrupts
 * downloads.
 */
package com.solletia.nscreen.adapter.music.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.solletia.nscreen.adapter.music.R;
import com.solletia.nscreen.adapter.music.net.HttpDownLoad;
import com.solletia.nscreen.adapter.music.player.IPlayer;
import com.solletia.nscreen.adapter.music.player.PlayerFactory;
import com.solletia.nscreen.adapter.music.utils.CloseUtils;
import com.solletia.nscreen.adapter.music.utils.LOG;
import com.solletia.nscreen.adapter.music.utils.MusicUtils;
import com.solletia.nscreen.core.IRemoteMediaNotice;
import com.solletia.nscreen.core.IRemoteMediaRender;
import com.solletia.nscreen.core.PeerServerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 类名称：PlayerService <br/>
 * 类描述：播放模块接入Service type。<br/>
 */
public class PlayerService extends Service implements
		IPlayer.OnPreparedListener, IPlayer.OnCompletionListener,
		IPlayer.OnSeekCompleteListener, IPlayer.OnInfoListener,
		IPlayer.OnErrorListener, IPlayer.OnBufferingUpdateListener,
		HttpDownLoad.DownLoadLister {
	private static final String TAG = "PlayerService";

	/**
	 * Values passed as notifyType to OnNotifyUIListener; for the download codes the data argument
	 * is 1 for the lyric file (download type 2) and 2 for the thumbnail (type 3).
	 */
	public static final int PS_CALLBACK_START_PLAY = 1;
	public static final int PS_CALLBACK_PLAY_COMPLETE = 2;
	public static final int PS_CALLBACK_DOWNLOAD_EEROR = 3;
	public static final int PS_CALLBACK_DOWNLOAD_START = 4;
	public static final int PS_CALLBACK_DOWNLOADING = 5;
	public static final int PS_CALLBACK_DOWNLOAD_END = 6;
	public static final int PS_CALLBACK_PAUSE = 7;
	public static final int PS_CALLBACK_RESUME = 8;
	public static final int PS_CALLBACK_STOP = 9;
	public static final int PS_CALLBACK_INIT = 10;
	public static final int PS_CALLBACK_EXIT = 11;
	public static final int PS_CALLBACK_PREPARED = 12;
	public static final int PS_CALLBACK_VOLUME = 13;
	
	/**
	 * Static, so it outlives this instance; set by initRemoteInstance and nulled by release, after
	 * which the notice answers any status request with "END;".
	 */
	public static PeerServerAdapter peerServerAdapter = null;
	
	/**
	 * 为播放服务提供访问的中间new binder;
	 * 简化系统级接口;
	 */
	public class PlayerServiceBinder extends Binder {

		/**
		 * 获取播放服务
		 */
		public PlayerService getService() {
			return PlayerService.this;
		}
		
	}
	
	/**
	 * Set true by onCreate, onStartCommand, onBind and onRebind, set false by resetData on unbind;
	 * sent to the peer as the third field of the status reply.
	 */
	private boolean isRuning = false;
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	private static final int STATE_SEEK = 6;
	private static final int STATE_STOP = 7;
	/**
	 * isInPlaybackState treats ERROR, IDLE, PREPARING and STOP as unusable, so PREPARED, PLAYING,
	 * PAUSED, PLAYBACK_COMPLETED and SEEK all let the control methods reach the player.
	 */
	private int mCurrentState = STATE_IDLE;
	/**
	 * Refreshed on each onInfoRequest, so it records when the peer last polled for status.
	 */
	public long lastMobileConnectTime = SystemClock.elapsedRealtime();
	private IPlayer mMediaPlayer = null;
	private OnNotifyUIListener notifyUIListener = null;

	public interface OnNotifyUIListener{
		void onNotify(int notifyType, int data, Object extra);
	}


	public void setOnNotifyUIListener(OnNotifyUIListener notifyUIListener){
		this.notifyUIListener = notifyUIListener;
	}
	/**
	 * Set by playAsyn just before preparing; open compares it with a new request to tell "same
	 * song still preparing" from "different song arrived".
	 */
	private String oldPlayPath = "";
	/**
	 * Hold a request that arrived while another song was preparing; onPrepare replays it when
	 * isPreparing is set, and because the start offset is not kept here, it plays from 0.
	 */
	private String preparingSongUrl = "";
	private String preparingLyricUrl = "";
	private String preparingThumbUrl = "";
	private String preparingSongName = "";
	private String [] preparingTags = null;
	private boolean isPreparing = false;

	/**
	 * Passed to stopSelf on unbind; stays -1 if the service was only bound and never started.
	 */
	private int mServiceStartId = -1;
	private final IBinder playerServiceBinder = new PlayerServiceBinder();

	private List<HttpDownLoad> downLoads = new ArrayList<HttpDownLoad>();
	/**
	 * Set by onCompletion and cleared only through setPlayComplete; sent to the peer after the '#'
	 * in the status reply.
	 */
	private boolean isPlayComplete = false;
	/**
	 * Start offset of the current request; onPrepare seeks to it after start only when it is above
	 * 0.
	 */
	private int currSeekTimes = 0 ;
	
	
	private Thread mediaPlayThread;

	/**
	 * 获得播放实例
	 * @return 返回播放
	 */
	private IPlayer getMediaPlay(){
		 IPlayer mp = PlayerFactory.getInstance(1);
		 // A new player has no data source yet, so state goes back to IDLE and the control methods
		 // ignore it until it is prepared.
		 mCurrentState = STATE_IDLE;
		 //注册监听回调函数
		 mp.setOnBufferingUpdateListener(this);
		 mp.setOnCompletionListener(this);
		 mp.setOnErrorListener(this);
		 mp.setOnInfoListener(this);
		 mp.setOnPreparedListener(this);
		 mp.setOnSeekCompleteListener(this);
		return mp;
	}

	/**
	 * 要更新UI，则调用该方法
	 * @param notifyType 更新类型
	 * @param message 消息体
	 * @param extra 附加数据
	 */
	private void notifyUI(int notifyType, int message, Object extra){
		// The listener is optional; with none set, every notification is dropped.
		if(notifyUIListener != null){
			notifyUIListener.onNotify(notifyType, message, extra);
		}
	}

	@Override
	public void onCreate() {
		LOG.d(TAG, "onCreate");
		super.onCreate();
		isRuning = true;
		// The adapter is registered before the first player is made, and the player is created
		// eagerly so control calls find a non-null instance.
		initRemoteInstance();
		
		mMediaPlayer = getMediaPlay();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.d(TAG, "onStartCommand");
		isRuning = true;
		// Kept for onUnbind's stopSelf(startId), which stops the service only if this is still the
		// latest start request.
		mServiceStartId = startId;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		LOG.d(TAG, "onBind");
		isRuning = true;
		return this.playerServiceBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		LOG.d(TAG, "onRebind");
		isRuning = true;
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LOG.d(TAG, "onUnbind");
		// Unbinding tears everything down; returning true asks the system to call onRebind on a
		// later bind.
		resetData();
		release();
		this.stopSelf(this.mServiceStartId);
		return true;
	}

	@Override
	public void onDestroy() {
		LOG.d(TAG, "onDestroy!!!!!!!!");
		super.onDestroy();
	}

	/**
	 * 重置远程状态数据
	 */
	private void resetData() {
		isRuning = false;
		isPlayingRemote = false;
		currPositionRemote = 0;
		totalPositionRemote = 0;
	}
	

	/**
	 * 释放播放器
	 */
	private void release(){
		
		//reset remote instance
		Log.d(TAG, "release peerServiceAdapter" + peerServerAdapter);
		
		interruptMediaPlayThread();
		
		// Once this field is null, the notice answers any later status request with "END;".
		if (peerServerAdapter != null) {
			peerServerAdapter.setMediaNotice(null);
			peerServerAdapter.release(getBaseContext());
			peerServerAdapter = null;
		}
		
		if(mMediaPlayer != null){
			// Reset and release run on their own thread so onUnbind returns without waiting;
			// mMediaPlayer is nulled only after that thread finishes.
			new Thread(){
				public void run() {
					mCurrentState = STATE_IDLE;
					mMediaPlayer.reset();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}.start();
		}
		// Each pending download is flagged interrupted; the list becomes null, and
		// downLoadExtFileAsyn creates a new one if it is needed again.
		if(downLoads != null){
			for(int i =0;i<downLoads.size();i++){
				HttpDownLoad download = downLoads.get(i);
				if(download != null){
					download.setInterrupted(true);
				}
			}
			downLoads.clear();
			downLoads = null;
		}
		System.gc();
	} 


	public void onBufferingUpdate(IPlayer mp, int percent) {
		
		notifyUI(PS_CALLBACK_DOWNLOADING,0,percent);
	}

	public void onCompletion(IPlayer mp) {
		// Only the state and the flag change here; no UI notification is sent, and the peer learns
		// of completion from the status reply.
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		isPlayComplete = true;
	}

	@Override
	public boolean onError(IPlayer mp, int what, int extra) {
	    LOG.E(TAG, "onError what:"+what+";extra:"+extra);
		mCurrentState = STATE_ERROR;
		
		// Codes 1 and 200 show a toast and send PS_CALLBACK_EXIT, code 100 swaps in a fresh
		// player, and any other code just leaves STATE_ERROR; playAsyn and prepareAsync also call
		// this with code 1 for their own failures.
		int strId = 0;
		switch (what) {
		case 1:
			strId = R.string.error_text_unknown;
	        // The toast goes through H because this method is also called from prepareAsync's
	        // worker thread.
	        Message msg = Message.obtain();
	        msg.what = CMD_SHOW_TOAST;
	        msg.arg1 = strId;
	        H.sendMessage(msg);
			
			notifyUI(PS_CALLBACK_EXIT,0,0);
			break;
		case 100:
			if (mMediaPlayer != null) { 
				mCurrentState = STATE_IDLE;
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mMediaPlayer = getMediaPlay();
			break;
		case 200:
			strId = R.string.error_text_invalid_progressive_playback;
	        msg = Message.obtain();
	        msg.what = CMD_SHOW_TOAST;
	        msg.arg1 = strId;
	        H.sendMessage(msg);
	        
	        notifyUI(PS_CALLBACK_EXIT,0,0);
			break;

		}
		return true;
	}


	public boolean onInfo(IPlayer mp, int what, int extra) {
		LOG.D(TAG, "onInfo what:"+what+";extra:"+extra);
        // Code 701 reports progress 0 and code 702 reports 100; 702 also clears isSeeking, which
        // ends getCurrentTimes' frozen position early.
        switch (what) {
        case 701:
        	notifyUI(PS_CALLBACK_DOWNLOADING,0,0);
        	break;
        case 702:
        	notifyUI(PS_CALLBACK_DOWNLOADING,0,100);
        	isSeeking = false;
        	break;
        }
		return false;
	}

	/**
	 * Left empty because prepareAsync's worker thread calls onPrepare itself after prepare()
	 * returns.
	 */
	@Override
	public void onPrepared(IPlayer mp) {
	}

	/**
	 * 查询文件是否存在
	 */
	private boolean isExists(String path){
		File file = new File(path);
		return file.exists();
	}

	/**
	 * URL of the latest switchPlay request; every stage of the play chain compares against it to
	 * drop requests that have been overtaken.
	 */
	String lastSongUrl = null;
	private boolean isSwitchSong = false;
	/**
	 * The two 'what' codes H handles: 0 shows a toast with the string id in arg1, and 1 plays the
	 * Mp3Info in obj.
	 */
	private final int CMD_SHOW_TOAST = 0;
	public void remotePlay(Mp3Info info ) {
		
		Log.d(TAG, "remotePlay  result = "+(!hasNewSongIntent(info.songUrl)));
		Log.d(TAG, "remotePlay  lastUrl = "+lastSongUrl+" songUrl   "+info.songUrl);
		LOG.D(TAG, "remotePlay songPath:"+info.songUrl+";"
				+"lyricUrl:"+info.lyricUrl+";"
				+"thumbPath:"+info.thumbUrl+";"
				+"songName:"+info.songName+";"
				+"times:"+info.times);

		// Example: switchPlay(A) and then switchPlay(B) before H runs; A's message finds
		// lastSongUrl equal to B, so hasNewSongIntent(A) is true and A is skipped, while B goes on
		// to open.
		if (!hasNewSongIntent(info.songUrl)) {
			resetPosition();
			notifyUI(PS_CALLBACK_INIT,0,info.tags);
			open(info);
		}
	}
	
	private final int NEW_INTENT_SONG = 1;
	
	//主线程Handler：显示提示信息，或播放新请求的歌曲
	private Handler  H = new Handler()
	{

		// Runs on the thread that created H, the one this service was created on, so remotePlay
		// and the toasts run there.
		public void handleMessage(Message msg)
		{	
			switch(msg.what)
			{
			case CMD_SHOW_TOAST:
				Toast.makeText(getBaseContext(), msg.arg1, Toast.LENGTH_SHORT).show();
				break;
				
			case NEW_INTENT_SONG:
				Mp3Info info = (Mp3Info)msg.obj;
				remotePlay(info);
				break;
			
			}
			
		}
	};
	
	public void switchPlay(
			final String songUrl, 
			final String lyricUrl, 
			final String thumbUrl, 
			final String songName, 
			final int times, 
			String[] tags
	) {
		
		// Can be called from any thread; lastSongUrl changes at once, so a request still waiting
		// in H becomes stale before it is handled.
		Mp3Info mp3Info = new Mp3Info(songUrl, lyricUrl, thumbUrl, songName, times, tags);
		lastSongUrl = songUrl;
		Message m = Message.obtain();
		m.obj = mp3Info;
		m.what = NEW_INTENT_SONG;
		H.sendMessage(m);

	}

	public boolean hasNewSongIntent(final String songUrl) {
		// True when songUrl differs from the latest request; if both are null the answer is false,
		// and if only lastSongUrl is null it is true.
		return lastSongUrl == null ? songUrl != null : !lastSongUrl.equals(songUrl);
	}

	private void open(final Mp3Info info){
		
		//if you have a new intent, then reutrn
		if (!hasNewSongIntent(info.songUrl)) {
		
			// Stored before branching so onPrepare can seek to it once this song starts.
			currSeekTimes = info.times;
			//need stop the last song if we switch another song.
			LOG.I(TAG, "open the song and the path:"+info.songUrl);
			
			// The same URL is already preparing, so this request is ignored.
			if(this.mCurrentState == STATE_PREPARING&&
					oldPlayPath.equals(info.songUrl)){
				LOG.I(TAG, "sorry! we are playing you the same song....");
				this.isSwitchSong = false;
			}else if(this.mCurrentState == STATE_PREPARING&&
					!oldPlayPath.equals(info.songUrl)){
				LOG.I(TAG, "sorry! we will play you song,and wait a mement....");
				// A different URL arrived while preparing; it is queued, and onPrepare will
				// replace the current song with it.
				this.isPreparing = true;
				this.preparingSongUrl = info.songUrl;
				this.preparingLyricUrl = info.lyricUrl;
				this.preparingThumbUrl = info.thumbUrl;
				this.preparingSongName = info.songName;
				this.preparingTags = info.tags;
				this.isSwitchSong = false;
			}else{
				
				// isSwitchSong comes from setSwitchSong and is consumed once here, stopping the
				// current song before the new one is prepared.
				if(isSwitchSong){
					LOG.I(TAG, "we are stop the player frist.....");
					//必须停止播放时，准备才能有意义
					isSwitchSong = false;
					stop();
					LOG.D(TAG, "stop the player end");
				}
				
				if (!hasNewSongIntent(info.songUrl)) {
					playAsyn(info);
				}

			}
		}
	}

	private void playAsyn(final Mp3Info info){
		
		if (!hasNewSongIntent(info.songUrl)) {
			LOG.I(TAG, "playAsyn....");
			// An empty URL is reported as error code 1, which shows a toast and sends
			// PS_CALLBACK_EXIT.
			if(info.songUrl == null || "".equals(info.songUrl))
			{
				// set the erroe code to check://it is no music file to play;
				mCurrentState = STATE_ERROR;
				this.onError(this.mMediaPlayer, 1, 0);
				return;
			}
	
			try {
	
				//set the old song play path when we start play the song;
				if((mMediaPlayer != null)&&(
						isPlaying()) &&
						info.songUrl.equals(oldPlayPath)){
					
					LOG.I(TAG, "we play the same songs....");
					
				}else {
					
					//判断是否过期
					if (!hasNewSongIntent(info.songUrl)) {
					
						downLoadExtFileAsyn(info.songUrl,info.lyricUrl , info.thumbUrl, info.songName);
						
						//判断是否过期
						if (!hasNewSongIntent(info.songUrl)) {
							
							this.oldPlayPath = info.songUrl;
							this.mCurrentState = STATE_IDLE;
							//如果没有在它热器应该选释放一下
							final IPlayer oldPlayer = mMediaPlayer;
							new Thread(){
								public void run() {
									if(oldPlayer != null){
										IPlayer mp = oldPlayer;
										mp.reset();
										mp.release();
									}
								};
							}.start();
							IPlayer mp = PlayerService.this.getMediaPlay();
							//补齐播放器的数据
							mp.setDataSource(info.songUrl);
							mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
							mCurrentState = STATE_PREPARING;
							prepareAsync(mp);
						}
					}
				}
	
			} catch (IOException err) {
				err.printStackTrace();
				mCurrentState = STATE_ERROR;
				onError(mMediaPlayer, 1, 0);
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				mCurrentState = STATE_ERROR;
				onError(mMediaPlayer, 1, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
				mCurrentState = STATE_ERROR;
				onError(mMediaPlayer, 1, 0);
			}
		}
	}

	/**
	 * 准备播放
	 * @param iplayer 播放器
	 */
	private void prepareAsync( final IPlayer iplayer){
		
		// prepare() blocks, so it runs on this worker thread; the new player becomes mMediaPlayer
		// only if prepare succeeds.
		new Thread(){
			public void run() {
				try {
					LOG.d(TAG, "prepareAsync prepare start");
					iplayer.prepare();
					
					LOG.w(TAG, "prepareAsync prepare end");
					
					mMediaPlayer = iplayer;
					// the media is ready to play;
					onPrepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					isPreparing = false;
					// On failure the new player is released unless it had already become the
					// current player.
					if (iplayer != mMediaPlayer) {
						iplayer.release();
					}
					mCurrentState = STATE_ERROR;
					PlayerService.this.onError(PlayerService.this.mMediaPlayer, 1, 0);
				} catch (IOException e) {
					e.printStackTrace();
					isPreparing = false;
					if (iplayer != mMediaPlayer) {
						iplayer.release();
					}
					mCurrentState = STATE_ERROR;
					PlayerService.this.onError(PlayerService.this.mMediaPlayer, 1, 0);
				}
			};
		}.start();
	}
	
	/**
	 * 媒体准备完毕;然后进行初始化播放;
	 */
	private void onPrepare(){
		LOG.d(TAG, "onPrepared isPreparing:"+isPreparing);
		// Runs on prepareAsync's worker thread, so these notifyUI calls reach the listener off the
		// main thread; a queued request replaces this song, otherwise playback starts and jumps to
		// currSeekTimes.
		if(isPreparing){
			this.stop();
			Mp3Info preInfo = new Mp3Info(preparingSongUrl, preparingLyricUrl, 
					preparingThumbUrl, preparingSongName, 0 , preparingTags);
			this.playAsyn(preInfo);
			this.isPreparing = false;
		}else{
			// 媒体准备成功时;
			mCurrentState = STATE_PREPARED;
			notifyUI(PS_CALLBACK_PREPARED,0,0);
			this.start();
			//如果初始开始时间，则跳转之前指定的时间长度进行播放；
			if(currSeekTimes > 0){
				this.seek(currSeekTimes);
			}
		}
	}

	/**
	 * 准备歌词和缩略图文件内容的下载;
	 * @param songUrl 歌曲地址
	 * @param lyricUrl 歌词文件地址
	 * @param thumbUrl 缩略图地址
	 * @param songName 歌曲名称
	 */
	private void downLoadExtFileAsyn(String songUrl,String lyricUrl, String thumbUrl, String songName){
		// Each side file is downloaded only if it is not already saved; an existing lyric is
		// reported at once as data 1 with {player, path}, the same shape onDownLoadEnd sends for
		// type 2.
		String saveSongPath = MusicUtils.getSaveSongPath(songUrl, songName);
		String saveLyricPath = MusicUtils.getSaveLyricPath(lyricUrl, songName);
		String saveThumbPath = MusicUtils.getSaveThumbPathB(thumbUrl);
		LOG.D(TAG, "downLoadExtFileAsyn saveSongPath:"+saveSongPath+
				";saveLyricPath:"+saveLyricPath+
				";saveThumbPath:"+saveThumbPath);
		//如果下载了，则不用再下载执行就可以了
		if (!(isExists(saveLyricPath))) {
			if (lyricUrl != null && !"".equals(lyricUrl)){
				HttpDownLoad lyricDL = new HttpDownLoad(lyricUrl,
						saveLyricPath,2);
				lyricDL.setDownLoadLister(this);
				lyricDL.downLoad();
				if(this.downLoads == null){
					this.downLoads = new ArrayList<HttpDownLoad>();
				}
				this.downLoads.add(lyricDL);
			}
		} else {
	        Object[] object =new Object[]{mMediaPlayer,saveLyricPath};
			notifyUI(PS_CALLBACK_DOWNLOAD_END,1,object);
		}
		if (!(isExists(saveThumbPath))) {
			if (thumbUrl != null && !"".equals(thumbUrl)) {
				HttpDownLoad thumbDL = new HttpDownLoad(thumbUrl,
						saveThumbPath,3);
				thumbDL.setDownLoadLister(this);
				thumbDL.downLoad();
				if(this.downLoads == null){
					this.downLoads = new ArrayList<HttpDownLoad>();
				}
				this.downLoads.add(thumbDL);
			}
			// When a thumbnail has to be fetched, an empty path is reported now; the saved path
			// follows from onDownLoadEnd when the type 3 download finishes.
			notifyUI(PS_CALLBACK_DOWNLOAD_END,2,"");
		} else {
			notifyUI(PS_CALLBACK_DOWNLOAD_END,2,saveThumbPath);
		}
	}

	//set if we will switch other song;
	public void setSwitchSong(boolean isSwitchSong){
		// Read and cleared by open on the next song request.
		this.isSwitchSong = isSwitchSong;
	}

	public boolean isPlayComplete() {
		return isPlayComplete;
	}

	public void setPlayComplete(boolean isPlayComplete) {
		this.isPlayComplete = isPlayComplete;
	}

	/**
	 * 暂停播放
	 */
	public void pause(){
		// Only a player in a usable state that is really playing is paused; the UI is notified
		// before the player call.
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mCurrentState = STATE_PAUSED;
			notifyUI(PS_CALLBACK_PAUSE,0,0);
			mMediaPlayer.pause();
		}
	}

	/**
	 * 启动播放
	 */
	public void start(){
		if (isInPlaybackState()){
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			notifyUI(PS_CALLBACK_START_PLAY,0,0);
		}
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		// reset() leaves the player with no data, and state becomes IDLE, so later control calls
		// are ignored until another song is prepared.
		if (isInPlaybackState()) {
			mCurrentState = STATE_IDLE;
			notifyUI(PS_CALLBACK_STOP,0,0);
			mMediaPlayer.reset();
		}
	}

	/**
	 * 恢复播放
	 */
	public void resume() {
		// Acts only when the player is not already playing, for example from PAUSED or
		// PLAYBACK_COMPLETED.
		if (isInPlaybackState() && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			notifyUI(PS_CALLBACK_RESUME,0,0);
		}

	}
	
	/**
	 * While isSeeking is set, getCurrentTimes reports the seek target instead of asking the
	 * player.
	 */
	private boolean isSeeking = false;
	private int currPlayTimes = 0;
	private int seekTimes = 0;
	/**
	 * 跳转到指定时间播放
	 */
	public void seek(int times){
		// The target goes into currPlayTimes so position polls show it while the seek settles;
		// STATE_SEEK still counts as a playback state.
		if (isInPlaybackState()){
			Log.d(TAG, ">>>seek times:"+times);
			isSeeking = true;
			seekTimes = 0;
			currPlayTimes = times;
			this.mCurrentState = STATE_SEEK;
			mMediaPlayer.seekTo(times);
		}
	}


	@Override
	public void onSeekComplete(IPlayer mp) {
	}
	
	/**
	 * 获取当前的播放播放到的位置
	 * @return 播放的时间内容
	 */
	public int getCurrentTimes(){
		if (isInPlaybackState()){
			//add seek complete process for audio player.
			if(isSeeking){
					seekTimes ++;
					if(seekTimes > 5){
						isSeeking = false;
						seekTimes = 0;
					}
					Log.d(TAG, ">>>getCurrentTimes currPlayTimes:"+currPlayTimes);
					return currPlayTimes;
			}
			currPlayTimes =  mMediaPlayer.getCurrentPosition();
		}
		// Outside a playback state the last cached position is returned.
		return currPlayTimes;
	}
	
	/**
	 * 获取当前音频的总时间长度
	 */
	public int getDurationTimes(){
		// Returns 0 while no prepared player is available.
		if (isInPlaybackState()){
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	/**
	 * 获取当前音频是否在播放中
	 * @return true or false
	 */
	public boolean isPlaying(){
		return (isInPlaybackState() && mMediaPlayer.isPlaying());
	}

	private boolean isInPlaybackState(){
		// mMediaPlayer is checked for null first, so callers may use it once this returns true.
		return  (mMediaPlayer != null &&
				mCurrentState != STATE_ERROR &&
				mCurrentState != STATE_IDLE &&
				mCurrentState != STATE_PREPARING &&
				mCurrentState != STATE_STOP);
	}
	@Override
	public void onDownLoadStart(int downType, int contentLength) {
		// Only download type 1 reports start and progress; lyric (2) and thumbnail (3) downloads
		// report only their end or error.
		if(downType == 1)
			notifyUI(PS_CALLBACK_DOWNLOAD_START,0,contentLength);
	}
	
	@Override
	public void onDownLoading(int downType, String tempPath, int perent) {
		if(downType == 1)
			notifyUI(PS_CALLBACK_DOWNLOADING,0,perent);
	}
	
	@Override
	public void onDownLoadEnd(int downType, String saveUrl) {
		// Type 1 reports nothing when it ends; lyric ends go out as data 1 with {player, path},
		// and thumbnail ends as data 2 with the path.
		if(downType == 1){
		}else{
			if(downType == 2){
		        Object[] object =new Object[]{mMediaPlayer,saveUrl};
				notifyUI(PS_CALLBACK_DOWNLOAD_END,1,object);
			}else{
				if(downType == 3){
					notifyUI(PS_CALLBACK_DOWNLOAD_END,2,saveUrl);
				}
			}
		}
	}
	
	@Override
	public void onError(int downType, int message) {
		// Download types 1, 2 and 3 map to data values 0, 1 and 2 in PS_CALLBACK_DOWNLOAD_EEROR.
		if(downType == 1){
			notifyUI(PS_CALLBACK_DOWNLOAD_EEROR,0,0);
		}else{
			if(downType == 2){
				notifyUI(PS_CALLBACK_DOWNLOAD_EEROR,1,0);
			}else{
				if(downType == 3){
					notifyUI(PS_CALLBACK_DOWNLOAD_EEROR,2,0);
				}
			}
		}
	}
	
	/**
	 * Snapshot sent in the status reply; positions refresh only while playing, so after a pause
	 * the last values are kept until resetPosition (new song) or resetData (unbind).
	 */
	private  int currPositionRemote = 0; 
	private  int totalPositionRemote = 0;
	private  boolean isPlayingRemote = false;
	
	private void resetPosition(){
		currPositionRemote = 0; 
		totalPositionRemote = 0;
	}

	private void initRemoteInstance() {
		LOG.D(TAG, "#####initRemoteInstance###############");
		// Of the render callbacks, stop, resume, play and pause return 0 and do nothing; volume
		// and seek arrive on a binder thread and are posted onto H.
		peerServerAdapter = PeerServerAdapter.getInstance(getApplicationContext());
		peerServerAdapter.setMediaRender(new IRemoteMediaRender.Stub() {

			@Override
			public int onRemoteStop() throws RemoteException {
				return 0;
				
			}

			@Override
			public int onRemoteVolume(final int volume) throws RemoteException {
				// Called on a binder thread; the screen is changed on the main thread.
				H.post(new Runnable() {
					public void run() {
						notifyUI(PS_CALLBACK_VOLUME,0,volume);
					}
				});
				return 0;
				
			}

			@Override
			public int onRemoteSeek(int msesc) throws RemoteException {
				Log.d(TAG, ">>>onRemoteSeek times:"+msesc);
				// msesc is an int, so the round trip through Long gives the same value back.
				final int seekTo = Long.valueOf(msesc).intValue();
				H.post(new Runnable() {
					public void run() {
						seek(seekTo);
					}
				});
				return 0;
			}

			@Override
			public int onRemoteResume() throws RemoteException {
				return 0;
				
			}

			@Override
			public int onRemotePlay(String sourceUrl, int contentInfo, int mediaType, String extraInfo)
					throws RemoteException {
				return 0;
				
			}

			@Override
			public int onRemotePause() throws RemoteException {
				return 0;
				
			}

			@Override
			public int onRemoteExit(int exitCode, String packagename) throws RemoteException {
				// The exit is acted on only when the peer names this application's own package.
				if (packagename != null && ! packagename.trim().equals("") && 
						packagename.equals(getBaseContext().getPackageName())) {
					Log.d(TAG, ">>>onRemoteExit Exit");
					CloseUtils.close();
				}
				return 0;
				
			}
			
		});
		// From here on, the adapter can call the notice's onInfoRequest for status.
		peerServerAdapter.setMediaNotice(notice);
		LOG.d(TAG, "N+ music_adapter peerServerAdapter.setMediaNotice complete");
	}
	
	public IRemoteMediaNotice notice = new IRemoteMediaNotice.Stub() {

		@Override
		public void onInfoReceive(int msgId, String msgInfo) throws RemoteException {
			
		}

		@Override
		public String onInfoRequest(int requestId) throws RemoteException {
			
			// Example reply while playing at 30000 of 240000:
			// "240000;30000;true;;music;true#false", that is
			// total;current;running;;music;playing#complete.
			lastMobileConnectTime = SystemClock.elapsedRealtime();
			
			StringBuffer result = new StringBuffer("");
			
			// Without an adapter or a player, the reply is "END;".
			if (peerServerAdapter != null && 
					mMediaPlayer != null) {
				isPlayingRemote = (isPlaying());
				if(isPlayingRemote){
					currPositionRemote = getCurrentTimes();
					totalPositionRemote = getDurationTimes();
				}
				result.append(totalPositionRemote);
				result.append(";");
				result.append(currPositionRemote);
				result.append(";");
				result.append(isRuning);
				result.append(";"+"");
				result.append(";"+"music");
				result.append(";"+isPlayingRemote );
				result.append("#"+isPlayComplete);
			} else {
				result.append("END;");
			}
			LOG.d(TAG, "N+ music_adapter onInfoRequest result:" + result);
			
			return result.toString();
		}
	};
	private void interruptMediaPlayThread() {
		Log.w(TAG, "interruptMediaPlayThread start");
		if (mediaPlayThread != null) {
			mediaPlayThread.interrupt();
			mediaPlayThread = null;
		}
		Log.w(TAG, "interruptMediaPlayThread end");
	}
	//远程播放音频实体描述类
	public class Mp3Info{
		/**
		 * Inner class, so each instance holds a reference to this service; fields are read
		 * directly by open, playAsyn and onPrepare.
		 */
		String songUrl; //远程播放音频物理地址
		String lyricUrl; //远程播放音频歌词地址
		String thumbUrl; //远程播放音频图标地址
		String songName; //远程播放音频名称
		/**
		 * Must not be null, because open unboxes it into currSeekTimes; switchPlay always passes
		 * an int.
		 */
		Integer times;//远程播放音频起始播放音频时间
		String[] tags; //远程播放音频标签
		
		public Mp3Info(String songUrl, String lyricUrl,String thumbUrl, String songName,
				Integer times, String[] tags){
			this.songUrl = songUrl;
			this.lyricUrl = lyricUrl;
			this.thumbUrl = thumbUrl;
			this.songName = songName;
			this.times = times;
			this.tags = tags;
		}
	}

}

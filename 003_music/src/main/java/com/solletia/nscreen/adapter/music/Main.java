/*
 * Plays one remote-sent song at a time in an activity that only starts on the remote play action
 * with extras. resolveIntent copies the extras into fields, and register starts and binds
 * PlayerService. On connection the service gets this activity as its listener and plays those
 * fields. The service reports through onNotify, which mostly posts messages to H so that views
 * change on the activity's thread. H drives a one-second progress loop, lyric and thumbnail
 * loading, buffering and volume overlays. Keys seek, pause, change volume or exit. Any exit path
 * goes through exitApp, which runs only once.
 */
package com.solletia.nscreen.adapter.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.adapter.music.api.lyric.Lyric;
import com.solletia.nscreen.adapter.music.api.lyric.PlayListItem;
import com.solletia.nscreen.adapter.music.player.IPlayer;
import com.solletia.nscreen.adapter.music.service.PlayerService;
import com.solletia.nscreen.adapter.music.utils.CloseUtils;
import com.solletia.nscreen.adapter.music.utils.LOG;
import com.solletia.nscreen.adapter.music.utils.MusicUtils;
import com.solletia.nscreen.adapter.music.view.LyricView;

public class Main extends Activity implements PlayerService.OnNotifyUIListener{
	
	private final  String TAG="Main";
	private PlayerService playerService=null;
	private String songPath="";
	private String lyricPath="";
	private String thumbPath="";
	private String songName="";
	private int times = 0;
	/**
	 * Title, artists and album from the launch extras, in that order; switchPlay receives the
	 * whole array.
	 */
	private String[] taginfos=new String[3];
	private AudioManager audioManager=null;
	private TextView currPostion,totalPostion,songNameView,songArt,songAblum,volume;
	private SeekBar progress_bar,volume_seekbar;
	private ImageView songThumb;
	private LyricView songLyric;
	private View volume_layout,downLoad;
	private TextView perentView;
	private final int SEEK_TIMES = 5 * 1000;
	/**
	 * Milliseconds the volume overlay stays visible after the last change before
	 * SHOW_VOLUME_PROGRESS hides it.
	 */
	private final int TIMING = 3000;
	/**
	 * Set by the first exitApp call, so a later call from onStop, Back, peer detach or notify type
	 * 11 does nothing.
	 */
	private boolean isExit=false;
	
	private boolean isMute=false;
	/**
	 * Last non-zero music stream level, restored when a volume key or mute toggle ends muting.
	 */
	private int volumeValue=0;
	/**
	 * True while the background pause thread runs; play/pause keys are ignored until it clears.
	 */
	private boolean isPausing=false;
	
	private ImageView music_mute;
	
	private static final int MOBILEWARINGBEGINTIME=5000;
	/**
	 * Milliseconds without a mobile connection after which the progress loop finishes the
	 * activity.
	 */
	private static final int MOBILEOUTTIME=10*1000;
	private static final int MOBILEWARINGENDTIME=7000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.i(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		CloseUtils.add(this);
		Intent intent = getIntent();
		if (intent == null || !MusicConstants.REMOTE_PLAY_ACTION.equals(intent.getAction())) {
			finish();
			return;
		}
		Bundle exbundle =getIntent().getExtras();
		if(exbundle!=null){
			resolveIntent(exbundle);
		}else{
			finish();
			return;
		}
		
		setContentView(R.layout.main);
		// Hardware volume keys now act on the music stream while this activity has focus.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		MusicUtils.removeAllCacheFile();
		MusicUtils.createDirs();
		
		initContorl();
		register();
		sendStartAppMessage();
	}
	
	@Override
	protected void onStart() {
		LOG.i(TAG,"onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		LOG.i(TAG,"onResume");
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent!=null){
			String action = intent.getAction();
			Log.i(TAG, "onNewIntent action:" + action);
			if (MusicConstants.REMOTE_PLAY_ACTION.equals(intent.getAction())) {
				if(intent.getExtras()==null)
					return;
				// Until the service is bound, onServiceConnected plays the song resolved here.
				if(playerService==null){
					resolveIntent(intent.getExtras());
					return;
				}
				if(playerService.isPlayComplete()){
					playerService.setSwitchSong(false);
				}else{
					playerService.setSwitchSong(true);
				}
				playerService.setPlayComplete(false);
				Bundle bundle=intent.getExtras();
				resolveIntent(bundle);
				playerService.switchPlay(songPath,lyricPath,thumbPath,songName,times,taginfos);
				PlayerService.peerServerAdapter.setMediaNotice(playerService.notice);
				LOG.d(TAG, "N+ music_adapter peerServerAdapter.setMediaNotice complete");
			}
		}
	}

	@Override
	protected void onPause() {
		LOG.i(TAG,"onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		LOG.i(TAG,"onStop");
		sendExitAppBroadcast();
		exitApp();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LOG.i(TAG,"onDestroy");
		isExit=false;
		super.onDestroy();
	}

	/** 解析启动参数 **/
	private void resolveIntent(Bundle exbundle) {
		songPath=exbundle.getString(MusicConstants.REMOTE_SONG_PATH);
		if(songPath==null)
			songPath="";
		lyricPath=exbundle.getString(MusicConstants.REMOTE_LYRIC_PATH);
		thumbPath=exbundle.getString(MusicConstants.REMOTE_THUMB_PATH);
		songName = exbundle.getString(MusicConstants.REMOTE_SONG_NAME);
		String timeString = exbundle.getString(MusicConstants.REMOTE_SONG_POSITION);
		MusicUtils.genres = thumbPath;
		try{
			times = Integer.valueOf(timeString);
		}catch(Exception e){
			Log.d(TAG, "REMOTE_SONG_POSITION error");
			times=0;
		}
		taginfos[0] = exbundle.getString(MusicConstants.REMOTE_SONG_TAG_NAME);
		taginfos[1] = exbundle.getString(MusicConstants.REMOTE_SONG_TAG_ARTISTS);
		taginfos[2] = exbundle.getString(MusicConstants.REMOTE_SONG_TAG_ALBUM);
		
		LOG.i(TAG, "resolveIntent songPath:" + songPath);
		LOG.i(TAG, "resolveIntent lyricPath:" + lyricPath);
		LOG.i(TAG, "resolveIntent thumbPath:" + thumbPath);
		LOG.i(TAG, "resolveIntent songName:" + songName);
		LOG.i(TAG, "resolveIntent times:" + times);
		LOG.i(TAG, "resolveIntent taginfos[0]:" + taginfos[0]);
		LOG.i(TAG, "resolveIntent taginfos[1]:" + taginfos[1]);
		LOG.i(TAG, "resolveIntent taginfos[2]:" + taginfos[2]);
	}

	/**
	 * 退出系统
	 */
	private void exitApp(){
		Log.d(TAG, "exitApp isExit:" + isExit);
		if(!isExit){
			cancelMute();
			stopApp();
			isExit=true;
			finish();
		}
	}

	/**
	 * 键盘事件处理入口函数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if(playerService!=null)
				scanBackward();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if(playerService!=null)
				scanForward();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if(playerService!=null){
				Log.d(TAG, "onKeyDown isPausing:" + isPausing);
				if(!isPausing){
					if(playerService.isPlaying())
						pause();
					else
						playerService.resume();
				}
			}
			break;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_PLUS:
			
			// volumeValue only takes non-zero readings, so a zero reading keeps the last audible
			// level for restoring.
			if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)>0){
				volumeValue=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			// While muted, the first volume key only unmutes and restores volumeValue instead of
			// stepping up or down.
			if(cancelMute())
				adjustStreamVolume(volumeValue, false);
			else
				adjustStreamVolume(AudioManager.ADJUST_RAISE, true);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MINUS:
			
			if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)>0){
				volumeValue=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			if(cancelMute())
				adjustStreamVolume(volumeValue, false);
			else
				adjustStreamVolume(AudioManager.ADJUST_LOWER, true);
			break;
		case KeyEvent.KEYCODE_M:
		case KeyEvent.KEYCODE_MUTE:
			// Muting shows 0 but leaves volumeValue unchanged, so unmuting can show that level
			// again.
			if(isMute){
				cancelMute();
				showVolumeUI(volumeValue);
			}else{
				isMute=true;
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

				volume_seekbar.setProgress(0);
				volume.setText(String.format("%2d", 0));
				music_mute.setVisibility(View.VISIBLE);
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_BACK:
			exitApp();
			break;
		default:
			flag=super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	private void pause(){
		// Pausing the service runs off the UI thread. isPausing is set around the call so that
		// play/pause keys are ignored until it returns.
		new Thread() {
			public void run() {
				synchronized(this) {
					isPausing = true;
					playerService.pause();
					isPausing = false;
				}			
			}
		}.start();
	}
	
	/**
	 * 调调音量
	 * @param direction：若isDirectionFlag为true，则为调节方向。若isDirectionFlag为false，则为具体音量值。
	 * @param isDirectionFlag：true：调节方向。false：具体音量值。
	 */
	private void adjustStreamVolume(int direction, boolean isDirectionFlag){
		// In both modes the overlay then shows the level read back from AudioManager, so any
		// clamping by the system is what the user sees.
		if (isDirectionFlag) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					direction, 0);
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
		}
		int v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		showVolumeUI(v);
	}
	
	private void showVolumeUI(int volumeValue){
		// The seek bar uses ten steps per volume level; for example, level 7 sets progress 70.
		volume_seekbar.setProgress(volumeValue*10);
		volume.setText(String.format("%2d", volumeValue));
		// Removing the pending hide message restarts the countdown on every change, so the overlay
		// hides TIMING ms after the last one.
		H.removeMessages(SHOW_VOLUME_PROGRESS);
		volume_layout.setVisibility(View.VISIBLE);
		H.sendEmptyMessageDelayed(SHOW_VOLUME_PROGRESS,TIMING);
		music_mute.setVisibility((isMute?View.VISIBLE:View.INVISIBLE));
	}
	
	/**
	 * Returns true only when it actually unmuted; the volume keys use this to choose between
	 * restoring and stepping.
	 */
	private boolean cancelMute(){
		boolean flag=false;
		if(isMute){
			isMute=false;
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			flag=true;
		}
		return flag;
	}
	
	/** 停止系统 **/
	private void stopApp(){
		if(songLyric!=null)
			songLyric.stop();
		H.removeMessages(UPDATE_PROGRESS);
		unRegister();
	}
	
	/**初始化界面控件 **/
	private void initContorl() {
		currPostion=(TextView)findViewById(R.id.currPostion);
		totalPostion=(TextView)findViewById(R.id.totalPostion);
		songNameView=(TextView)findViewById(R.id.songName);
		songArt=(TextView)findViewById(R.id.songArt);
		songAblum=(TextView)findViewById(R.id.songAblum);
		progress_bar=(SeekBar)findViewById(R.id.progress_bar);
		progress_bar.setOnSeekBarChangeListener(SeekBarChangeListener);
		songThumb=(ImageView)findViewById(R.id.songThumb);
		songLyric=(LyricView)findViewById(R.id.songLyric);
		music_mute=(ImageView)findViewById(R.id.music_mute);
		
		
		downLoad=findViewById(R.id.buffering_layout);
		perentView=(TextView)findViewById(R.id.text_buffering);
		
		volume_layout=findViewById(R.id.volume_layout);
		volume=(TextView)findViewById(R.id.volume);
		volume_seekbar=(SeekBar)findViewById(R.id.volume_seekbar);
	}
	
	/** 注册并绑定Service **/
	private void register(){
		// Starting the service as well as binding it keeps it started on its own, apart from this
		// binding.
		Intent i = new Intent(this, PlayerService.class);	
		startService(i);
		bindService(i, conn, BIND_AUTO_CREATE);
		registerReceiver(nscreenState, filter);
	}
	
	/** 解注册，并解绑定 **/
	private void unRegister(){
		// conn is cleared after unbinding, so a second call skips unbindService. Exceptions, such
		// as from unregistering the receiver twice, are only logged.
		try{
			if (conn!=null)
				unbindService(conn);
			playerService=null;
			conn = null;
			unregisterReceiver(nscreenState);
		}catch(Exception e){
			Log.e(TAG, "unRegister ", e);
		}
	}
	
	/**播入Service链接 **/
	private  ServiceConnection conn = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The listener is registered before switchPlay so notices caused by that first play
			// reach this activity.
			playerService = ((PlayerService.PlayerServiceBinder) service).getService();
			if(playerService!=null){
				playerService.setOnNotifyUIListener(Main.this);
				playerService.switchPlay(songPath,lyricPath,thumbPath,songName,times,taginfos);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerService=null;
		}	
	};
	
	/**Handler消息标识 **/
	private final int UPDATE_PROGRESS=1;
	private final int DOWNLOAD_PROGRESS=2;
	private final int UPDATE_THUMB=3;
	private final int UPDATE_LYRIC=4;
	private final int PLAY_INIT=5;
	private final int SHOW_TOAST = 6;
	private final int SHOW_VOLUME_PROGRESS = 7;
	
	/**
	 * Maps the service's notify codes to UI work. 1 and 8 start the progress loop and resume the
	 * lyric view; 7 and 9 pause both. 3 with data 1 shows the lyric download failure toast. 5 with
	 * data 0 passes a buffering percentage. 6 passes a lyric (data 1) or a thumbnail (data 2). 10
	 * resets the screen for new song info, 11 exits and 13 sets the volume.
	 */
	@Override
	public void onNotify(int notifyType, int data, Object extra) {
		LOG.I(TAG,"onNotify notifyType:"+notifyType+";data:"+data+";extra:"+extra);
		Message msg=Message.obtain();
		switch(notifyType){
		case 1:
		case 8:
			H.sendEmptyMessage(UPDATE_PROGRESS);
			if(songLyric!=null)
				songLyric.resume();
			break;
		case 3:
			if(data==1){
				H.sendEmptyMessage(SHOW_TOAST);
			}
			break;
		case 5:
			if(data==0){
				msg.what = DOWNLOAD_PROGRESS;
				msg.arg1=data;
				msg.obj=extra;
				H.sendMessage(msg);
			}
			break;
		case 6:
			if(data==1){
				msg.what = UPDATE_LYRIC;
				msg.obj=extra;
				H.sendMessage(msg);
			}else if(data==2){
				msg.what = UPDATE_THUMB;
				msg.obj=extra;
				H.sendMessage(msg);
			}
			break;
		case 11:
			exitApp();
			break;
		case 7:
		case 9:
			if(songLyric!=null)
				songLyric.pause();
			H.removeMessages(UPDATE_PROGRESS);
			break;
		case 10:
			msg.what=PLAY_INIT;
			msg.obj=extra;
			H.sendMessage(msg);
			break;
		case 13:
			// extra must be an Integer. 0 mutes, a positive value unmutes and sets that level, and
			// a negative value only shows the overlay with the remembered level.
			int v=(Integer)extra;
			if(v==0){
				isMute=true;
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				volume_seekbar.setProgress(0);
				volume.setText(String.format("%2d", 0));
				music_mute.setVisibility(View.VISIBLE);
			}else if(v>0){
				volumeValue=v;
				cancelMute();
				adjustStreamVolume(volumeValue, false);
			}
			Log.i(TAG, "volumeValue="+volumeValue);
			showVolumeUI(volumeValue);
			break;
		}
	}
	
	private Handler H=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				updateProgressView();
				break;
			case DOWNLOAD_PROGRESS:
				// obj holds a percentage: 100 hides the buffering view, and any other value shows
				// it with the initializing text.
				if(msg.arg1==0){
					int parenInt=(Integer)msg.obj;
					if(parenInt==100){
						downLoad.setVisibility(View.INVISIBLE);
					}else{
						perentView.setText(R.string.initializing);
						downLoad.setVisibility(View.VISIBLE);
					}
				}
				break;
			case UPDATE_THUMB:
				songThumb.setImageBitmap(MusicUtils.getThumb(getBaseContext(),msg.obj.toString()));
				break;
			case UPDATE_LYRIC:
				// obj is the array sent with notify type 6, data 1: the player first, then the
				// lyric file path.
				Object[] object=(Object[])msg.obj;
				IPlayer mp=(IPlayer)object[0];
				String filePath=object[1].toString();
				LOG.d(TAG, "handleMessage filePath:" + filePath);
				loadLyric(filePath,mp);
				break;
			case PLAY_INIT:
				Object info = msg.obj;
				initPlay(info);
				break;
			case SHOW_TOAST:
				Toast.makeText(getBaseContext(), R.string.download_lyric_fail, Toast.LENGTH_LONG).show();
				break;
			case SHOW_VOLUME_PROGRESS:
				if(volume_layout.getVisibility()==View.VISIBLE)
					volume_layout.setVisibility(View.GONE);
				break;
			}
		};
	};

	/**搜索歌词 **/	
	private void loadLyric(String filePath, IPlayer mp){
		// Parses the lyric file, gives its sentences to the view and starts the view's sync
		// against the bound service.
		PlayListItem pli=new PlayListItem(filePath,0,true);
		Lyric mLyric=new Lyric(pli, filePath);
		songLyric.setmLyric(mLyric);
		songLyric.setSentencelist(mLyric.list);
		songLyric.start(playerService);
	}
	
	/** 初始化播放数据 **/
	private void initPlay(Object info){
		// Expects title, artist and album in a String array of at least three entries; a null or
		// shorter array is ignored. The screen is reset to defaults, and the buffering view stays
		// up until a 100 percent download notice.
		String[] infos=(String[])info;
		if(infos==null || infos.length<3)
			return;
		songNameView.setText(getString(R.string.msg_music_title,infos[0]));
		songArt.setText(getString(R.string.msg_music_artist,infos[1]));
		songAblum.setText(getString(R.string.msg_music_album,infos[2]));
		if(songLyric!=null)
			songLyric.reset();
		songThumb.setImageResource(R.drawable.albumart_default);
		progress_bar.setMax(0);
		progress_bar.setProgress(0);
		currPostion.setText("--:--");
		totalPostion.setText("--:--");
		downLoad.setVisibility(View.VISIBLE);
	}
	
	/**界面定时器 **/
	private void updateProgressView(){
		// Reposts itself every 1000 ms. While the service is absent or not playing, it only
		// reposts and leaves the views unchanged.
		if (playerService == null || ! playerService.isPlaying()) {
			H.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
			return;
		}

		long currentTime = SystemClock.elapsedRealtime();
		if((currentTime - playerService.lastMobileConnectTime)>MOBILEWARINGBEGINTIME){
			long interval=currentTime - playerService.lastMobileConnectTime;
		}
		// 超过时限未收到移动端连接则结束
		if((currentTime - playerService.lastMobileConnectTime)>MOBILEOUTTIME){
			finish();
		}

		// Service times are milliseconds cut to whole seconds, so the bar's max and progress are
		// in seconds; for example, 185400 ms gives 185.
		int currPosition=playerService.getCurrentTimes()/1000;
		int totalPosition=playerService.getDurationTimes()/1000;

		String currentPosition=MusicUtils.makeTimeString(this, currPosition);
		String durationStr=MusicUtils.makeTimeString(this, totalPosition);		
		LOG.i(TAG, "updateProgressView currentPosition:" + currentPosition + ";durationStr:" + durationStr);
		progress_bar.setMax(totalPosition);
		totalPostion.setText(durationStr);
		progress_bar.setProgress(currPosition);
		currPostion.setText(currentPosition);
		H.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
	}	
	
	/**
	 * Shared by the key scans and bar drags to throttle seeks.
	 */
	private long mLastSeekEventTime;
	private boolean mFromTouch = false;
	
	/**
	 * Jumps 5000 ms and clamps at the duration; for example, 178000 of 180000 seeks to 180000. A
	 * press within 250 ms of the last seek is dropped.
	 */
	private void scanForward() {
		if (playerService != null) {
			int newTime;
			int startTimes = playerService.getCurrentTimes();
			newTime=startTimes + 5000;
			int duration = playerService.getDurationTimes();
			if(newTime >= duration)
				newTime = duration;
			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 250) {
				mLastSeekEventTime = now;
				playerService.seek(newTime);
			}
		}
	}

	/**
	 * Jumps back 5000 ms and clamps at 0; for example, 3000 seeks to 0. The 250 ms throttle is the
	 * same as for forward scans.
	 */
	private void scanBackward() {
		if (playerService != null) {
			int newTime;
			int startTimes = playerService.getCurrentTimes();
			newTime=startTimes - 5000;
			if(newTime < 0)
				newTime=0;
			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 250) {
				mLastSeekEventTime = now;
				playerService.seek(newTime);
			}
		}
	}
	
	private SeekBar.OnSeekBarChangeListener SeekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromuser) {
			// Only user changes seek; the progress set by updateProgressView returns here.
			if (!fromuser) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			// Seeks happen at most every 200 ms. onStartTrackingTouch zeroes the timestamp so the
			// first touch move seeks at once.
			if ((now - mLastSeekEventTime) > 200) {
				mLastSeekEventTime = now;
				// Bar progress is in seconds, so multiplying by 1000 gives the service
				// milliseconds.
				playerService.seek(progress * 1000);
				// Without a touch drag, as with keys on the focused bar, the time label updates at
				// once instead of waiting for the progress loop.
				if (!mFromTouch) {
					setProgress(progress);

					String seconds=MusicUtils.makeTimeString(seekBar.getContext(), progress);
					currPostion.setText(seconds);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mLastSeekEventTime = 0;
			mFromTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mFromTouch = false;
		}
	};
	
	private IntentFilter filter = new IntentFilter("QVOD.NSCREEN.ACTION.STATE_CHANGE");
	private BroadcastReceiver nscreenState = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                // get the action of the intent
                String action = intent.getAction();

                // nscreen state changed
                if (action.equals("QVOD.NSCREEN.ACTION.STATE_CHANGE") )
                {
                    // peer state
                    String peerState = intent.getStringExtra("QVOD_NSCREEN_EXTRA_PEER_STATE");
                    Log.d(TAG, "onReceive peerState:" + peerState);
                    // A detaching peer ends playback through exitApp.
                    if ("PEER_DETACH".equals(peerState))
                    {
                    	exitApp();
                    }
                }
            }
        }
    };
    
    
    /**
     * Start and stop go to the same adapter action; "music" here equals REMOTE_APP_TYPE_MUSIC used
     * by the start message.
     */
    private void sendExitAppBroadcast(){
    	Intent intent=new Intent("com.solletia.nscreen.app.adapter");
        intent.putExtra("package", getPackageName());
        intent.putExtra("action", "stop");
        intent.putExtra("type", "music");
        sendBroadcast(intent);
    }
    
    private void sendStartAppMessage() {
    	Intent intent = new Intent("com.solletia.nscreen.app.adapter");
    	intent.putExtra("package", getPackageName());
    	intent.putExtra("action", "start");
    	intent.putExtra("type", MusicConstants.REMOTE_APP_TYPE_MUSIC);
    	sendBroadcast(intent);
    }
	
}

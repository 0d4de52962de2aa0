/*
 * Shows the playback control screen while music plays on a remote device, and turns user taps and
 * broadcasts into calls on the shared MusicUtils and MusicPlayer singletons. onCreate builds the
 * view, starts a background thread that waits for remote playback and then mutes the remote side
 * if the phone is muted, and registers a receiver for screen state and prev/next/play/stop
 * actions. onResume starts newly chosen music, but only while the screen is on. stop() either
 * stops remote playback now or, when the connection state is -1, defers the stop to a reconnection
 * listener; it then clears the remote play record and switches the parent tab host back.
 */
package com.solletia.nscreen.mobile.audio.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.audio.utils.MusicPlayer;
import com.solletia.nscreen.mobile.audio.utils.MusicUtils;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.RemoteMedia;
import com.solletia.nscreen.mobile.utils.CommonUtils;

/**
 *远程播放音频播放界面
 */
public class RemotePlayActivity extends Activity{
	public static String TAG = "RemotePlayActivity";
	/**
	 * onResume starts playback only while this is true and the screen is on, then clears it so the
	 * same music is not started twice.
	 */
	public static boolean IS_NEW_MUSIC = false;
	/**
	 * STOP records a stop requested while the connection state was -1; the reconnection listener
	 * calls stopRemote after a successful connect and resets this to DEFAULT on any result for its
	 * tag.
	 */
	public static Music_Video.MUSIC_PLAY_TYPE mLastMusicPlayType = Music_Video.MUSIC_PLAY_TYPE.DEFAULT;
	private MusicUtils musicUtils;
	private MusicPlayer musicPlayer;
	private ImageButton closeBtn;
	/**
	 * Kept up to date by the receiver from the screen on/off broadcasts and read by onResume.
	 */
	private boolean isScreenOff =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_playing_control);
		musicUtils = MusicUtils.getInstance(this);
		musicPlayer = MusicPlayer.getInstance();
		musicUtils.initMiNiView(this);
		closeBtn = (ImageButton) findViewById(R.id.mini_stop);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(musicPlayer != null && musicPlayer != null){
					stop();
				}
			}
		});
		
		// 等待远程开始播放（最多10次），静音时同步远程音量
		new Thread(){
			 public void run() {
				 super.run();
				 // Runs at most 10 times, sleeping 1 s each time the remote is not yet playing, so
				 // it waits about 10 s at most; if isPlayingRemote throws, the exception is
				 // printed and the loop goes on to the mute check and exits.
				 int n = 10;
				 while(n-->0){
					 try {
						 if(!musicPlayer.isPlayingRemote()){
							 sleep(1000);
							 continue;
						 }
					 } catch (Exception e) {
						e.printStackTrace();
					}
					 if(CommonUtils.isMute){
						 PeerClientAdapter.getInstance(getBaseContext()).remoteVolume(0);
					 }
					 break;
				 }
			 };
		}.start();
		
		IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(ConnectionTools.MUSIC_PREV_ACTION);
        f.addAction(ConnectionTools.MUSIC_NEXT_ACTION);
        f.addAction(ConnectionTools.MUSIC_PLAY_ACTION);
        f.addAction(ConnectionTools.MUSIC_STOP_ACTION);
        // Unregistered in onDestroy.
        registerReceiver(receiver, f);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                isScreenOff = true;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                isScreenOff = false;
            }else if(ConnectionTools.MUSIC_PREV_ACTION.equals(action)) {
				// Prev and next are ignored while isThirdToRemote is true; the play and stop
				// actions have no such guard.
				if(!musicPlayer.isThirdToRemote()){
					musicUtils.playPrev();
				}
			}else if(ConnectionTools.MUSIC_NEXT_ACTION.equals(action)) {
				if(!musicPlayer.isThirdToRemote()){
					musicUtils.playNext();
				}
			}else if(ConnectionTools.MUSIC_PLAY_ACTION.equals(action)) {
				musicUtils.play();
			}else if(ConnectionTools.MUSIC_STOP_ACTION.equals(action)) {
				stop();
			}
        }
    };
	
    @Override
    protected void onResume() {
    	super.onResume();
    	musicUtils.lastPlayName = "";
    	musicUtils.i = 0;
    	if(isScreenOff == false && IS_NEW_MUSIC){
        	// Case 4353 plays the local track at musicNowplayingPos, case 4354 plays the current
        	// remote media, and any other value starts nothing, though IS_NEW_MUSIC is still
        	// cleared.
        	switch (Music_Video.playType) {
			case 4353:
				musicPlayer.play(Music_Video.musicNowplayingPos);
				break;
			case 4354:
				RemoteMedia rm = Music_Video.getCurrRemotePlayMusic();
				musicPlayer.playRemoteMusic(rm);
				break;
			default:
				break;
			}
        	IS_NEW_MUSIC = false;
    	}
    }
    
    private int connectionState (){
    	// stop() acts on two results of this check: 0 stops at once and -1 defers the stop.
    	int state = ConnectionTools.getInstance(getApplicationContext()).checkConnection(this, "tag_media_music");
		return state;
    }
    
    protected void onDestroy() {
        if (receiver != null) {
            try {
                // The exception is swallowed, so unregistering a receiver that is not registered
                // does not stop onDestroy.
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

	private void registerMuiscReConnection() {
		ConnectionTools.getInstance(this).setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener() {

			@Override
			public void OnConnectResult(boolean result, String tag) {
				Log.d(TAG, " OnConnectResult result = "+result+" tag " +tag);
				// Results for other tags are ignored, so a connect result for another feature
				// leaves mLastMusicPlayType untouched.
				if("tag_media_music".equals(tag)){
					if(result){
						if(mLastMusicPlayType == Music_Video.MUSIC_PLAY_TYPE.STOP){
							try {
								musicPlayer.stopRemote();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}else{
						Main.showGlobalToast(RemotePlayActivity.this, getString(R.string.no_connection));
					}
					mLastMusicPlayType  = Music_Video.MUSIC_PLAY_TYPE.DEFAULT;
				}
			}
		}, "tag_media_music");
	}
	
	
	private void stop(){
        // The listener is registered before the connection check, so a reconnect that the check
        // starts is reported to it.
        registerMuiscReConnection();
        int connState = connectionState();
        // Any state other than 0 or -1 neither stops the remote nor marks a deferred stop, but the
        // cleanup below still runs.
        if(connState == 0){
        	try {
        			musicPlayer.stopRemote();
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        	
        }else if(connState == -1){
        	mLastMusicPlayType = Music_Video.MUSIC_PLAY_TYPE.STOP;
        }
        ConnectionTools.getInstance(RemotePlayActivity.this).setPendingIntentActivity(0, -1, null);
        ConnectionTools.getInstance(RemotePlayActivity.this).setPendingIntentActivityChangByUser(true);
        Music_Video.clearRemotePlayRecord();// 清除远程播放记录
        // The cast assumes this activity is hosted in a TabActivity; it shows tab index 1 and then
        // calls Main.goBack("tag_media").
        TabActivity ta = (TabActivity) getParent();
        ta.getTabHost().setCurrentTab(1);
        Main.goBack("tag_media");
	}
}

/*
 * Drives video playback on a remote peer and shows a mini control panel with a progress bar, time
 * labels, volume, mute, previous, next, play/pause and stop buttons, plus a thumbnail. Commands
 * come from the panel buttons and from broadcast actions, and both go through the same methods.
 * Each command first checks the connection: on 0 it acts at once, and on -1 it records itself in
 * mLastVideoOperation so the reconnect listener can replay it. All view updates run on handler H,
 * which refreshes the panel from VideoUtils fields or swaps the thumbnail. Thumbnails are decoded
 * on a separate HandlerThread. The public static fields are read in onResume to decide whether a
 * new video should start.
 */
package com.solletia.nscreen.mobile.video;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.RemoteMedia;
import com.solletia.nscreen.mobile.image.component.IImage;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.utils.FileUtils;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;

public class VideoRemoteControlActivity extends Activity {

	private NotificationManager nm = null;
	private String TAG = "VideoRemoteControlActivity";
	public static String FILE_POSITION = "FILE_POSITION";
	/**
	 * Set by the receiver on screen off and on; while it is true, onResume does nothing beyond
	 * setting vrca.
	 */
	private boolean isScreenOff = false;
	/**
	 * Maps the four control actions to the same methods the panel buttons call, so a broadcast
	 * behaves exactly like a tap.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				isScreenOff = true;
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				isScreenOff = false;
			} else if (ConnectionTools.VIDEO_REWIND_ACTION.equals(action)) {
				playPrev();
			} else if (ConnectionTools.VIDEO_FORWARD_ACTION.equals(action)) {
				playNext();
			} else if(ConnectionTools.VIDEO_PLAY_ACTION.equals(action)) {
				play();
			} else if(ConnectionTools.VIDEO_STOP_ACTION.equals(action)) {
				stop();
			}

		}
	};
	
	private View miniLayout = null;

	
	private ImageButton mini_vol_down = null;
	private ImageButton mini_mute = null;
	private ImageButton mini_vol_up = null;
	private ImageButton mini_prev = null;
	private ImageButton mini_next = null;
	private ImageButton mini_close = null;
	
	/**
	 * Index into Music_Video.mImageVideoList of the local video to start; -1 until assigned.
	 */
	public static int mPosition = -1;
	/**
	 * onResume starts a video only when this is true and mChangByUserClickControlTab is false. It
	 * is cleared once playback is started.
	 */
	public static boolean isnewvideo = false;
	/**
	 * onResume sets this back to true, so a new video starts only on a resume for which it had
	 * first been set to false.
	 */
	public static boolean mChangByUserClickControlTab = true;
	private HandlerThread mHandlerThread;
	private ThumbnailHandler mThumbnailThandler;
	private static final int THUMBNAIL = 0x1001;
	private static final int CHANGE_BITMAP = 4;
	private static Context mContext;
	private static String filename = null;
	public enum LAST_OPERATION{PLAY,STOP,NEXT,PREV,DEFAULT};
	/**
	 * Command held while a connection attempt is pending. The reconnect listener replays it and
	 * then resets it to DEFAULT, so it runs at most once.
	 */
	public static LAST_OPERATION mLastVideoOperation = LAST_OPERATION.DEFAULT;
	/**
	 * Three elapsedRealtime timestamps used to drop repeated seek, previous and next events that
	 * arrive too close together.
	 */
	private long mLastSeekEventTime;
	private long mLastPrevEventTime;
	private long mLastNextEventTime;
	private VideoUtils mVideoUtils;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_remote_control);

		// Kept static so the background mute thread and playRemoteUSBVideo can reach a context.
		mContext = this;
		mVideoUtils = VideoUtils.getInstance(this);
		// Starts false so H does not treat playback as finished until a positive remote position
		// has set it true.
		mVideoUtils.isVideoPlaying = false;
		// Shown whenever a thumbnail decodes to null and when a remote USB video starts.
		mDefaultBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.video_play_bg);
		filename = null;
		// loadLayout must run before loadMiniLayout, because initMiNiView looks up its views
		// inside miniLayout.
		loadLayout();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		loadMiniLayout();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(R.string.app_name);
		registerBroadcast();
		
		// Polls up to 10 times, one second apart, for the remote server to be running. Once it is,
		// a stored mute is reapplied by sending volume 0 and the loop ends. If the server never
		// starts, nothing is sent after about 10 seconds. An exception from the sleep falls
		// through to the mute check.
		new Thread(){
			public void run() {
				int countNum = 10;
				while (countNum > 0) {
					countNum--;
					try {
						if(!mVideoUtils.isRmoteServerRuning) {
							Thread.sleep(1000);
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(CommonUtils.isMute) {
						PeerClientAdapter.getInstance(mContext).remoteVolume(0);
					}
					break;
				}
			
			};
		}.start();
	}


	/**
	 * Rewinds by 15000 only when connected and nothing is downloading, at most once per 300 ms.
	 * For example, taps at 1000 and 1200 ms produce only the first rewind. The listener is
	 * registered before the check so it is in place for any reconnect that checkConnection starts.
	 * Results other than 0 and -1 do nothing.
	 */
	private void playPrev() {
		registerVideoReConnection();
		int connState = connectionState();
		if(connState == 0) {
			if(!mVideoUtils.remoteIsDownLoading()) {
				long now = SystemClock.elapsedRealtime();
				if ((now - mLastPrevEventTime) > 300) {
					mLastPrevEventTime = now;
					mVideoUtils.backRemote(15000);
				}
			}
		} else if(connState == -1) {
			mLastVideoOperation = LAST_OPERATION.PREV;
		}
	}
	
	/**
	 * Same flow as playPrev, but it calls forwordRemote(15000) and uses its own 300 ms debounce
	 * timestamp.
	 */
	private void playNext() {
		registerVideoReConnection();
		int connState = connectionState();
		if(connState == 0) {
			if(!mVideoUtils.remoteIsDownLoading()) {
				long now = SystemClock.elapsedRealtime();
				if ((now - mLastNextEventTime) > 300) {
					mLastNextEventTime = now;
					mVideoUtils.forwordRemote(15000);
				}
			}
		} else if(connState == -1) {
			mLastVideoOperation = LAST_OPERATION.NEXT;
		}
	}
	
	/**
	 * If the server is running with a known state, it sends resume. A state containing PAUSE then
	 * shows the pause icon and one containing PLAY shows the play icon, on both the button and the
	 * notification. A null state sends resume with no icon change. If the server is not running,
	 * it replays the last video and shows the pause icon.
	 */
	private void play() {
		registerVideoReConnection();
		int connState = connectionState();
		if(connState == 0) {
			if(!mVideoUtils.remoteIsDownLoading()) {
				if (mVideoUtils.isRmoteServerRuning) {
					if(mVideoUtils.RemotePlayerState != null) {
						mVideoUtils.resumeRemote();
						if (mVideoUtils.RemotePlayerState.contains("PAUSE")) {
							mini_play_pause.setImageResource(R.drawable.media_pause_blend);
							mVideoUtils.sendNotification(R.drawable.media_pause_blend);
						} else if(mVideoUtils.RemotePlayerState.contains("PLAY")) {
							mini_play_pause.setImageResource(R.drawable.media_play_blend);
							mVideoUtils.sendNotification(R.drawable.media_play_blend);
						}
					}
				} else {
					mini_play_pause.setImageResource(R.drawable.media_pause_blend);
					mVideoUtils.playLastVideo();
					mVideoUtils.sendNotification(R.drawable.media_pause_blend);
				}
			}
		} else if(connState == -1) {
			mLastVideoOperation = LAST_OPERATION.PLAY;
		}
	}
	
	
	/**
	 * The exit or the deferral depends on the connection, but the rest always runs. It clears the
	 * play record, switches the parent tab host to tab 1, goes back to the media tag, broadcasts
	 * state 3 for mPosition and resets the pending intent. The cast needs this activity to be
	 * hosted inside a TabActivity.
	 */
	private void stop() {
		registerVideoReConnection();
		int connState = connectionState();
		if(connState == 0) {
			mVideoUtils.exitRemote();
		} else if(connState == -1) {
			mLastVideoOperation = LAST_OPERATION.STOP;
		}
		Music_Video.clearRemotePlayRecord();
		TabActivity ta = (TabActivity)(this.getParent());
		ta.getTabHost().setCurrentTab(1);
		Main.goBack("tag_media");
		ConnectionTools.getInstance(this).sendRemotePlayUIBroadcast(mPosition, 3, null, false,0);
		ConnectionTools.getInstance(this).setPendingIntentActivity(0,-1,null);
        ConnectionTools.getInstance(this).setPendingIntentActivityChangByUser(true);
	}
	
	/**
	 * Callers act on 0, defer on -1 and ignore any other result.
	 */
	private int connectionState() {
		return ConnectionTools.getInstance(getApplicationContext()).checkConnection(this, "tag_media_video");
	}

	
   /**
    * Replaces the listener on every command. On success for this tag it replays the stored
    * operation. A deferred STOP only calls exitRemote, because stop() already did the navigation
    * when it deferred. A replayed command can itself defer again if the check returns -1 once
    * more.
    */
   private void registerVideoReConnection(){
	   ConnectionTools.getInstance(this).setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener() {
			@Override
			public void OnConnectResult(boolean result,String tag) {
				Log.d(TAG, " OnConnectResult result = "+result+" tag "+tag );
				if("tag_media_video".equals(tag)) {
					if(result) {
						 if(mLastVideoOperation == LAST_OPERATION.PLAY) {
							 play();
						 } else if(mLastVideoOperation == LAST_OPERATION.NEXT) {
							 playNext();
						 } else if(mLastVideoOperation == LAST_OPERATION.PREV) {
							 playPrev();
						 } else if(mLastVideoOperation == LAST_OPERATION.STOP) {
							 mVideoUtils.exitRemote();
						 }
					} else {
						Main.showGlobalToast(VideoRemoteControlActivity.this,getString(R.string.no_connection));
					}
					mLastVideoOperation = LAST_OPERATION.DEFAULT;
				}
			}
		}, "tag_media_video");
   }
	

	/**
	 * Registered in onCreate and unregistered in onDestroy; exceptions from unregistering are
	 * swallowed there.
	 */
	private void registerBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(ConnectionTools.VIDEO_FORWARD_ACTION);
		filter.addAction(ConnectionTools.VIDEO_PLAY_ACTION);
		filter.addAction(ConnectionTools.VIDEO_REWIND_ACTION);
		filter.addAction(ConnectionTools.VIDEO_STOP_ACTION);
		this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
			}

		}
		// Ends the thumbnail thread's looper if a thumbnail was ever requested.
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mVideoUtils.vrca = this;
		if  (!isScreenOff) {
			
			if (this.isnewvideo && !mChangByUserClickControlTab) {
	
				// For 4353 it shows the list thumbnail and starts VideoPlayerThread, clearing
				// isnewvideo only if the item exists. For 4354 it plays the current remote USB
				// video. Any other value starts nothing.
				switch (Music_Video.playType) {
				case 4353:
					
					
					if (getIImage(mPosition) != null) {
						this.startDisplayVideoThumbnail(getIImage(mPosition));
						VideoPlayerThread thread = new VideoPlayerThread();
						new Thread(thread).start();
						this.isnewvideo = false;
					}
	
					break;
				case 4354:
					RemoteMedia v=Music_Video.getCurrRemotePlayVideo();
		    		playRemoteUSBVideo(v);
					break;
				
				}
	
			}
			// Disables the controls once per flagged download; H re-enables them as soon as the
			// remote total duration is non-zero.
			if(mVideoUtils.isDownloadLoopPlay && mVideoUtils.isPrepareUnableControlButton) {
				unableOperateButton();
				mVideoUtils.isPrepareUnableControlButton = false;
			}
			mChangByUserClickControlTab = true;
		}
	}
	
	/**
	 * Does nothing when remote use is disabled or there is no media. It sends the launch intent
	 * only when the path differs from the one already playing remotely, so the same video is not
	 * restarted. All extras are strings, and the start position is 0.
	 */
	private void playRemoteUSBVideo(RemoteMedia rm){
		if(!CommonUtils.isEnableRemote(mContext))
    		return ;
		if(rm==null)
			return;
		isnewvideo=false;
		String playPath = "file://"+rm.getPath();
		if(playPath != null && !playPath.equals(VideoUtils.getInstance(this).playFileRemote)) {
			Intent i = new Intent("com.solletia.nscreen.intent.action.remote_play_video");
			i = CommonUtils.addSRCMessage(i);		
			i.putExtra("video_play_type", "4354");			
			i.putExtra("REMOTE_VIDEO_PATH", "file://"+rm.getPath());
			i.putExtra("REMOTE_PLAY_TYPE", String.valueOf(0));
			i.putExtra("REMOTE_VIDEO_NAME", FileUtils.trimExtension(rm.getName()));
			i.putExtra("REMOTE_VIDEO_POSITION", "0");	
			H.sendMessage(H.obtainMessage(CHANGE_BITMAP, mDefaultBitmap));
			mini_filename.setText(FileUtils.trimExtension(rm.getName()));
			PeerClientAdapter.getInstance(mContext).startApp(i);
		}
	}
	
	/**
	 * Returns null when no video list is loaded.
	 */
	private static IImage getIImage(int pos) {
		if (Music_Video.mImageVideoList != null)
			return Music_Video.mImageVideoList.getImageAt(pos);
		else
			return null;
	}


	/**
	 * Runs on mHandlerThread's looper, so miniThumbBitmap decodes off the main thread. The bitmap
	 * is then passed to H, which applies it to the view.
	 */
	private class ThumbnailHandler extends Handler {

		public ThumbnailHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			switch (what) {
			case THUMBNAIL:
				IImage image = (IImage) msg.obj;
				Bitmap bm = image.miniThumbBitmap();

				H.sendMessage(H.obtainMessage(CHANGE_BITMAP, bm));
				break;

			}
		}

	}
	


	/**
	 * Strips the path up to the last '/' and the extension after the last '.', so
	 * "/sdcard/Movies/clip.final.mp4" becomes "clip.final". The result is kept in the static
	 * filename, which playVideo sends and H checks. The thread and handler are created once and
	 * reused for later thumbnails.
	 */
	private void startDisplayVideoThumbnail(IImage image) {

		if (image != null) {
			filename = image.getTitle();
			int index = filename.lastIndexOf("/");
			filename = filename.substring(index + 1);
			if (filename.contains(".")) {
				filename = filename.substring(0, filename.lastIndexOf("."));
			}
			
			mini_filename.setText(filename);

			// 在滚动时自动调整文件名显示
			mini_filename.setSelected(true);;
			
			if (mHandlerThread == null) {
				mHandlerThread = new HandlerThread(
						"VideoRemoteControlActivity");
				mHandlerThread.start();
			}

			if (mThumbnailThandler == null) {
				mThumbnailThandler = new ThumbnailHandler(mHandlerThread.getLooper());
			}

			Message msg = mThumbnailThandler.obtainMessage(THUMBNAIL, image);
			mThumbnailThandler.sendMessage(msg);

		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Gives the worker thread a Looper while playVideo runs. The quit runnable is posted after the
	 * call, so anything playVideo queued on this looper is processed first, and then loop()
	 * returns. The thread then sleeps 5 seconds before ending.
	 */
	class VideoPlayerThread implements Runnable {
		@Override
		public void run() {
			Looper.prepare();

			playVideo(mPosition);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quit();
				}
			});
			Looper.loop();
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Looks the video up by the static mPosition and starts it remotely at position 0 under the
	 * stripped filename.
	 */
	public void playVideo(int index) {
		IImage video = getIImage(mPosition);
		if (video != null) {	
			String localpath = video.getDataPath();
			mVideoUtils.remotePlayVideo(localpath, 0,filename);			
		}

	}

	private void loadMiniLayout() {
		initMiNiView();
	}
	
	
	private void loadLayout(){
		
		miniLayout  = findViewById(R.id.mini);
	}

	/**
	 * 更新mini界面进度数据
	 */
	public void updateMiniData() {
		H.sendEmptyMessage(UPDATE_MINI_DATA);
	}
	
	/**
	 * The message has no bitmap, so CHANGE_BITMAP falls back to mDefaultBitmap.
	 */
	public void updateDefBitmap() {
		H.sendEmptyMessage(CHANGE_BITMAP);
	}

	/**
	 * These views are static and shared, so each onCreate overwrites them with the newest
	 * instance's views.
	 */
	private static View temp_Layout = null;
	private static TextView currenttime = null;
	private static SeekBar play_pregress = null;
	private static TextView totaltime = null;
	private static TextView mini_filename = null;
	private static ImageButton mini_play_pause = null;
	private static ImageView imgVideoThumb = null;
	/**
	 * True while the pause icon is shown; H changes the icon and notification only when the state
	 * differs from this.
	 */
	private boolean mState;
	private static final int UPDATE_MINI_DATA = 0;
	private static Bitmap mDefaultBitmap;
	
	/**
	 * Ends with updateMiniData so the panel is filled on its first layout.
	 */
	private void initMiNiView() {
		temp_Layout = miniLayout;
		currenttime = (TextView) temp_Layout.findViewById(R.id.currenttime);
		play_pregress = (SeekBar) temp_Layout
				.findViewById(R.id.play_pregress);
		totaltime = (TextView) temp_Layout.findViewById(R.id.totaltime);
		mini_vol_down = (ImageButton) temp_Layout.findViewById(R.id.mini_vol_down);
		mini_mute = (ImageButton) temp_Layout.findViewById(R.id.mini_mute);
		mini_vol_up = (ImageButton) temp_Layout.findViewById(R.id.mini_vol_up);
		mini_prev = (ImageButton) temp_Layout.findViewById(R.id.mini_prev);
		mini_play_pause = (ImageButton) temp_Layout
				.findViewById(R.id.mini_play_pause);
		mini_next = (ImageButton) temp_Layout.findViewById(R.id.mini_next);
		mini_filename = (TextView) temp_Layout.findViewById(R.id.mini_filename);
		mini_close = (ImageButton) temp_Layout.findViewById(R.id.mini_stop);
		imgVideoThumb = (ImageView) temp_Layout.findViewById(R.id.imgVideoThumb);

		mini_play_pause.setImageResource(R.drawable.media_pause_blend);

		play_pregress.setOnSeekBarChangeListener(miniSeekBarChangeListener);
		mini_vol_down.setOnClickListener(miniOnClickListener);
		mini_mute.setOnClickListener(miniOnClickListener);
		mini_vol_up.setOnClickListener(miniOnClickListener);
		mini_prev.setOnClickListener(miniOnClickListener);
		mini_play_pause.setOnClickListener(miniOnClickListener);
		mini_next.setOnClickListener(miniOnClickListener);
		mini_close.setOnClickListener(miniOnClickListener);
		updateMiniData();
	}
    
	
	   /**
	    * Disables seven controls and leaves the stop button usable. The isEnabled checks avoid
	    * redundant invalidates.
	    */
	   private void unableOperateButton() {
			if(play_pregress.isEnabled()) {
				play_pregress.setEnabled(false);
				play_pregress.invalidate();
			}
			if(mini_vol_down.isEnabled()) {
				mini_vol_down.setEnabled(false);
				mini_vol_down.invalidate();
			}
			if(mini_mute.isEnabled()) {
				mini_mute.setEnabled(false);
				mini_mute.invalidate();
			}
			if(mini_vol_up.isEnabled()) {
				mini_vol_up.setEnabled(false);
				mini_vol_up.invalidate();
			}
			if(mini_prev.isEnabled()) {
				mini_prev.setEnabled(false);
				mini_prev.invalidate();
			}
			if(mini_play_pause.isEnabled()) {
				mini_play_pause.setEnabled(false);
				mini_play_pause.invalidate();
			}
	        if(mini_next.isEnabled()) {
	        	mini_next.setEnabled(false);
	        	mini_next.invalidate();
			}
			
		}
		
		/**
		 * Reverses unableOperateButton for the same seven controls.
		 */
		public void enableOperateButton() {
			
			 if(!play_pregress.isEnabled()) {
					play_pregress.setEnabled(true);
					play_pregress.invalidate();
				}
			 if(!mini_vol_down.isEnabled()) {
					mini_vol_down.setEnabled(true);
					mini_vol_down.invalidate();
				}
			 if(!mini_mute.isEnabled()) {
					mini_mute.setEnabled(true);
					mini_mute.invalidate();
				}
			 if(!mini_vol_up.isEnabled()) {
					mini_vol_up.setEnabled(true);
					mini_vol_up.invalidate();
				}
			 if(!mini_prev.isEnabled()) {
					mini_prev.setEnabled(true);
					mini_prev.invalidate();
				}
			 if(!mini_play_pause.isEnabled()) {
					mini_play_pause.setEnabled(true);
					mini_play_pause.invalidate();
				}
		        if(!mini_next.isEnabled()) {
		        	mini_next.setEnabled(true);
		        	mini_next.invalidate();
				}
				
			}
	   
	   
		

	/**
	 * UPDATE_MINI_DATA converts remote positions from milliseconds to whole seconds; for example,
	 * 95500 becomes 95 and is formatted by makeTimeString. The seek bar max is therefore in
	 * seconds. If the server has stopped while isVideoPlaying is true, it treats playback as
	 * ended, clears the record and shows the play icon.
	 */
	private Handler H = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_MINI_DATA: {
				int currtime = 0;
				int total = 0;
				if(mVideoUtils.isRmoteServerRuning) {
					
					if(mVideoUtils.RemotePlayerState == null ) {
						if(!mState) {
							mini_play_pause.setImageResource(R.drawable.media_pause_blend);
							mState=true;
							mVideoUtils.sendNotification(R.drawable.media_pause_blend);
						}
					} else if(mVideoUtils.RemotePlayerState.contains("PAUSE")) {
						if(mState) {
							mini_play_pause.setImageResource(R.drawable.media_play_blend);
							mState=false;
							mVideoUtils.sendNotification(R.drawable.media_play_blend);
						}
					} else if(mVideoUtils.RemotePlayerState.contains("PLAY")) {
						if(!mState) {
							mini_play_pause.setImageResource(R.drawable.media_pause_blend);
							mState=true;
							mVideoUtils.sendNotification(R.drawable.media_pause_blend);
						}					
					}
				} else if(mVideoUtils.isVideoPlaying) {
						mVideoUtils.isVideoPlaying = false;
						Music_Video.clearRemotePlayRecord();
						mini_play_pause.setImageResource(R.drawable.media_play_blend);
						mState=false;
						mVideoUtils.sendNotification(R.drawable.media_play_blend);
				}
				String playFileRemoteName = mVideoUtils.getName();				
				currtime=mVideoUtils.currPositionRemote/1000;				
				total=mVideoUtils.totalPositionRemote/1000;
				if(total!=0)
					enableOperateButton();
				if(currtime > 0) {
					// A positive position marks playback as started, which arms the stopped-server
					// branch above for a later refresh.
					mVideoUtils.isVideoPlaying = true;
				}
				String currtime_str = CommonUtils.makeTimeString(currtime);
				String total_str = CommonUtils.makeTimeString(total);
				// The name label changes only when the remote name changes. Because lastPlayName
				// starts as "", the first non-null name is always shown.
				if(playFileRemoteName != null && !playFileRemoteName.equals(lastPlayName)) {
					mini_filename.setText(playFileRemoteName);
					lastPlayName = playFileRemoteName;
					
					if(mVideoUtils.isThirdToRemote()) {
						imgVideoThumb.setImageBitmap(mDefaultBitmap);
					}
				}
				Log.v(TAG, "======lastPlayFileRemote::="+mVideoUtils.lastPlayFileRemote+";playFileRemote::="+mVideoUtils.playFileRemote+";isVideoPlaying::="+mVideoUtils.isVideoPlaying+";playFileRemoteName::="+playFileRemoteName+";mPosition::="+mPosition+";filename::="+filename);
		
				// When the last remote file is the fixed video under /system/media and no local
				// filename is set, it shows the app name and a bundled image.
				if(mVideoUtils!=null && "file:///system/media/dapingmu.mp4".equals(mVideoUtils.lastPlayFileRemote) && filename==null ){

						mini_filename.setText(getString(R.string.app_name));
                        imgVideoThumb.setImageResource(R.drawable.dapingmu_proganda);
				}

				
				totaltime.setText(total_str);				
				play_pregress.setMax(total);
				currenttime.setText(currtime_str);				
				play_pregress.setProgress(currtime);
				
	
				break;
			}
				// A null bitmap, such as one from updateDefBitmap or a failed decode, shows the
				// default image.
				case CHANGE_BITMAP: {
					Bitmap bm = (Bitmap) msg.obj;
					imgVideoThumb.setImageBitmap(bm == null ? mDefaultBitmap: bm);
					break;			

			}
			}
		};
	};
	
	/**
	 * While dragging, only the time label follows the thumb; the remote seek is sent once, on
	 * release, in milliseconds.
	 */
	private SeekBar.OnSeekBarChangeListener miniSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromtuser) {
			if (fromtuser) {
				seekBar.setProgress(progress);
				String currenttime_str = CommonUtils.makeTimeString(progress);
				currenttime.setText(currenttime_str);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// Zeroing the timestamp makes the elapsed time since boot exceed 200 ms, so the
			// release after a fresh touch is not dropped.
			mLastSeekEventTime = 0;
		}

		public void onStopTrackingTouch(SeekBar seekBar) {			
			int progress = seekBar.getProgress();
			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 200) {
				mLastSeekEventTime = now;
				mVideoUtils.seekRemote(progress*1000);
			}
		}
	};
	
	private View.OnClickListener miniOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mini_stop:
				stop();
				break;				
			case R.id.mini_vol_down:
				mVideoUtils.remoteVolumeDown();
				break;
			case R.id.mini_mute:			
				// Flips the shared mute flag before sending the mute command; onCreate's thread
				// reads this flag to reapply mute.
				if (CommonUtils.isMute) {
					CommonUtils.isMute = false;
				} else
					CommonUtils.isMute = true;
				mVideoUtils.remoteVolumeMute();
				break;
			case R.id.mini_vol_up:
				mVideoUtils.remoteVolumeUp();
				break;
				
			case R.id.mini_prev:
				playPrev();
				break;
				
			case R.id.mini_play_pause:
				play();
				break;
				
			case R.id.mini_next:
				playNext();
				break;
	
			}
		}
	};
	
	/**
	 * Last remote name shown, used by H to skip redundant label and thumbnail updates.
	 */
	private String lastPlayName = "";	
	
}

/*
 * Bridges status notices from a remote media player to the local music, video and image
 * controllers. setContext must be called first, because every singleton lookup here passes the
 * static mContext. setMediaNotice then registers two callbacks with PeerClientAdapter and starts a
 * daemon timer. Once a second, while a remote is enabled, the timer requests notices through the
 * interface that matches the remote version. Both callbacks share mDelayTime and follow the same
 * flow: ignore empty or "NULL" text, handle an "END;" prefix, hold back notices after a
 * user-driven activity change, then route the text by its type markers.
 */
package com.solletia.nscreen.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solletia.nscreen.client.IRemoteMediaNotice;
import com.solletia.nscreen.client.IRemoteMediaNotice2;
import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.utils.LOG;
import com.solletia.nscreen.mobile.audio.utils.MusicPlayer;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.image.RemotePlay;
import com.solletia.nscreen.mobile.image.util.ImageUtils;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MediaNoticeUtils
{
	private final static String TAG = "MediaNoticeUtils";

	private static Context mContext = null;

	/**远端播放器版本号大于53,采用新的回调接口*/
	private static int remoteVersion = 0;
	

	
	public static void setContext(Context context)
	{
		mContext = context;
	}

	/**
	 * Counts notices held back since the user changed activity; shared by notice and notice2, and
	 * reset to 0 once a notice gets through.
	 */
	private static long mDelayTime=0;

	//远端媒体播放器状态监听回调
	private static IRemoteMediaNotice notice = new IRemoteMediaNotice() {
		public void onInfoReceive(int arg0, String playerInfo) {
			Log.d(TAG, "onInfoReceive playerInfo :   " + playerInfo);
			if((playerInfo != null) && (!playerInfo.equals("")) &&  (!(playerInfo.toUpperCase().equals("NULL"))))
			{		
				// An "END;" prefix marks the remote player as finished: all three controllers are
				// flagged as having received info, the pending activity is cleared, and the text
				// is later passed to both the music and video handlers.
				if(playerInfo.startsWith("END;") )
				{
					MusicPlayer.getInstance().isReceiveInfo = true;
					VideoUtils.getInstance().isReceiveInfo = true;
					ImageUtils.getInstance(mContext).isReceiveInfo = true;
					ConnectionTools.getInstance(mContext).setPendingIntentActivity(0,-1, null);
				}
				boolean pendingIntentActivityChangByUser= ConnectionTools.getInstance(mContext).getPendingIntentActivityChangByUser();
				Log.v(TAG,"====notic:::pendingIntentActivityChangByUser::="+pendingIntentActivityChangByUser +";mDelayTime::="+mDelayTime);

				if( pendingIntentActivityChangByUser){

					// While the user-change flag is set, the first and second notices return here
					// with the counter at 1 and 2; the third clears the flag and is processed
					// normally.
					mDelayTime++;

					if(mDelayTime<=2){//间隔最近两次的远端信息通知，（如果开放通知切换相应的UI,修改为收到两次及以后的的通知再切换UI，）

						return;
					}else{

						ConnectionTools.getInstance(mContext).setPendingIntentActivityChangByUser(false);

					}

				}
				mDelayTime=0;


					 

				// Routing is by substring, so one notice can reach more than one controller; this
				// older format uses ";music;" and ";video;" markers.
				if(playerInfo.contains("type=image"))
					ImageUtils.getInstance(mContext).onInfoReceive(arg0, playerInfo);	
				
				if(playerInfo.contains(";music;") || playerInfo.startsWith("END;"))
					MusicPlayer.getInstance().musicOnInfoReceive(playerInfo);	//音频

				if(playerInfo.contains(";video;") || playerInfo.startsWith("END;"))	
					VideoUtils.getInstance().videoInfoReceive(playerInfo);
			}
		}
	}; 

	
	//远端媒体播放器状态监听回调 for newer qvodplayer  >= 54
	private static IRemoteMediaNotice2 notice2 = new IRemoteMediaNotice2() {
		public void onInfoReceive(int arg0, String playerInfo) {
			Log.d(TAG, "onInfoReceive playerInfo2 :   " + playerInfo);
			if((playerInfo != null) && (!playerInfo.equals("")) &&  (!(playerInfo.toUpperCase().equals("NULL"))))
			{		
				if(playerInfo.startsWith("END;") )
				{
					MusicPlayer.getInstance().isReceiveInfo = true;
					VideoUtils.getInstance().isReceiveInfo = true;
					ImageUtils.getInstance(mContext).isReceiveInfo = true;
					ConnectionTools.getInstance(mContext).setPendingIntentActivity(0,-1, null);
				}
				boolean pendingIntentActivityChangByUser= ConnectionTools.getInstance(mContext).getPendingIntentActivityChangByUser();
				Log.v(TAG,"====notic2:::pendingIntentActivityChangByUser::="+pendingIntentActivityChangByUser +";mDelayTime::="+mDelayTime);

				if( pendingIntentActivityChangByUser){

					mDelayTime++;

					if(mDelayTime<=2){//间隔最近两次的远端信息通知，（如果开放通知切换相应的UI,修改为收到两次及以后的的通知再切换UI，）

						return;
					}else{

						ConnectionTools.getInstance(mContext).setPendingIntentActivityChangByUser(false);

					}

				}
				mDelayTime=0;

	 
				if(playerInfo.contains("type=image"))
					ImageUtils.getInstance(mContext).onInfoReceive(arg0, playerInfo);				
				// The newer format marks its type with "=music" and "=video" and is handed to the
				// handler variants ending in 2.
				if(playerInfo.contains("=music") || playerInfo.startsWith("END;"))
					MusicPlayer.getInstance().musicOnInfoReceive2(playerInfo);	//音频
				

				if(playerInfo.contains("=video") || playerInfo.startsWith("END;"))	
					VideoUtils.getInstance().videoInfoReceive2(playerInfo);
			}
		}
	}; 


	
	/**
	 * Requires setContext first; both callbacks are registered so either interface can deliver
	 * notices, and a repeated call does not start a second timer.
	 */
	public static void setMediaNotice()
	{
		PeerClientAdapter.getInstance(mContext).setMediaNotice(notice);
		PeerClientAdapter.getInstance(mContext).setMediaNotice2(notice2);
		startTimerTask();
	}

	/**
	 * The message obj must be an Object[] of {Context, Intent, String remote type}, and this
	 * Handler binds to the looper of the thread that initialises the class. If Main is resuming or
	 * the current tab tag is "tag_control", the tab change is made with true and isResume is
	 * cleared; otherwise it is made with false.
	 */
	public static Handler H_CHANGTAB = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			Object[] objs = (Object[]) msg.obj;

			Context context = (Context) objs[0];
			Intent intent = (Intent) objs[1];
			String remotType = (String) objs[2];
			LOG.d(TAG, "H_CHANGTAB  getCurrentTabTag:   " + Main.m_tabHost.getCurrentTabTag() );
			boolean isControlTab = Main.m_tabHost.getCurrentTabTag().equals("tag_control");

			if(Main.isResume || isControlTab)
			{
				Main.changeControlTab(context, intent, remotType, true);
				Main.isResume = false;
			}
				
			else
				Main.changeControlTab(context, intent, remotType, false);		
			
		}
	};


	public static boolean isMute = false;


	private static Timer timer = null;
	private static TimerTask timerTask = null;

	/**
	 * Does nothing while a task exists; the daemon Timer does not keep the process alive, and it
	 * runs the first poll at once, then every REFRESH_TIME (1000 ms).
	 */
	public static void startTimerTask()
	{
		if(timerTask == null)
		{


			timerTask = new RefreshRmotePlayStateInfo();

			timer = new Timer(true);
			timer.schedule(timerTask, 0, REFRESH_TIME);
		}
	}

	/**
	 * Clears both fields so a later startTimerTask can schedule a fresh task, because a cancelled
	 * TimerTask cannot be scheduled again.
	 */
	public static void stopTimerTask()
	{
		if(timerTask != null && timer != null)
		{
			timerTask.cancel();
			timer.cancel();

			timerTask = null;
			timer = null;
		}
	}



	// 已连接远端设备时返回true
	private static boolean isEmpty()
	{

		return CommonUtils.isEnableRemote(mContext);

	}



	private static final int REFRESH_TIME = 1000;
	private static class RefreshRmotePlayStateInfo extends TimerTask
	{

		public void run()
		{

			// Polls only while CommonUtils.isEnableRemote is true; a remote version of 53 or lower
			// uses getRemoteMediaNotice and anything higher uses getRemoteMediaNotice2, matching
			// the two callbacks registered in setMediaNotice.
			if (isEmpty()) {
                //判断远端播放器的版本号。若大于53，采用回调通知接口2;否则采用原来的接口
                int version = RemotePlay.getInstance().getRemoteVersionIntByPackageName("com.solletia.nscreen.adapter.music");
                Log.d(TAG, " version = " +version);
                if(version<=53){
                    PeerClientAdapter.getInstance(mContext).getRemoteMediaNotice();
                }else {
                    PeerClientAdapter.getInstance(mContext).getRemoteMediaNotice2();
                }

				LOG.D(TAG, "RefreshRmotePlayStateInfo run");
			}
		}
	}





}

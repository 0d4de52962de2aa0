/*
 * Keeps a static list of activities that register through add and leave through remove. close then
 * stops the player service and finishes every tracked activity in one pass.
 */
package com.solletia.nscreen.adapter.music.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.solletia.nscreen.adapter.music.service.PlayerService;

import java.util.LinkedList;

/**
 * 退出应用程序  退出且关闭服务
 *
 */
public class CloseUtils {
	private static final String TAG="CloseUtils";
	private static LinkedList<Activity> activities=new LinkedList<Activity>();
	public static void  add(Activity act){
		activities.add(act);
	}
	public static void remove(Activity act){
		activities.remove(act);
	}
	//关闭程序
	public static void close(){
		Activity act;
		// Draining with poll leaves the list empty after close; an activity that is already
		// finishing is dropped without stopping the service or finishing it again.
		while(activities.size() != 0){
		    act=activities.poll();
			if(!act.isFinishing()){
				boolean iss=act.stopService(new Intent(act,PlayerService.class));
				Log.d(TAG,"CloseUtils stopService  is "+iss);
				act.finish();
			}
			
		}
	}
}

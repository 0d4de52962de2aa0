/*
 * Reads the status text a remote screen sends about image display and mirrors it in the local
 * playback UI. onInfoReceive checks the remote software version, splits the message into lines and
 * pulls out the name, rotate, scale, protocol and device id. It then sends a play-UI broadcast
 * through ConnectionTools and may post one tab switch. These values stay in fields that the
 * getters and isThirdToRemote read later; getInstance keeps one shared instance built with the
 * first context given.
 */
package com.solletia.nscreen.mobile.image.util;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.image.ViewImageActivity;
import com.solletia.nscreen.mobile.utils.MediaNoticeUtils;

public class ImageUtils{
	/**
	 * Gates the single tab-switch request; once cleared in onInfoReceive, it stays false unless
	 * set again from outside.
	 */
	public boolean isReceiveInfo = true;
	private static ImageUtils mImageUtils;
	private Context mContext;
	protected static final String TAG = "ImageUtils";
	private String mLastName;
	private String remoteRotate;
	private String remoteScale;
	private String protocol;
	private String ipAddress;
	private static final int SUPPORT_SHOW_TAB_CONTROL_VERSION = 70;

	public ImageUtils(Context context) {
		mContext = context;
	}

	public static ImageUtils getInstance(Context context) {
		if (mImageUtils == null) {
			mImageUtils = new ImageUtils(context);
		}
		return mImageUtils;
	}

	/**
	 * Only the leading prefix is dropped; later occurrences are kept.
	 */
	private String getCallBackInfos(String arg1, String oldChar) {
		// Null and empty input come back unchanged; "rotate=90" with prefix "rotate=" gives "90".
		if (arg1 != null) {
			if (!"".equals(arg1)) {
				if (arg1.startsWith(oldChar)) {
					return arg1.substring(oldChar.length());
				}
			}
		}
		return arg1;
	}



	public void onInfoReceive(int arg0, String arg1) {
		Log.d(TAG, " onInfoReceive arg0 = " + arg0  + " arg1 = " + arg1);
		int version;
		String versions=ConnectionTools.getInstance(mContext).getRemoteSystemSoftVersion();
		if( versions == null || "".equals(versions)){
			versions = "0";
		}
		// Dots are stripped before parsing, so "7.0" becomes 70 and meets
		// SUPPORT_SHOW_TAB_CONTROL_VERSION, while "6.5" becomes 65 and only clears the pending
		// intent.
		versions=versions.replace(".", "");
		version = (versions!=null)?Integer.parseInt(versions):0;
		if(version < SUPPORT_SHOW_TAB_CONTROL_VERSION){
			ConnectionTools.getInstance(mContext).setPendingIntentActivity(0, -1,null);
		}else if (arg1 != null && arg1.startsWith("type=image")) {
			String[] feedback = arg1.split("\n");
			int positon = ViewImageActivity.mPosition;
			Log.d(TAG, " onInfoReceive version = " + version + " arg1 = " + arg1);
			if( version !=0 && version <= 50){
				ConnectionTools.getInstance(mContext).sendRemotePlayUIBroadcast(positon,
						2,mContext.getString(R.string.imagectrol),true,0);
				return;
			}
			if (feedback.length > 1 && (feedback[1].equals("END")|| feedback[1].equals("state=STOP"))) {
				ConnectionTools.getInstance(mContext).sendRemotePlayUIBroadcast(positon, 2, null, false, 0);
				ConnectionTools.getInstance(mContext).setPendingIntentActivity(0, -1, null);
			} else {
				// Fewer than 7 lines means the url, rotate and scale entries at indexes 4 to 6 are
				// missing.
				if(feedback.length < 7){
					ConnectionTools.getInstance(mContext).setPendingIntentActivity(0, -1, null);
					return;
				}
				boolean isPause = feedback[1].equals("state=STOP") ? true : false;
		
				String remoteName = feedback[4];
				remoteName = getCallBackInfos(remoteName, "url=");
				remoteRotate = feedback[5];
				remoteRotate = getCallBackInfos(remoteRotate, "rotate=");
				remoteScale = feedback[6];
				remoteScale = getCallBackInfos(remoteScale, "scale=");
				if(!isPause&&feedback.length >= 11){
		    		protocol = feedback[8];
		    		protocol=getCallBackInfos(protocol,"SRC_PROTOCOL=");
		    		ipAddress = feedback[10];
					ipAddress=getCallBackInfos(ipAddress,"DEVICE_ID=");
		    	}
			    Log.d(TAG, " remoteName " + remoteName +
						" remoteRotate " + remoteRotate +
						" remoteScale " + remoteScale + " protocol " + protocol +
						" ipAddress " + ipAddress);
				if(remoteName != null && !"".equals(remoteName)){
					// The name is cut to its last path segment before any "::":
					// "url={/sdcard/a.jpg::1}" yields "a.jpg", and protocol "http" turns it into
					// "HTTP_a.jpg".
					remoteName = remoteName.replace("{", "");
					remoteName = remoteName.replace("}", "");
					int last = remoteName.lastIndexOf("/");
					remoteName = remoteName.substring(last + 1);
					if(remoteName != null && remoteName.contains("::")){
						int len = remoteName.indexOf("::");
						remoteName = remoteName.substring(0,len);
					}
					if(protocol != null && !protocol.equals("") && !protocol.toUpperCase().equals("NULL")){
						remoteName = protocol.toUpperCase() + "_" + remoteName;
					}
					// A device id that ConnectionTools does not match to this device sets the
					// position to -1, which skips the first branch below.
					if(!ConnectionTools.getInstance(mContext).isSameIpAddress(ipAddress)){
						positon = -1;
					}
					// With a valid position and no remote play running, the icon follows the
					// slideshow state; otherwise the play icon is sent when remote play is off or
					// a new name arrives.
					if(positon != -1 && !isPause && !ConnectionTools.getInstance(mContext).getRemotePlay()){
						int resID=ViewImageActivity.isSlidePlay?R.drawable.media_pause_blend:R.drawable.media_play_blend;
						ConnectionTools.getInstance(mContext).sendRemotePlayUIBroadcast(positon, 2, remoteName, true, resID);
						mLastName = remoteName;
					}else if(!ConnectionTools.getInstance(mContext).getRemotePlay() ||
							(!isPause && !remoteName.equals(mLastName))){
						ConnectionTools.getInstance(mContext).sendRemotePlayUIBroadcast(positon, 2, remoteName, true, R.drawable.media_play_blend);
						mLastName = remoteName;
						// Only the first such message posts a switch to the image tab, passing
						// context, intent and tag through H_CHANGTAB.
						if(isReceiveInfo){
							isReceiveInfo = false;
							Intent intent = new Intent();
							intent.setClass(mContext, ViewImageActivity.class);
							Message msg = new Message();
							msg.obj = new Object[]{mContext, intent, "tag_image"};
							MediaNoticeUtils.H_CHANGTAB.sendMessage(msg);				
						}
					}
				}
			}
		}
	}

	/**
	 * True when the last device id belongs to another device, or when a protocol other than empty
	 * or "NULL" was reported.
	 */
	public boolean isThirdToRemote(){
		if((ipAddress!=null && !ConnectionTools.getInstance(mContext).isSameIpAddress(ipAddress)) ||
				(protocol!=null && !protocol.equals("") &&!protocol.toUpperCase().equals("NULL"))){
			return true;
		}
		return false;
	}

	public String getStringName(){
		return mLastName;
	}

	public String getRemoteRotate(){
		return remoteRotate;
	}

	public String getRemoteScale(){
		return remoteScale;
	}
}

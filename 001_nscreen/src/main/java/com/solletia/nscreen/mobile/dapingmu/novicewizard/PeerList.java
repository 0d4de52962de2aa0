/*
 * Keeps a list of discovered peer devices, dropping duplicates by device id as entries are added
 * and stamping kept or refreshed entries with the current time so that stale ones can be pruned
 * later. Types 1, 2 and 3 follow different rules: a type 1 entry is inserted by index and takes
 * the place of a type 2 entry with the same id, while types 2 and 3 are appended. sortWifiList
 * then either reorders the type 3 entries or marks the connected type 1 entry and moves it to the
 * front.
 */
package com.solletia.nscreen.mobile.dapingmu.novicewizard;

import android.util.Log;

import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PeerList extends ArrayList<PeerDevice> {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "PeerList";
	
	
	/**
	 * Returns true when the device must not be added: the device or its id is null, or an entry
	 * already stands for it. A type 1 replaces a same-id type 2 entry at index 0 and refreshes an
	 * existing same-id type 1; a type 2 is blocked by either type; a type 3 matches only type 3.
	 * Any other type returns false.
	 */
	private boolean checkSame(PeerDevice p){
		if(p == null || p.getDeviceId() == null){
			Log.e(TAG, "yh checkSame deviceId = null !");
			return true;
		}
		int type = p.getType();
		String did = p.getDeviceId();
		
		if(type == 1){
			for(int i=0;i<size();i++){
				if(get(i).getType() == 2 && get(i).getDeviceId().equals(did)){
					remove(i);
					p.setLiveTime(System.currentTimeMillis());
					// super.add skips the override, so the replacement is not checked again.
					super.add(0, p);
					return true;
				} else if(get(i).getType() == 1 && get(i).getDeviceId().equals(did)){
					get(i).setLiveTime(System.currentTimeMillis());
					return true;
				}
			}
			return false;
		}else if(type == 2){
			
			for(int i=0;i<size();i++){
				if(get(i).getType() == 1 && get(i).getDeviceId().equals(did)){
					return true;
				}else if(get(i).getType() == 2 && get(i).getDeviceId().equals(did)){
					get(i).setLiveTime(System.currentTimeMillis());
					return true;
				}
			}
			
			return false;
		}else if(type == 3){
			for(int i=0;i<size();i++){
				if(get(i).getType() == 3 && get(i).getDeviceId().equals(did)){
					get(i).setLiveTime(System.currentTimeMillis());
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	@Override
	public void add(int location, PeerDevice object) {
		// Inserts at the given index only when checkSame finds no match, stamping the live time
		// first.
		if(!checkSame(object)){
			object.setLiveTime(System.currentTimeMillis());
			super.add(location, object);
		}
	}
	
	@Override
	public boolean add(PeerDevice object) {
		if(checkSame(object)){
			return true;
		}
		// only type 2 and type 3 devices are appended here
		int type = object.getType();
		if(type == 2 || type == 3){
			return super.add(object);
		}
		return false;
	}
	
	/**
	 * Removes the first entry with that id, whatever its type, and returns null if there is none.
	 */
	public PeerDevice remove(String deviceName) {
		PeerDevice device = null;
		
		for(int i=0;i<size();i++){
			if(deviceName.equals(get(i).getDeviceId())){
				device = remove(i);
				break;
			}
		}
		
		return device;
	}
	
	/**
	 * Keeps entries whose age in ms is below time and resets their time to now, so survivors start
	 * a fresh window. Example with time 10000: an entry last seen 12000 ms ago is dropped, and one
	 * seen 3000 ms ago is kept.
	 */
	public void clearDeadDevice(long time){
		ArrayList<PeerDevice> list = new ArrayList<PeerDevice>();
		long liveTime;
		for(PeerDevice p:this){
			liveTime = System.currentTimeMillis() - p.getLiveTime();
			Log.d(TAG, "yh device:"+p.getDeviceId()+",live time="+liveTime+",is in="+(p.getType() == 1));
			if(liveTime < time){
				p.setLiveTime(System.currentTimeMillis());
				list.add(p);
			} else {
				Log.e(TAG, "yh remove deviceid:"+p.getDeviceId()+",live time="+liveTime);
			}
		}
		clear();
		addAll(list);
		Log.d(TAG, "yh list size = "+size());
	}
	
	/**
	 * Drops every entry of the given type and keeps the rest in their order.
	 */
	public void clearDeviceByType(int type){
		ArrayList<PeerDevice> list = new ArrayList<PeerDevice>();
		for(PeerDevice p:this){
			if(p.getType() != type){
				list.add(p);
			}
		}
		clear();
		addAll(list);
	}
	
	/**
	 * Only type 1 entries can match.
	 */
	public PeerDevice getDeviceByDeviceId(String dId){
		for(PeerDevice p:this){
			if(p.getType() == 1 && p.getDeviceId().equals(dId)){
				return p;
			}
		}
		return null;
	}
	
	/**
	 * For type 3, this runs only when the first entry is type 3. It regroups the entries as live
	 * and saved first, then live only, then saved only, drops entries that are neither, and
	 * finally moves the first connected entry to the front.
	 */
	public synchronized void sortWifiList(final int type, final String aid) {
		
		if(type == 3) {
			if (this.size() <= 0) {
				return;
			}

			if(get(0).getType() != type){
				return;
			}
			
			List<PeerDevice> newWifiList = new Vector<PeerDevice>();
			List<PeerDevice> configAndLiveWifiList = new Vector<PeerDevice>();
			List<PeerDevice> liveWifiList = new Vector<PeerDevice>();
			List<PeerDevice> configWifiList = new Vector<PeerDevice>();
			PeerDevice we = null;
			for (PeerDevice w : this) {
				//已配置且WIFI连上的放前面
				if (w.isLive() && w.isConfig()) {
					configAndLiveWifiList.add(w);
				} 
				
				//WIFI连上的，把没配置的放后面
				else if (w.isLive()) {
					liveWifiList.add(w);
				}
				
				//没连上但是已保存的放在最后
				else if (w.isConfig()) {
					configWifiList.add(w);
				}
			}

			for(int i = 0; i<liveWifiList.size()-1;i++){
				for(int j=0;j<liveWifiList.size()-i-1;j++){
					if(!liveWifiList.get(j).isLive() &&liveWifiList.get(j+1).isLive()){
						PeerDevice a = liveWifiList.get(j);
						liveWifiList.set(j, liveWifiList.get(j+1));
						liveWifiList.set(j+1, a);
					}
				}
			}

			newWifiList.addAll(configAndLiveWifiList);
			newWifiList.addAll(liveWifiList);
			newWifiList.addAll(configWifiList);
			
			this.clear();
			this.addAll(newWifiList);
			
			
			//连接的放到第一个
			for (PeerDevice w : this) {
				if (w.isConnected()) {
					we = w;
					remove(w);
					// Stopping right after the removal is required, because continuing a for-each
					// over the changed list would throw ConcurrentModificationException.
					break;
				}
			}
			if(we != null){
				super.add(0, we);
			}
		} else if(type == 1){
			if(aid == null || "".equals(aid)){
				return;
			}
			
			for(PeerDevice p:this){
				if(p.getDeviceId().equals(aid)){
					p.setConnected(true);
				} else {
					p.setConnected(false);
				}
			}
			
			PeerDevice pd = null;
			for(int i=0;i<size();i++){
				if(get(i).getType() == 1 && get(i).isConnected() && i!=0){
					pd = remove(i);
					break;
				}
			}
			if(pd != null)add(0,pd);
		}
	}
}

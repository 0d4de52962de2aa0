/*
 * Deprecated callback that receives an integer code and a URL string.
 */
package com.solletia.nscreen.client;

@Deprecated
public interface IRemoteMediaNotice {
	
	public void onInfoReceive(int what, String url);

}

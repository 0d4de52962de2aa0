package com.solletia.nscreen.client;

/**
 * Receives the status notices of the remote media player.
 */
public interface IRemoteMediaNotice2 {

	public void onInfoReceive(int what, String info);

}

package com.solletia.nscreen.client;

/**
 * Receives the messages a peer hands on (discovery replies, user data).
 */
public interface IPeerListener {

	public int onMessage(int msgId, byte[] data, int len);

}

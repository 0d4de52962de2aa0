package com.solletia.nscreen.mobile.dapingmu.parcelable;

/**
 * A TV box or Wi-Fi network in the device lists. Type 1 is a box found over UDP (connId = its
 * IP), type 2 the TV's own access point from a Wi-Fi scan, type 3 a router network.
 */
public class PeerDevice {

	private int type;
	private String connId;
	private String deviceId;
	private String name;
	private boolean connected;
	private long liveTime;
	private String ssid;
	private String bssid;
	/** Signal level 0 to 3 from the last scan; -1 while the network was not seen in range. */
	private int level = -1;
	private String security;
	/** Id of the saved network configuration; -1 while none is saved. */
	private int networkId = -1;
	private String password;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getConnId() {
		return connId;
	}

	public void setConnId(String connId) {
		this.connId = connId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public long getLiveTime() {
		return liveTime;
	}

	public void setLiveTime(long liveTime) {
		this.liveTime = liveTime;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** In range: a scan has given the network a signal level. */
	public boolean isLive() {
		return level >= 0;
	}

	/** Saved: the network has a stored configuration. */
	public boolean isConfig() {
		return networkId >= 0;
	}
}

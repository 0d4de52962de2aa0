package com.solletia.nscreen.mobile.dapingmu.bean;

/**
 * A folder or file of the TV's media listing; type is "music" or "video".
 */
public class RemoteMedia {

	private String name;
	private String path;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

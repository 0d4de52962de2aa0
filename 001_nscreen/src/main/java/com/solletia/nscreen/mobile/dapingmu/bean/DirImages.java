package com.solletia.nscreen.mobile.dapingmu.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of one folder.
 */
public class DirImages {

	private int id;
	private String dirName;
	private String dirPath;
	private List<Image> images = new ArrayList<Image>();

	public DirImages(int id, String dirName, String dirPath) {
		this.id = id;
		this.dirName = dirName;
		this.dirPath = dirPath;
	}

	public void addImage(Image image) {
		images.add(image);
	}

	public List<Image> getImages() {
		return images;
	}
}

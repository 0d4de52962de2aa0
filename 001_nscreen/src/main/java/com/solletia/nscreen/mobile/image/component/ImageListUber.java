package com.solletia.nscreen.mobile.image.component;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;

/**
 * Several lists shown as one: the items of the first sublist, then those of the second, and so
 * on, after the entries of the third-data list.
 */
public class ImageListUber implements IImageList {
	private final IImageList[] mSubList;
	private List<IImage> mThirdDataList;

	/** sort is the order (1 oldest first, 2 newest first) the sublists are already in. */
	public ImageListUber(IImageList[] sublist, int sort) {
		mSubList = sublist.clone();
	}

	private int thirdCount() {
		return mThirdDataList == null ? 0 : mThirdDataList.size();
	}

	public int getCount() {
		int count = thirdCount();
		for (IImageList list : mSubList) {
			count += list.getCount();
		}
		return count;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	/** The sublist holding position index; index is made relative to it in pos[0]. */
	private IImageList subListAt(int[] pos) {
		pos[0] -= thirdCount();
		for (IImageList list : mSubList) {
			int count = list.getCount();
			if (pos[0] >= 0 && pos[0] < count) {
				return list;
			}
			pos[0] -= count;
		}
		return null;
	}

	public IImage getImageAt(int index) {
		if (index >= 0 && index < thirdCount()) {
			return mThirdDataList.get(index);
		}
		int[] pos = { index };
		IImageList list = subListAt(pos);
		return list == null ? null : list.getImageAt(pos[0]);
	}

	public void invalidateImageCacheAt(int index) {
		int[] pos = { index };
		IImageList list = subListAt(pos);
		if (list != null) {
			list.invalidateImageCacheAt(pos[0]);
		}
	}

	public IImage getImageForUri(Uri uri) {
		for (IImageList list : mSubList) {
			IImage image = list.getImageForUri(uri);
			if (image != null) {
				return image;
			}
		}
		return null;
	}

	public void invaildateImageList(boolean isVideo) {
		for (IImageList list : mSubList) {
			list.invaildateImageList(isVideo);
		}
	}

	public HashMap<String, Object> getBucketIds() {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		for (IImageList list : mSubList) {
			HashMap<String, Object> ids = list.getBucketIds();
			if (ids != null) {
				hash.putAll(ids);
			}
		}
		return hash;
	}

	public void close() {
		for (IImageList list : mSubList) {
			list.close();
		}
	}

	public int getImageIndex(IImage image) {
		int i = mThirdDataList == null ? -1 : mThirdDataList.indexOf(image);
		if (i >= 0) {
			return i;
		}
		int offset = thirdCount();
		for (IImageList list : mSubList) {
			if (list.getImageForUri(image.fullSizeImageUri()) != null) {
				return offset + list.getImageIndex(image);
			}
			offset += list.getCount();
		}
		return -1;
	}

	public boolean removeImageAt(int index) {
		int[] pos = { index };
		IImageList list = subListAt(pos);
		return list != null && list.removeImageAt(pos[0]);
	}

	public boolean removeImage(IImage image) {
		for (IImageList list : mSubList) {
			if (list.getImageForUri(image.fullSizeImageUri()) != null) {
				return list.removeImage(image);
			}
		}
		return false;
	}

	public void setThirdDataList(List<IImage> list) {
		mThirdDataList = list;
	}

	public List<IImage> getThirdDataList() {
		return mThirdDataList;
	}
}

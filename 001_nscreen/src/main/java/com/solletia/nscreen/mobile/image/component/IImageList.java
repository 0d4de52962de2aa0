/*
 * Contract for an indexed collection of image items, also covering video, that callers read by
 * position or by Uri, refresh after the gallery changes, trim by index or item, query for bucket
 * ids and close; a separate third-party list of items is stored and returned through its own
 * setter and getter.
 */
package com.solletia.nscreen.mobile.image.component;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;

public interface IImageList {
	public int getCount();

	public IImage getImageAt(int index);

	public void invalidateImageCacheAt(int index);

	/**
	 * 获取某个Uri对应的一个Bitmap Item
	 * 
	 * @param uri
	 *            图片的Uri，同时兼容video的uri
	 */
	public IImage getImageForUri(Uri uri);

	/**
	 * 侦测图库已更改。
	 */
	public void invaildateImageList(boolean isVideo);

	public HashMap<String, Object> getBucketIds();

	public void close();

	public int getImageIndex(IImage info);

	public boolean removeImageAt(int index);

	public boolean removeImage(IImage image);

	public boolean isEmpty();

	public void setThirdDataList(List<IImage> lst);

	public List<IImage> getThirdDataList();
}

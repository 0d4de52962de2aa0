package com.solletia.nscreen.mobile.image.component;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.solletia.nscreen.mobile.audio.providers.VideoProvider;

import java.util.HashMap;
import java.util.List;

/**
 * Makes the lists behind the photo and video grids.
 */
public class ImageManager {
	/** Which list makeImageList gives: the VideoProvider videos when true, else the photos. */
	public static boolean isVideo = false;

	private ImageManager() {
	}

	/**
	 * The photos of the media store matching where (and bucketId when not null), or, when
	 * isVideo is set, the videos of VideoProvider.
	 */
	public static IImageList makeImageList(ContentResolver cr, String bucketId,
			String where, String sortOrder) {
		if (isVideo) {
			int sort = sortOrder != null && sortOrder.toUpperCase().endsWith("DESC") ? 2 : 1;
			return new VideoList(cr, VideoProvider.CONTENT_URI, sort, bucketId);
		}
		return new ImageList(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucketId,
				where, sortOrder);
	}

	public static IImageList makeEmptyImageList() {
		return new EmptyImageList();
	}

	/**
	 * Removes the item from its provider: a video by its path (the ids of VideoProvider rows
	 * are not unique), anything else by its uri. Returns the rows removed, or -1 for none.
	 */
	public static int deleteImage(ContentResolver cr, IImage image) {
		int rows;
		if (image instanceof VideoObject) {
			rows = cr.delete(VideoProvider.CONTENT_URI, "m_path=?",
					new String[] { image.getDataPath() });
		} else {
			rows = cr.delete(image.fullSizeImageUri(), null, null);
		}
		return rows > 0 ? rows : -1;
	}

	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor c = cr.query(MediaStore.getMediaScannerUri(),
				new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		if (c != null) {
			try {
				result = c.moveToFirst() && "external".equals(c.getString(0));
			} finally {
				c.close();
			}
		}
		return result;
	}

	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return !requireWriteAccess || Environment.getExternalStorageDirectory().canWrite();
		}
		return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** A list with no items, in place of a list not made yet. */
	public static class EmptyImageList implements IImageList {
		public int getCount() {
			return 0;
		}

		public boolean isEmpty() {
			return true;
		}

		public IImage getImageAt(int index) {
			return null;
		}

		public void invalidateImageCacheAt(int index) {
		}

		public IImage getImageForUri(Uri uri) {
			return null;
		}

		public void invaildateImageList(boolean isVideo) {
		}

		public HashMap<String, Object> getBucketIds() {
			return new HashMap<String, Object>();
		}

		public void close() {
		}

		public int getImageIndex(IImage image) {
			return -1;
		}

		public boolean removeImageAt(int index) {
			return false;
		}

		public boolean removeImage(IImage image) {
			return false;
		}

		public void setThirdDataList(List<IImage> list) {
		}

		public List<IImage> getThirdDataList() {
			return null;
		}
	}
}

package com.solletia.nscreen.mobile.image.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.FileDescriptor;

/**
 * One place through which the thumbnails and file decodes of this package go.
 */
public class BitmapManager {
	private static BitmapManager sManager;

	private BitmapManager() {
	}

	public static synchronized BitmapManager instance() {
		if (sManager == null) {
			sManager = new BitmapManager();
		}
		return sManager;
	}

	/**
	 * The media store's thumbnail of image (or video) origId; kind is MINI_KIND (1) or
	 * MICRO_KIND (3). Null when there is none.
	 */
	public Bitmap getThumbnail(ContentResolver cr, long origId, int kind,
			BitmapFactory.Options options, boolean isVideo) {
		if (isVideo) {
			return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
		}
		return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
	}

	public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options) {
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}
}

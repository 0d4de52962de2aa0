package com.solletia.nscreen.mobile.image.component;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One item of an IImageList: a photo, a song or a video.
 */
public interface IImage {
	public Uri fullSizeImageUri();

	/** The small thumbnail shown in a grid cell; null when none can be made. */
	public Bitmap miniThumbBitmap();

	public String getTitle();

	public String getDataPath();

	public void setThirdBitmap(Bitmap bitmap);

	public Bitmap getThirdBitmap();
}

package com.solletia.nscreen.mobile.image.component;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * An item of a BaseImageList, which knows its place (index) in that list.
 */
public abstract class BaseImage implements IImage {
	protected BaseImageList mContainer;
	protected ContentResolver mContentResolver;
	protected long mId;
	protected int mIndex;
	protected Uri mUri;
	protected String mDataPath;
	protected String mMimeType;
	protected long mDateTaken;
	protected String mTitle;
	private Bitmap mThirdBitmap;

	protected BaseImage(BaseImageList container, ContentResolver cr, long id,
			int index, Uri uri, String dataPath, String mimeType,
			long dateTaken, String title) {
		mContainer = container;
		mContentResolver = cr;
		mId = id;
		mIndex = index;
		mUri = uri;
		mDataPath = dataPath;
		mMimeType = mimeType;
		mDateTaken = dateTaken;
		mTitle = title;
	}

	public abstract long getDuration();

	public Uri fullSizeImageUri() {
		return mUri;
	}

	public String getDataPath() {
		return mDataPath;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setThirdBitmap(Bitmap bitmap) {
		mThirdBitmap = bitmap;
	}

	public Bitmap getThirdBitmap() {
		return mThirdBitmap;
	}
}

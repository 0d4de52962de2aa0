package com.solletia.nscreen.mobile.image.component;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * A video of the VideoProvider list, or (third list) a built-in entry whose thumbnail is a
 * drawable resource.
 */
public class VideoObject extends BaseImage {
	private static final String TAG = "VideoObject";
	private long mDuration;
	private String mThumbPath;
	private boolean mThridList;
	private Context mContext;
	private int mResourId;

	public VideoObject(BaseImageList container, ContentResolver cr, long id,
			int index, Uri uri, String dataPath, String mimeType,
			long dateTaken, String title, long duration, String thumbPath) {
		super(container, cr, id, index, uri, dataPath, mimeType, dateTaken, title);
		mDuration = duration;
		mThumbPath = thumbPath;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	public String getmThumbPath() {
		return mThumbPath;
	}

	public boolean isThridList() {
		return mThridList;
	}

	public void setThridList(boolean thridList) {
		mThridList = thridList;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setResourId(int resourId) {
		mResourId = resourId;
	}

	/**
	 * A third-list entry decodes its resource once and keeps it; a video decodes the thumbnail
	 * file that VideoFinder wrote, or gives null while there is none.
	 */
	public Bitmap miniThumbBitmap() {
		try {
			if (mThridList) {
				if (getThirdBitmap() == null && mContext != null) {
					setThirdBitmap(BitmapFactory.decodeResource(mContext.getResources(), mResourId));
				}
				return getThirdBitmap();
			}
			if (mThumbPath != null && new File(mThumbPath).isFile()) {
				return BitmapFactory.decodeFile(mThumbPath);
			}
		} catch (OutOfMemoryError ex) {
			Log.e(TAG, "miniThumbBitmap out of memory", ex);
		}
		return null;
	}
}

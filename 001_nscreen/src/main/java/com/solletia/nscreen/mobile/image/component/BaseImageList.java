package com.solletia.nscreen.mobile.image.component;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * A list over a content provider cursor, opened on first use. Entries of the third-data list
 * come first: position i below its size is that entry, every later position is cursor row
 * (i - size). Loaded items are cached by position.
 */
public abstract class BaseImageList implements IImageList {
	private static final String TAG = "BaseImageList";
	private static final int CACHE_CAPACITY = 512;

	protected ContentResolver mContentResolver;
	protected Uri mBaseUri;
	protected int mSort;
	protected String mBucketId;
	protected Cursor mCursor;
	protected boolean mCursorDeactivated = false;
	private final LruCache<Integer, IImage> mCache = new LruCache<Integer, IImage>(CACHE_CAPACITY);
	private List<IImage> mThirdDataList;

	/** sort: 1 oldest first, 2 newest first. */
	public BaseImageList(ContentResolver cr, Uri baseUri, int sort, String bucketId) {
		mContentResolver = cr;
		mBaseUri = baseUri;
		mSort = sort;
		mBucketId = bucketId;
	}

	protected abstract IImage loadImageFromCursor(Cursor cursor);

	protected abstract long getImageId(Cursor cursor);

	protected abstract Cursor createCursor();

	protected String sortOrder() {
		return "datetaken" + (mSort == 2 ? " DESC" : " ASC");
	}

	public Uri contentUri(long id) {
		try {
			// A base uri that already ends in an id is the item's own uri.
			if (ContentUris.parseId(mBaseUri) != id) {
				Log.e(TAG, "id mismatch");
			}
			return mBaseUri;
		} catch (NumberFormatException e) {
			return ContentUris.withAppendedId(mBaseUri, id);
		}
	}

	protected Cursor getCursor() {
		synchronized (this) {
			if (mCursor == null && mContentResolver != null) {
				mCursor = createCursor();
				if (mCursor == null) {
					Log.w(TAG, "createCursor returns null.");
				}
			}
			if (mCursor != null && mCursorDeactivated) {
				mCursor.requery();
				mCursorDeactivated = false;
			}
			return mCursor;
		}
	}

	protected int thirdCount() {
		List<IImage> third = mThirdDataList;
		return third == null ? 0 : third.size();
	}

	public int getCount() {
		Cursor c = getCursor();
		synchronized (this) {
			return thirdCount() + (c == null ? 0 : c.getCount());
		}
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	public IImage getImageAt(int i) {
		int third = thirdCount();
		if (i >= 0 && i < third) {
			return mThirdDataList.get(i);
		}
		IImage result = mCache.get(i);
		if (result != null) {
			return result;
		}
		Cursor c = getCursor();
		if (c == null) {
			return null;
		}
		synchronized (this) {
			result = c.moveToPosition(i - third) ? loadImageFromCursor(c) : null;
			mCache.put(i, result);
		}
		return result;
	}

	public IImage getImageForUri(Uri uri) {
		long id;
		try {
			id = ContentUris.parseId(uri);
		} catch (NumberFormatException ex) {
			return null;
		}
		if (id < 0 || !uri.equals(contentUri(id))) {
			return null;
		}
		Cursor c = getCursor();
		if (c == null) {
			return null;
		}
		synchronized (this) {
			c.moveToPosition(-1);
			for (int i = thirdCount(); c.moveToNext(); ++i) {
				if (getImageId(c) == id) {
					return getImageAt(i);
				}
			}
		}
		return null;
	}

	public int getImageIndex(IImage image) {
		int i = mThirdDataList == null ? -1 : mThirdDataList.indexOf(image);
		return i >= 0 ? i : ((BaseImage) image).getIndex();
	}

	public boolean removeImage(IImage image) {
		if (ImageManager.deleteImage(mContentResolver, image) > 0) {
			// Positions after the removed row shift, so cursor and cache are stale.
			invalidateCursor();
			mCache.clear();
			return true;
		}
		return false;
	}

	public boolean removeImageAt(int index) {
		IImage image = getImageAt(index);
		return image != null && removeImage(image);
	}

	/** The item at index changed in the provider: it is read again, from a requeried cursor. */
	public void invalidateImageCacheAt(int index) {
		mCache.removeBy(index);
		invalidateCursor();
	}

	public void invaildateImageList(boolean clearCache) {
		if (clearCache) {
			mCache.clear();
		}
		synchronized (this) {
			if (mCursor != null) {
				mCursor.requery();
				mCursorDeactivated = false;
			}
		}
	}

	protected void invalidateCursor() {
		synchronized (this) {
			if (mCursor != null) {
				mCursor.deactivate();
				mCursorDeactivated = true;
			}
		}
	}

	public void close() {
		synchronized (this) {
			mContentResolver = null;
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
		mCache.clear();
	}

	public void setThirdDataList(List<IImage> list) {
		mThirdDataList = list;
		// Every cursor row moves to a new position.
		mCache.clear();
	}

	public List<IImage> getThirdDataList() {
		return mThirdDataList;
	}
}

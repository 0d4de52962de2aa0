/*
 * Wraps a MediaStore audio query as an IImageList, turning cursor rows into Audio objects on
 * demand. The constructor builds one cursor from the given URI, selection and sort order.
 * getImageAt and getImageForUri read through getCursor, which requeries a deactivated cursor, and
 * keep the results in a 512-entry LRU cache keyed by row position. A successful delete deactivates
 * the cursor and clears the cache, so positions are rebuilt on the next read. Cursor reads are
 * synchronized on this instance, and close releases the cursor.
 */
package com.solletia.nscreen.mobile.dapingmu.bean;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;

import com.solletia.nscreen.mobile.image.component.IImage;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.LruCache;
import com.solletia.nscreen.mobile.image.component.Util;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioList implements IImageList {
	private static final String TAG = "ImageList";

	/**
	 * The column order here must match the INDEX_ constants below, which read values by position.
	 */
	static final String[] AUDIO_PROJECTION = new String[] {       
	    		AudioColumns._ID,
	    		AudioColumns.TITLE,
	    		AudioColumns.ALBUM,
	    		AudioColumns.ARTIST,
	    		AudioColumns.DISPLAY_NAME,
	    		AudioColumns.MIME_TYPE,
	    		AudioColumns.DATA,
	    		AudioColumns.DURATION,
	    		AudioColumns.SIZE,
	    		AudioColumns.DATE_ADDED,
	    		AudioColumns.ALBUM_ID};

	private static final int INDEX_ID = 0;
	private static final int INDEX_TITLE = 1;
	private static final int INDEX_ALBUM = 2;
	private static final int INDEX_ARTIST = 3;
	private static final int INDEX_DISPLAY_NAME = 4;
	private static final int INDEX_MIME_TYPE = 5;
	private static final int INDEX_DATA = 6;
	private static final int INDEX_DURATION = 7;
	private static final int INDEX_SIZE = 8;
	private static final int INDEX_DATE_ADDED = 9;
	private static final int INDEX_ALBUM_ID = 10;
	

	private static final int CACHE_CAPACITY = 512; 
	/**
	 * The key is the cursor position, not the media id, so any change in row order makes the
	 * cached entries stale.
	 */
	private final LruCache<Integer, Audio> mCache = new LruCache<Integer, Audio>(CACHE_CAPACITY);

	protected ContentResolver mContentResolver;
	/**
	 * Set by invalidateCursor; getCursor requeries once and then clears it.
	 */
	protected boolean mCursorDeactivated = false;
	protected Cursor mCursor;
	protected String mSelection = "";
	protected String mBucketId;
	protected Uri mBaseUri;
	protected Uri mThumbUri;
	protected String mSortBy = "";

	public HashMap<String, Object> getBucketIds() {
		return null;
	}

	public Long makeCountQuery() {
		return null;
	}

	public AudioList(ContentResolver cr, Uri music, Uri thumbBaseUri, String paramBucketId, String paramselection,
			String sortBy) {
		mContentResolver = cr;
		mBaseUri = music;
		mThumbUri = thumbBaseUri;
		mSelection = paramselection;
		mBucketId = paramBucketId;
		mSortBy = sortBy;
		mCursor = createCursor();

		if (mCursor == null) {
			Log.w(TAG, "createCursor returns null.");
		}
		mCache.clear();
	}

	public void close() {
		// A deactivation error is only logged, so the cursor is still closed. Afterwards getCursor
		// returns null and getCount reports 0.
		try {
			invalidateCursor();
		} catch (IllegalStateException ex) {
			Log.e(TAG, "Caught exception while deactivating cursor.", ex);
		}
		mContentResolver = null;
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	/**
	 * If mBaseUri already ends in an id, it is returned unchanged and a mismatch is only logged. A
	 * non-numeric last segment throws, and the id is appended instead, for example
	 * ".../audio/media" with 42 gives ".../audio/media/42".
	 */
	public Uri contentUri(long id) {
		try {
			long dataId = ContentUris.parseId(mBaseUri);

			if (dataId != id) {
				Log.e(TAG, "id mismatch");
			}

			return mBaseUri;
		} catch (NumberFormatException e) {
		}

		Uri url = ContentUris.withAppendedId(mBaseUri, id);
		return url;
	}

	public int getCount() {
		Cursor c = getCursor();

		if (c == null)
			return 0;

		synchronized (this) {
			return c.getCount();
		}
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	private Cursor getCursor() {
		synchronized (this) {
			if (mCursor == null)
				return null;
			if (mCursorDeactivated) {
				mCursor.requery();
				mCursorDeactivated = false;
			}

			return mCursor;
		}
	}

	public Audio getImageAt(int i) {
		Audio result = mCache.get(i);

		if (result != null)
			return result;

		Cursor c = getCursor();
		if (c == null)
			return null;

		synchronized (this) {
			// An out-of-range position yields null, which is still put into the cache under that
			// position.
			if (c.moveToPosition(i)) {
				result = loadImageFromCursor(c);
			} else {
				result = null;
			}

			mCache.put(i, result);
		}
		return result;
	}

	public boolean removeImage(IImage image) {
		boolean status = false;

		// Deletes by the item's full-size URI. The item is cast to Image, so it must be one. Only
		// a delete of at least one row triggers the cursor and cache reset.
		if (mContentResolver.delete(image.fullSizeImageUri(), null, null) > 0) {
			((Image) image).onRemove();
			invalidateCursor();
			invalidateCache();
			status = true;
		}
		return status;
	}

	public boolean removeImageAt(int i) {
		IImage image = getImageAt(i);
		return removeImage(image);
	}

	protected void invalidateCursor() {
		if (mCursor != null) {
			mCursor.deactivate();
			mCursorDeactivated = true;
		}
	}

	protected void invalidateCache() {
		mCache.clear();
	}

	/**
	 * Matches a path ending in "/digits". Group 1 drops the id, so "/external/audio/media/42"
	 * becomes "/external/audio/media".
	 */
	private static final Pattern sPathWithId = Pattern.compile("(.*)/\\d+");

	private static String getPathWithoutId(Uri uri) {
		String uriPath = uri.getPath();
		Matcher m = sPathWithId.matcher(uriPath);
		if (m.matches()) {
			uriPath = m.group(1);
		}
		return uriPath;
	}

	/**
	 * A URI counts as a child when its scheme, host and authority match, and its path without the
	 * trailing id equals the base path.
	 */
	private boolean isChildImageUri(Uri uri) {
		Uri myUri = mBaseUri;

		return Util.equals(myUri.getScheme(), uri.getScheme())
				&& Util.equals(myUri.getHost(), uri.getHost())
				&& Util.equals(myUri.getAuthority(), uri.getAuthority())
				&& Util.equals(myUri.getPath(), getPathWithoutId(uri));
	}

	public Audio getImageForUri(Uri uri) {
		if (!isChildImageUri(uri))
			return null;

		Audio result = null;

		long id;
		try {
			id = ContentUris.parseId(uri);
		} catch (NumberFormatException ex) {
			Log.i(TAG, "fail to get id in: " + uri, ex);
			return null;

		}

		Cursor c = getCursor();
		if (c == null)
			return null;

		synchronized (this) {
			// Scans linearly from before the first row while counting positions, so the cache slot
			// matches the one getImageAt uses. The cost grows with the row count.
			c.moveToPosition(-1);
			for (int i = 0; c.moveToNext(); ++i) {
				if (getImageId(c) == id) {
					result = mCache.get(i);
					if (result == null) {
						result = loadImageFromCursor(c);
						mCache.put(i, result);
					}
					return result;
				}
			}
		}
		return null;
	}

	public int getImageIndex(IImage image) {
		return ((Image) image).getPos();
	}

	protected Cursor createCursor() {
		Log.v(TAG, "============selection::=" + mSelection);
		Cursor c = mContentResolver.query(mBaseUri, AUDIO_PROJECTION, mSelection, null,
				mSortBy == null ? AudioColumns.TITLE_KEY : mSortBy);
		return c;
	}

	protected long getImageId(Cursor cursor) {
		return cursor.getLong(INDEX_ID); // takes a known-valid cursor
	}

	protected Audio loadImageFromCursor(Cursor cursor) {
		long id = cursor.getLong(INDEX_ID);
		String title = cursor.getString(INDEX_TITLE);
		String album = cursor.getString(INDEX_ALBUM);
		String artist = cursor.getString(INDEX_ARTIST);
		String displayname = cursor.getString(INDEX_DISPLAY_NAME);
		String mimetype = cursor.getString(INDEX_MIME_TYPE);
		String path = cursor.getString(INDEX_DATA);
		long duration = cursor.getLong(INDEX_DURATION);
		long size = cursor.getLong(INDEX_SIZE);
		long addtime = cursor.getLong(INDEX_DATE_ADDED);
		int albumid = cursor.getInt(INDEX_ALBUM_ID);
		// The id is narrowed to int. The current cursor position is passed along, so the object
		// records the row it came from.
		return new Audio(mContentResolver, this,
				contentUri(id),
				(int) id,
				cursor.getPosition(), title, album, artist, displayname, mimetype, path, size, duration, addtime, albumid);
	}

	/**
	 * Clearing the cache is optional; the existing cursor is requeried, or a new one is built when
	 * there is none.
	 */
	public void invaildateImageList(boolean clearCache) {
		if (clearCache) {
			invalidateCache();
		}
		if (mCursor != null) {
			mCursor.requery();
		} else {
			mCursor = createCursor();
		}
	}

	public void invalidateImageCacheAt(int index) {
		if (mCache != null) {
			// Evicts a single cached position, leaving the rest of the cache intact.
			mCache.removeBy(index);
		}
	}

	public void setThirdDataList(List<IImage> list) {

	}

	public List<IImage> getThirdDataList() {
		return null;
	}

}

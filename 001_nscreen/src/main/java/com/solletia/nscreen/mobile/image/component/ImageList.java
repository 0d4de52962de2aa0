package com.solletia.nscreen.mobile.image.component;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import com.solletia.nscreen.mobile.dapingmu.bean.Image;

import java.util.HashMap;

/**
 * The photos of the media store that match a where clause (and bucket, when one is given), in
 * the given sort order.
 */
public class ImageList extends BaseImageList {
	private static final String[] IMAGE_PROJECTION = new String[] {
		ImageColumns._ID,	// 0
		ImageColumns.DATA,	// 1
		ImageColumns.MIME_TYPE,	// 2
		ImageColumns.DATE_TAKEN,	// 3
		ImageColumns.TITLE,	// 4
		ImageColumns.DISPLAY_NAME,	// 5
		ImageColumns.SIZE,	// 6
		ImageColumns.DATE_ADDED,	// 7
		ImageColumns.ORIENTATION,	// 8
	};

	private final String mWhere;
	private final String mSortBy;

	public ImageList(ContentResolver cr, Uri imagesUri, String bucketId,
			String where, String sortBy) {
		super(cr, imagesUri, sortBy != null && sortBy.toUpperCase().endsWith("DESC") ? 2 : 1, bucketId);
		mWhere = where;
		mSortBy = sortBy;
	}

	@Override
	protected String sortOrder() {
		return mSortBy;
	}

	private String whereClause() {
		if (mBucketId == null) {
			return mWhere;
		}
		return mWhere == null ? "bucket_id = ?" : "(" + mWhere + ") AND bucket_id = ?";
	}

	private String[] whereClauseArgs() {
		return mBucketId == null ? null : new String[] { mBucketId };
	}

	@Override
	protected Cursor createCursor() {
		return mContentResolver.query(mBaseUri, IMAGE_PROJECTION, whereClause(),
				whereClauseArgs(), sortOrder());
	}

	@Override
	protected long getImageId(Cursor cursor) {
		return cursor.getLong(0);
	}

	@Override
	protected Image loadImageFromCursor(Cursor cursor) {
		long id = cursor.getLong(0);
		return new Image(this, mContentResolver, (int) id, thirdCount() + cursor.getPosition(),
				contentUri(id), cursor.getString(1), cursor.getString(2),
				cursor.getLong(3), cursor.getString(4), cursor.getString(5),
				cursor.getLong(6), cursor.getLong(7), cursor.getInt(8));
	}

	@Override
	public int getImageIndex(IImage image) {
		return ((Image) image).getPos();
	}

	/** Bucket id to bucket name, for the buckets that hold photos of this list. */
	public HashMap<String, Object> getBucketIds() {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		Cursor c = mContentResolver.query(mBaseUri, new String[] {
				ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME },
				whereClause(), whereClauseArgs(), null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					hash.put(c.getString(0), c.getString(1));
				}
			} finally {
				c.close();
			}
		}
		return hash;
	}
}

/*
 * Lists video rows for the image-style browser. createCursor reads every row of VideoProvider with
 * the fixed projection, and loadImageFromCursor turns each row into a VideoObject, with getImageId
 * supplying the row id. whereClause and whereClauseArgs supply an optional bucket filter, which
 * getBucketIds passes to a MediaStore query on the list's base URI.
 */
package com.solletia.nscreen.mobile.image.component;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.solletia.nscreen.mobile.audio.providers.VideoProvider;

import java.util.HashMap;

public class VideoList extends BaseImageList {
	private static final String TAG = "VideoList";
    /**
     * Column positions into VIDEO_PROJECTION; each must match the order of that array, or the
     * wrong column is read.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_TITLE = 1;
    private static final int INDEX_THUMB_PATH = 4;
    private static final int INDEX_MIME_TYPE = 5;
    private static final int INDEX_DATA_PATH = 6;
    private static final int INDEX_DURATION = 8;
	private static final String[] VIDEO_PROJECTION = new String[] {
        "m_id",	// 0
        "m_title",	// 1
        "m_album",	// 2
        "m_artist",	// 3
        "m_thumb_path",	// 4
        "m_mimeType",	// 5
        "m_path",	// 6
        "m_size",	// 7
        "m_duration",	// 8
        "m_addTime",	// 9
    };
	
	public VideoList(ContentResolver cr, Uri imagesUri,
            int sort, String bucketId) {
        super(cr, imagesUri, sort, bucketId);
    }
	
	@Override
	public HashMap<String, Object> getBucketIds() {

        Uri uri = mBaseUri.buildUpon()
        			.appendQueryParameter("distinct", "true").build();
        Cursor c = MediaStore.Images.Media.
        		query(mContentResolver, uri,
                new String[] {
                    "bucket_display_name", "bucket_id"},
                whereClause(), whereClauseArgs(), sortOrder());
        try {
            HashMap<String, Object> hash = new HashMap<String, Object>();
            while (c.moveToNext()) {
                // Keys are bucket ids and values are display names; a repeated id keeps the last
                // name seen.
                hash.put(c.getString(1), c.getString(0));
            }
            return hash;
        } finally {
            c.close();
        }
    }

    protected String whereClause() {
        // With no bucket id the selection is null and every row matches; otherwise rows are
        // limited to that one bucket id.
        return (mBucketId != null)
                ? "bucket_id = ?"
                : null;
    }

    protected String[] whereClauseArgs() {
        return (mBucketId != null)
                ? new String[] { mBucketId }
                : null;
    }
	
	@Override
	protected BaseImage loadImageFromCursor(Cursor cursor) {
		VideoObject image = null;
		try {
			long id = cursor.getLong(INDEX_ID);
			int count = cursor.getColumnCount();
			String[] colums = cursor.getColumnNames();
			Log.v(TAG,"====id::="+id+";columnCount::="+count+";columnNames::="+colums.toString());
			int index = cursor.getColumnIndex("m_title");
			Log.v(TAG,"========columnIndex::="+index);
			String columnName = cursor.getColumnName(index);
			Log.v(TAG,"========columnName::="+columnName);
			String videoTitle = cursor.getString(cursor.getColumnIndex("m_title"));
			String thumbPath = cursor.getString(INDEX_THUMB_PATH);
			String mimeType = cursor.getString(INDEX_MIME_TYPE);
			String dataPath = cursor.getString(INDEX_DATA_PATH);
			// A null or empty title falls back to the file path, so the item shows its path
			// instead of a blank label.
			if(null==videoTitle || videoTitle.length()==0){
				videoTitle = dataPath;
			}
			long duration = cursor.getLong(cursor.getColumnIndex("m_duration"));
			// Positions are shifted past the entries of getThirdDataList; with 3 such entries,
			// cursor row 0 gets position 3.
			int num = 0;
			if(null!=getThirdDataList()){
				num = getThirdDataList().size();
			}
			image = new VideoObject(this, mContentResolver,
			        id, cursor.getPosition()+num, contentUri(id),
			        dataPath, mimeType, 0L, videoTitle, duration,thumbPath);
				
		} catch (Exception ex) {
			// Any read failure is logged and yields null instead of an exception for the caller.
			Log.e(TAG, ex.getMessage(), ex);
			image = null;
		}
		return image;
	}

	@Override
	protected long getImageId(Cursor cursor) {
		return cursor.getLong(INDEX_ID);
	}
	@Override
	protected Cursor createCursor() {
		// No selection or sort order is passed, so the cursor holds every provider row in the
		// provider's own order; whereClause is not used here.
		Cursor c = mContentResolver.query(
				VideoProvider.CONTENT_URI, VIDEO_PROJECTION,
				null, null, null);
        return c;

	}
	
	
}

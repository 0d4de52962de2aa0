package com.solletia.nscreen.mobile.audio.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The local videos found by VideoFinder, one row per file path (m_path), with the thumbnail
 * path and duration in seconds that the thumbnail pass adds later.
 */
public class VideoProvider extends ContentProvider {

	public static final String AUTHORITY = "com.solletia.nscreen.mobile.audio.providers.videoprovider";

	public static final String VIDEO_TABLE = "video";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + VIDEO_TABLE);

	private static final String VIDEO_TABLE_CREATE =
		"CREATE TABLE video (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"m_id INTEGER, " +
		"m_title TEXT, " +
		"m_album TEXT, " +
		"m_artist TEXT, " +
		"m_thumb_path TEXT, " +
		"m_mimeType TEXT, " +
		"m_path TEXT UNIQUE, " +
		"m_size INTEGER, " +
		"m_duration INTEGER, " +
		"m_addTime INTEGER" +
		");";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), "video.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(VIDEO_TABLE_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + VIDEO_TABLE);
				onCreate(db);
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mDb.query(VIDEO_TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mDb.insert(VIDEO_TABLE, null, values);
		if (rowId > 0) {
			return ContentUris.withAppendedId(CONTENT_URI, rowId);
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return mDb.update(VIDEO_TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(VIDEO_TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.solletia.video";
	}
}

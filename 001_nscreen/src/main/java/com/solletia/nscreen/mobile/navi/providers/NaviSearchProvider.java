/*
 * Keeps a search history in the "searchs" table and serves it through a content provider. The
 * static helpers send queries and writes on SEARCHES_URI through a ContentResolver, which routes
 * them to this provider's query, insert, update and delete. Those methods match the URI with
 * sUriMatcher and run it on the database opened in onCreate from the shared QVODDBHelper instance.
 * Each successful write calls notifyChange, so cursors returned by query can learn that the data
 * changed.
 */
package com.solletia.nscreen.mobile.navi.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class NaviSearchProvider extends ContentProvider {
	private static final String SEARCH_TABLE = "searchs";

	private static final String _ID = "_id";

	private static final String SEARCH = "search";

	private static final String URL = "url";

	private static final String DATE = "date";

	/**
	 * Schema of the search table; QVODDBHelper.onCreate executes it when the database is first
	 * created.
	 */
	public static final String SEARCH_TABLE_CREATE = "CREATE TABLE "
			+ SEARCH_TABLE + " (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SEARCH + " TEXT, "
			+ URL + " TEXT, " + DATE + " LONG );";

	private static final String AUTHORITY = "com.solletia.nscreen.mobile.navi.providers.qvodsearchcontentprovider";

	private static final Uri SEARCHES_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + SEARCH_TABLE);

	/**
	 * Column order of the cursors returned by the read helpers below: _id, search, date, url.
	 */
	private static String[] mSearchProjection = new String[] { _ID, SEARCH,
			DATE, URL };

	/**
	 * Returns every history row, newest first, because rows are sorted by date descending.
	 */
	public static Cursor getAllSearchs(ContentResolver resolver) {

		String order = DATE + " DESC";

		Cursor c = resolver.query(SEARCHES_URI, mSearchProjection, null, null,
				order);

		return c;

	}

	/**
	 * Prefix match on the search text: where "ab" becomes the LIKE argument "ab%", so "abc" and
	 * "ab" match but "xab" does not.
	 */
	public static Cursor getSearch(ContentResolver resolver, String where) {

		String order = DATE + " DESC";

		String selection = SEARCH + " like ?";

		Cursor c = resolver.query(SEARCHES_URI, mSearchProjection, selection,
				new String[] { where + "%" }, order);

		return c;

	}

	/**
	 * Upserts one history entry: an id of -1 means look the row up by its exact title, and any
	 * other id is checked directly. An existing row gets a new date, plus the title if it is not
	 * null; otherwise a new row is inserted. The url column is never written here.
	 */
	public static void insertSearch(ContentResolver resolver, long id,
			String title, long date) {

		boolean exist = false;
		if (id != -1) {

			String[] projection = new String[] { _ID };
			String selection = _ID + " = " + id;
			Cursor cursor = resolver.query(SEARCHES_URI, projection, selection,
					null, null);

			if (cursor != null && cursor.moveToFirst()) {
				exist = true;
			}
			if (cursor != null) {
				cursor.close();
			}

		} else {

			String[] projection = new String[] { _ID };
			String selection = SEARCH + " = ?";
			Cursor cursor = resolver.query(SEARCHES_URI, projection, selection,
					new String[] { String.valueOf(title) }, null);

			if (cursor != null && cursor.moveToFirst()) {
				exist = true;
			}
			// With title "news" already stored as row 5, id becomes 5, so the update below targets
			// that row.
			if (exist) {
				id = cursor.getLong(cursor.getColumnIndex(_ID));
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		// A null title leaves the search column out, so an update keeps the stored text.
		ContentValues bookmarks = new ContentValues();
		if (title != null) {
			bookmarks.put(SEARCH, title);
		}
		bookmarks.put(DATE, Long.valueOf(date));

		if (exist) {
			resolver.update(SEARCHES_URI, bookmarks, _ID + " = " + id, null);
		} else {
			resolver.insert(SEARCHES_URI, bookmarks);
		}

	}

	/**
	 * Queries first and deletes only when a row with this id exists, so the delete call and its
	 * change notification happen only for real rows.
	 */
	public static void deleteSearchRecord(ContentResolver resolver, long id) {

		String selection = _ID + " = " + id;
		Cursor cursor = resolver.query(SEARCHES_URI, mSearchProjection,
				selection, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				resolver.delete(SEARCHES_URI, selection, null);
			}
			cursor.close();
		}
	}

	/**
	 * A null where clause makes the delete remove every row of the table.
	 */
	public static void clearAllSearch(ContentResolver resolver) {
		String where = null;
		resolver.delete(SEARCHES_URI, where, null);
	}

	private static final int SEARCHS = 1;

	private static final int SEARCHS_BY_ID = 2;

	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(NaviSearchProvider.AUTHORITY, SEARCH_TABLE,
				NaviSearchProvider.SEARCHS);
		sUriMatcher.addURI(NaviSearchProvider.AUTHORITY, SEARCH_TABLE
				+ "/#", NaviSearchProvider.SEARCHS_BY_ID);
	}

	private SQLiteDatabase mDb;
	private Context mContext;

	@Override
	public boolean onCreate() {
		mContext = getContext();
		// Uses the process-wide helper, so this provider and other users of QVODDBHelper share one
		// database.
		mDb = QVODDBHelper.getInstance(mContext).getWritableDatabase();
		return true;
	}

	/**
	 * Only the table URI is accepted; the selection decides which rows go, and observers are
	 * notified only when at least one row was removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] whereArgs) {
		int count;
		switch (sUriMatcher.match(uri)) {
		case SEARCHS:
			count = mDb.delete(SEARCH_TABLE, selection, whereArgs);
			if (count > 0) {
				mContext.getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		case SEARCHS:
			type = "vnd.android.cursor.dir/vnd.qvod.weave";
			break;
		case SEARCHS_BY_ID:
			type = "vnd.android.cursor.item/vnd.qvod.weave";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, so a positive rowId becomes the new row's URI.
	 * For example, row 12 yields .../searchs/12, and observers of that URI are notified.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (sUriMatcher.match(uri)) {
		case SEARCHS:

			long rowId = mDb.insert(SEARCH_TABLE, null, values);
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(
						uri, rowId);
				mContext.getContentResolver().notifyChange(rowUri, null);
				return rowUri;
			}
			throw new SQLException("Failed to insert row into " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case SEARCHS:
			qb.setTables(SEARCH_TABLE);
			break;
		case SEARCHS_BY_ID:
			qb.setTables(SEARCH_TABLE);
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registers the cursor for this URI, so notifyChange calls from the write methods reach
		// its observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Applies values to the rows chosen by the selection and notifies only when at least one row
	 * changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		switch (sUriMatcher.match(uri)) {
		case SEARCHS:
			count = mDb.update(SEARCH_TABLE, values, selection, selectionArgs);
			if (count > 0) {
				mContext.getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

}

/*
 * Serves one SQLite table of fast-link bookmarks through the ContentProvider interface under
 * AUTHORITY. onCreate fetches a writable database once and keeps it in mDb, which every other
 * method uses, so onCreate must have run first. sUriMatcher sorts URIs into the table URI and the
 * single-row URI. query and getType accept both, while insert, update and delete accept only the
 * table URI and throw IllegalArgumentException for anything else. Successful writes call
 * notifyChange so cursors registered by query can see the change.
 */
package com.solletia.nscreen.mobile.navi.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class FastLinkProvider extends ContentProvider 
{
	//魔表
	public static final String AUTHORITY = "com.solletia.nscreen.mobile.media.qvodfastlinkcontentprovider";
	
	//快速连接表
	public static final String FASTLINK_TABLE = "fastlink";
	
	public static final String CONTENT_ITEM_TYPE="vnd.android.cursor.item/" + "vnd.qvod.fastlink";
 	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnqvodco.fastlink";
 	
	// 表的字段
	public static final String FLID = "_id";
	public static final String PARENT_FLID = "parent_id"; // parent folder id
	public static final String TITLE = "title";
	public static final String URL = "url";
	public static final String FOLDER = "folder"; // is forder
	public static final String DELETED = "deleted";
	public static final String MODIFIED = "modified";
	public static final String ORDER_INDEX = "order_index";
	/**
	 * FastLinkProviderWrapper treats 1 here as a row that a delete only flags as deleted instead
	 * of removing.
	 */
	public static final String ISINITIALIZE = "is_initiallize";
	public static final String TOUCH_ICON="touch_icon";
	public static final String TOUCH_ICON_PATH="touch_icon_path";
	
	//表的sql语句
	public static final String BOOKMARKS_TABLE_CREATE =
		"CREATE TABLE fastlink (" + 
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
		"parent_id INTEGER," + 
		"title TEXT, " + 
		"url TEXT, " + 
		"folder INTEGER, " + 
		"order_index INTEGER, " + 
		"deleted INTEGER, " + 
		"modified INTEGER, " + 
		"is_initiallize INTEGER," + 
		"touch_icon BLOB DEFAULT NULL," +
		"touch_icon_path TEXT" +
		");";
	
	
	// Integer constants for URI matching.
	private static final int FASTLINKS = 1;
	/**
	 * FASTLINKS is the whole-table path and FASTLINKS_BY_ID a path ending in a numeric row id.
	 */
	private static final int FASTLINKS_BY_ID = 2;
	
	//魔表Uri路径
	private static final UriMatcher sUriMatcher;

	private SQLiteDatabase mDb;
	
	private Context mContext;
	
	
	
	static {
		
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "fastlink", FASTLINKS);
		sUriMatcher.addURI(AUTHORITY, "fastlink/#", FASTLINKS_BY_ID);
		
	}

	@Override
	public boolean onCreate()
	{
		mContext = getContext();
		// The writable database is fetched once here and reused by every later call instead of
		// being reopened per request.
		QVODDBHelper dbHelper = (QVODDBHelper) QVODDBHelper.getInstance(mContext);
		mDb = dbHelper.getWritableDatabase();
		
		return true;
	}

	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		int count;
		
		// A row URI is rejected here, so callers delete single rows by passing an id condition in
		// selection against the table URI.
		switch (sUriMatcher.match(uri)) {
		
		case FASTLINKS:
			count = mDb.delete(FASTLINK_TABLE, selection, selectionArgs);
			// Observers are notified only when at least one row was removed, using the same URI
			// that was passed in.
			if(count > 0)
			{
				mContext.getContentResolver().notifyChange(uri,  null);	
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	@Override
	public String getType(Uri uri) 
	{
		String type;
		
		// Use the Uri Matcher to determine what kind of URI this is.
		switch (sUriMatcher.match(uri)) {
		case FASTLINKS:
			type = "vnd.android.cursor.dir/vnd.qvod.weave";
			break;

		case FASTLINKS_BY_ID:
			type = "vnd.android.cursor.item/vnd.qvod.weave";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		long rowId;
		Uri url;
		
		switch (sUriMatcher.match(uri)) {
		case FASTLINKS:
			rowId = mDb.insert(FASTLINK_TABLE, null, values);
			// SQLiteDatabase.insert returns -1 on failure and AUTOINCREMENT ids start at 1, so a
			// positive id means the row was written; both the notification and the return value
			// use the row URI, e.g. .../fastlink/7.
			if (rowId > 0) {
				url = ContentUris.withAppendedId(
						uri, rowId);
				mContext.getContentResolver().notifyChange(url,
						null);
				return url;
			}

			// If we did not add a row then throw an exception.
			throw new SQLException("Failed to insert row into " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Queries the fastlink table; for a row URI the result is limited
	 * to the row whose id is given in the URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// If this is a row URI, limit the result set to the passed in row.
		switch (sUriMatcher.match(uri)) 
		{
			case FASTLINKS:
				qb.setTables(FASTLINK_TABLE);
				break;
	
			case FASTLINKS_BY_ID:
				qb.setTables(FASTLINK_TABLE);
				qb.appendWhere(FLID + " = " + uri.getPathSegments().get(1));
				break;
	
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registers the cursor for change notifications on the requested URI, so the notifyChange
		// calls in insert, update and delete can reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
		
	}
	
	

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		int count;

		switch (sUriMatcher.match(uri)) {
		case FASTLINKS:
			// As with delete, only the table URI is accepted; the selection decides which rows
			// change, and a null selection updates every row.
			count = mDb.update(FASTLINK_TABLE, values, selection, selectionArgs);
			if(count > 0)
			{
				mContext.getContentResolver().notifyChange(uri,  null);	
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}


 
}

/*
 * Provides static helpers that read and write the fast-link table through a ContentResolver on
 * FastLinkProvider's table URI, turning rows into BookItem objects. Lists come back in ORDER_INDEX
 * order with flagged-deleted rows skipped. A row's icon comes from either the stored TOUCH_ICON
 * blob or a drawable resource whose field name is stored in TOUCH_ICON_PATH. Adding a bookmark
 * updates a matching row (found by id, or by URL when the id is -1) or inserts a new one, moving
 * it to the end of the order. Deleting either flags a row or removes it, depending on
 * ISINITIALIZE.
 */
package com.solletia.nscreen.mobile.navi.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.adapter.component.BookItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

public class FastLinkProviderWrapper 
{

	private static final String TAG = "FastLinkProviderWrapper";
	/**
	 * Uses the same authority and "fastlink" path as FastLinkProvider, so it matches that
	 * provider's table URI; single rows are picked by selection instead of by a row URI.
	 */
	private static final Uri FASTLINK_URI = Uri.parse("content://com.solletia.nscreen.mobile.media.qvodfastlinkcontentprovider/fastlink");

	// Bookmarks and history projection.
	private static String[] sHistoryBookmarksProjection = 
		{
			FastLinkProvider.FLID,
			FastLinkProvider.PARENT_FLID,
			FastLinkProvider.TITLE,
			FastLinkProvider.URL,
			FastLinkProvider.ISINITIALIZE,
			FastLinkProvider.FOLDER,
			FastLinkProvider.DELETED,
			FastLinkProvider.MODIFIED,
			FastLinkProvider.ORDER_INDEX,
			FastLinkProvider.TOUCH_ICON,
			FastLinkProvider.TOUCH_ICON_PATH
		};
	
	public static LinkedList<BookItem> getFastLinkBookmarksWithLimit(
			Context ctx,
			ContentResolver cr) 
	{
		
		LinkedList<BookItem> result = new LinkedList<BookItem>();
		String whereClause = FastLinkProvider.DELETED + " = 0";
		String orderClause = FastLinkProvider.ORDER_INDEX + " ASC";
		int count = 0;

		String[] colums =
			{ 
				FastLinkProvider.FLID, 
				FastLinkProvider.TITLE, 
				FastLinkProvider.URL ,
				FastLinkProvider.TOUCH_ICON,
				FastLinkProvider.TOUCH_ICON_PATH,
				FastLinkProvider.ORDER_INDEX
			};
		// Only rows with DELETED = 0 are returned, lowest ORDER_INDEX first; a null cursor or an
		// empty result gives an empty list.
		Cursor cursor = cr.query(FASTLINK_URI, colums, whereClause, null,orderClause);
		if (cursor != null) 
		{
			if (cursor.moveToFirst())
			{
				final int columnId = cursor.getColumnIndex(FastLinkProvider.FLID);
				final int columnTitle = cursor.getColumnIndex(FastLinkProvider.TITLE);
				final int columnUrl = cursor.getColumnIndex(FastLinkProvider.URL);
				final int columnTouchIcon = cursor.getColumnIndex(FastLinkProvider.TOUCH_ICON);
				final int columnTouchIconPath = cursor.getColumnIndex(FastLinkProvider.TOUCH_ICON_PATH);
				final int columnOrder = cursor.getColumnIndex(FastLinkProvider.ORDER_INDEX);
				while (!cursor.isAfterLast())
				{
					byte[] touchs = cursor.getBlob(columnTouchIcon);
					String touch_path = cursor.getString(columnTouchIconPath);
					Drawable drawable = null;
					int resId = -1;
					if (touchs != null && touchs.length > 0) {
						drawable = Drawable.createFromStream(new ByteArrayInputStream(touchs), "fast_link");
					}

					// TOUCH_ICON_PATH holds a field name of R.drawable, such as one produced by
					// doTouchPath, and reflection reads that field's resource id. If the field
					// doesn't exist, the exception is printed and resId stays -1, so the blob
					// drawable is used instead.
					if (touch_path != null && !"".equals(touch_path)) {

						try {
							Field f = R.drawable.class.getDeclaredField(touch_path);

							resId = f.getInt(R.drawable.class);
						} catch (Exception ce) {
							ce.printStackTrace();
						}

					}
					BookItem item;
					// A resource icon wins over a stored blob when both are present; the drawable
					// passed in the other branch may be null.
					if (resId != -1) {
						item = new BookItem(cursor.getInt(columnId), cursor.getString(columnTitle), cursor.getString(columnUrl),resId);
						item.setOrder(cursor.getInt(columnOrder));
					} else {
						item = new BookItem(cursor.getInt(columnId), cursor.getString(columnTitle), cursor.getString(columnUrl), drawable);
						item.setOrder(cursor.getInt(columnOrder));
					}

					result.add(item);
					count++;
					// Advancing here is what lets isAfterLast eventually end the loop.
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return result;
	}

	public static void deleteFastLinkBookmark(ContentResolver cr, long id) 
	{
		
		// The same condition is reused for the lookup and for the update or delete, so both touch
		// only this row.
		String whereClause = FastLinkProvider.FLID + " = " + id;
		Cursor c = cr.query(FASTLINK_URI, sHistoryBookmarksProjection,whereClause, null, null);
		
		if (c != null)
		{
			if(c.moveToFirst())
			{
				int value = c.getInt(c.getColumnIndex(FastLinkProvider.ISINITIALIZE));
				Log.v(TAG, "========deleteFastLinkBookmark  ISINITIALIZE::=" + value);
				// A row with ISINITIALIZE = 1 is kept and only flagged DELETED = 1, which hides it
				// from getFastLinkBookmarksWithLimit; any other value removes the row. An id with
				// no row does nothing.
				if(value == 1)
				{
					ContentValues values = new ContentValues();
					values.put(FastLinkProvider.DELETED, 1);
					cr.update(FASTLINK_URI, values, whereClause, null);
					Log.v(TAG, "========deleteFastLinkBookmark  update");
				}
				else
				{
					cr.delete(FASTLINK_URI, whereClause, null);
					Log.v(TAG, "========deleteFastLinkBookmark  delet::==" +whereClause);
				}
			}
			
			c.close();
		}
	}

	public static void addFastLinkBookmark(Context ctx,ContentResolver cr, long id,String title, String url)
	{
		boolean bookmarkExist = false;
		long start = System.currentTimeMillis();
		Log.v(TAG, "addFastLinkBookmark:::start::=" + start);
		Cursor cur = null;
		// With a real id the row is looked up by id; with -1 it is looked up by URL, and a match
		// supplies the id used for the update below.
		if (id != -1) 
		{

			// UPDATE
			String[] colums =
				{ 
					FastLinkProvider.FLID, 
				};
			String whereClause = FastLinkProvider.FLID + " = " + id;
			cur = cr.query(FASTLINK_URI, colums, whereClause, null,null);
			bookmarkExist = cur != null && cur.moveToFirst();

		} 
		else 
		{

			String[] colums =
				{ 
					FastLinkProvider.FLID, 
				};
			
			String whereClause = FastLinkProvider.URL + " = ?";
			cur = cr.query(FASTLINK_URI, colums, whereClause, new String[] { url },null);
			bookmarkExist = cur != null && cur.moveToFirst();

			if (bookmarkExist)
			{
				id = cur.getLong(cur.getColumnIndex(FastLinkProvider.FLID));
			}
			Log.v(TAG, "addFastLinkBookmark:::get id::=" + (System.currentTimeMillis() - start));
		}
		if (cur != null)
		{
			cur.close();
		}
		
		ContentValues values = new ContentValues();
		if (title != null)
		{
			values.put(FastLinkProvider.TITLE, title);
		}
		
		if (url != null)
		{
			values.put(FastLinkProvider.URL, url);
		}
		
		// Bookmarks written here always get ISINITIALIZE = 0, so deleteFastLinkBookmark later
		// removes them outright; DELETED = 0 also revives a row that had been flagged deleted.
		values.put(FastLinkProvider.ISINITIALIZE,  0);// 未初始化
		values.put(FastLinkProvider.DELETED,0);
		values.put(FastLinkProvider.FOLDER,0);
		values.put(FastLinkProvider.PARENT_FLID,0);

		values.put(FastLinkProvider.MODIFIED,1);
		
		// doTouchPath calls methods on url, so callers must pass a non-null url here.
		String path = doTouchPath(ctx, url);
		Log.v(TAG, "touch Path = " + path + ",time::=" + (System.currentTimeMillis() - start));
		if (path != null) {
			values.put(FastLinkProvider.TOUCH_ICON_PATH,path);
		}
		Log.v( TAG, "addFastLinkBookmark:::query time before::="
				+ (System.currentTimeMillis() - start));
		// The highest ORDER_INDEX covers every row, deleted ones included, so ORDER_INDEX = highest + 1
		// puts the item after all others; with a highest index of 4 it gets index 5. This also applies
		// on update, which moves an existing bookmark to the end.
		cur = cr.query(FASTLINK_URI, new String[] { FastLinkProvider.ORDER_INDEX }, null, null,
				FastLinkProvider.ORDER_INDEX + " DESC");
		Log.v( TAG, "addFastLinkBookmark:::query time after::="
				+ (System.currentTimeMillis() - start));
		// An empty table gives index 0.
		values.put(FastLinkProvider.ORDER_INDEX, (cur != null && cur.moveToFirst())
				? cur.getInt(0) + 1 : 0);
		// When an id was given but no row has it, the values are inserted as a new row whose id
		// comes from AUTOINCREMENT, not from the id argument.
		if (bookmarkExist) 
		{
			cr.update(FASTLINK_URI, values, FastLinkProvider.FLID + " = " + id,
					null);
			Log.v(TAG, "addFastLinkBookmark:::update time ::="
					+ (System.currentTimeMillis() - start));
		} 
		else 
		{
			cr.insert(FASTLINK_URI, values);
			Log.v(TAG, "addFastLinkBookmark:::insert time ::="
					+ (System.currentTimeMillis() - start));
		}
		try 
		{
			// cur may be null when the query returned null; that case and any close error are
			// caught and ignored.
			cur.close();
		} 
		catch (Exception e) 
		{
		}
	}
 
	private static String doTouchPath(Context ctx, String url)
	{
		String[] fastlinkIco = ctx.getResources().getStringArray(R.array.fastlink_obligate_ico);
		String touch_path = null;
		if (url.lastIndexOf("/") > url.indexOf("/") + 1) {
			int hostStart = url.indexOf("://") < 0 ? 0 : url.indexOf("://") + 3;
			int hostEnd = url.indexOf("/", hostStart);
			url = url.substring(hostStart, hostEnd < 0 ? url.length() : hostEnd);
			url = "http://" + url;
		}

		// Each entry of the fastlink_obligate_ico array is tested as a substring in array order;
		// the first match yields the R.drawable field name "fastlink_" + entry, and no match
		// yields null.
		for (String ico : fastlinkIco) {
			if (url.contains(ico)) {
				touch_path = "fastlink_" + ico;
				break;
			}
		}
		return touch_path;
	}
	
	private static byte[] doFavicon(String url)
	 {
		 byte[] touch = null;
		if(url.lastIndexOf("/") > url.indexOf("/")+1)
		 {
			 url = url.substring(7);
			 url = url.substring(0,url.indexOf("/"));
			 url = "http://"+url+"/favicon.ico";
		 }
		 else
		 {
			 url= url+"/favicon.ico";
		 }
		 
		Log.v(TAG, "=========url:::="+url);
		 
		byte[] buf = new byte[4*1024];//4kb
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        
		 URL fileUrl;
		try 
		{
			fileUrl = new URL(url);
			 HttpURLConnection urlConnection = (HttpURLConnection) fileUrl.openConnection();
			//request web site
		        urlConnection.setRequestMethod("GET");
		        urlConnection.connect();
		        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
		        
		        int len = -1;  
                // The whole response body is copied in 4 KB reads until read returns -1; on a
                // malformed URL or any I/O error the stack trace is printed and null is returned.
                while((len = in.read(buf)) >= 0){  
                    os.write(buf, 0, len);  
                }  
	             touch = os.toByteArray();
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
			return touch;
		}
	
	
	/**
	 * Get a cursor over a sorted set of the fast link bookmarks.
	 * 
	 * @param sortMode
	 *            The order of results. 0 means to sort by order index, then
	 *            title; any other value sorts by title.
	 * @return A cursor over the fast link bookmarks.
	 */
	public static Cursor getFastLinkBookmarks(ContentResolver cr, int sortMode) 
	{
		String orderClause;
		switch (sortMode) 
		{
		case 0: // order index, then title
			orderClause = FastLinkProvider.ORDER_INDEX + " ASC, " + FastLinkProvider.TITLE + " COLLATE NOCASE";
			break;
		case 1: // title
			orderClause = FastLinkProvider.TITLE + " COLLATE NOCASE";
			break;
		default: // title
			orderClause = FastLinkProvider.TITLE + " COLLATE NOCASE";
			break;
		}

		// There is no selection, so rows flagged DELETED are included; the caller owns the
		// returned cursor, which may be null, and must close it.
		Cursor c = cr.query(FASTLINK_URI,sHistoryBookmarksProjection, null, null,orderClause);

		return c;
		
	}
	
	
	public static void updateFastLinkOrder(ContentResolver cr, BookItem bookItem)
	{
		
		// Writes the order held in bookItem back to the row with its id; nothing else in the row
		// changes, and an id with no row updates nothing.
		String whereClause = FastLinkProvider.FLID + " = " + bookItem.getId();
		ContentValues values = new ContentValues();
		values.put(FastLinkProvider.ORDER_INDEX, bookItem.getOrder());
		cr.update(FASTLINK_URI, values, whereClause, null);
		
	}
	
	/**
	 * Builds one BookItem for the row with this id, using the same icon rules as
	 * getFastLinkBookmarksWithLimit; returns null if no row matches and does not skip rows flagged
	 * DELETED.
	 */
	public static BookItem getFastLinkWidthId(ContentResolver cr,long id) 
	{
		BookItem result = null;
		String whereClause = FastLinkProvider.FLID + " = " + id;
		String orderClause = FastLinkProvider.ORDER_INDEX + " ASC";
		String[] colums = 
			{ 
				FastLinkProvider.FLID, 
				FastLinkProvider.TITLE, 
				FastLinkProvider.URL,
				FastLinkProvider.TOUCH_ICON,
				FastLinkProvider.TOUCH_ICON_PATH,
				FastLinkProvider.ORDER_INDEX
			};
		Cursor cursor = cr.query(FASTLINK_URI, colums, whereClause, null,orderClause);
		if (cursor != null) 
		{
			if (cursor.moveToFirst())
			{
				final int columnId = cursor.getColumnIndex(FastLinkProvider.FLID);
				final int columnTitle = cursor.getColumnIndex(FastLinkProvider.TITLE);
				final int columnUrl = cursor.getColumnIndex(FastLinkProvider.URL);
				final int columnTouchIcon = cursor.getColumnIndex(FastLinkProvider.TOUCH_ICON);
				final int columnTouchIconPath = cursor.getColumnIndex(FastLinkProvider.TOUCH_ICON_PATH);
				final int columnOrder = cursor.getColumnIndex(FastLinkProvider.ORDER_INDEX);
				byte[] touchs = cursor.getBlob(columnTouchIcon);
				String touch_path = cursor.getString(columnTouchIconPath);
				Drawable drawable = null;
				int resId = -1;
				if (touchs != null && touchs.length > 0) {
					drawable = Drawable.createFromStream(new ByteArrayInputStream(touchs), "fast_link");
				}
				
				if (touch_path != null && !"".equals(touch_path)) {

					try {
						Field f = R.drawable.class.getDeclaredField(touch_path);

						resId = f.getInt(R.drawable.class);
					} catch (Exception ce) {
						ce.printStackTrace();
					}

				}
				BookItem item;
				if (resId != -1) {
					item = new BookItem(cursor.getInt(columnId), cursor.getString(columnTitle), cursor.getString(columnUrl),resId);
					item.setOrder(cursor.getInt(columnOrder));
				} else {
					item = new BookItem(cursor.getInt(columnId), cursor.getString(columnTitle), cursor.getString(columnUrl), drawable);
					item.setOrder(cursor.getInt(columnOrder));
				}

				result = item;
			}
			cursor.close();
		}

		return result;
	}
	
}

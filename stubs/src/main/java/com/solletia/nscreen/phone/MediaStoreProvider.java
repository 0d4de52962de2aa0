package com.solletia.nscreen.phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stands for the phone's MediaStore (the system provider of authority "media"), which is not part
 * of this project. It keeps the pictures and songs in SQLite tables, filled by insert() with at
 * least the file path (_data); the rest is worked out from the file as the media scanner does:
 * name, title, size, mime type, dates, the folder's bucket_id (hash of the lower-case folder path)
 * and bucket_display_name, the album of a song with its cover (AlbumArt.jpg, albumart.jpg,
 * folder.jpg or cover.jpg beside the song). Queries take the callers' own where clauses. It
 * answers:
 * <ul>
 * <li>external/images/media[/id]: query, insert, update, delete, the file (openFileDescriptor)
 * and thumbnails (ContentResolver.loadThumbnail, MediaStore.Images.Thumbnails), scaled to fit the
 * asked size;</li>
 * <li>external/audio/media[/id], external/audio/media/id/albumart, external/audio/albums[/id],
 * external/audio/albumart/id (the cover file);</li>
 * <li>none/media_scanner: no scan is running.</li>
 * </ul>
 * Register it in a test or launcher with
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)}.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final int IMAGES = 1, IMAGE = 2, AUDIO = 3, SONG = 4, SONG_ART = 5, ALBUMS = 6,
			ALBUM = 7, ALBUM_ART = 8, SCANNER = 9;
	private static final String[] COVERS = { "AlbumArt.jpg", "albumart.jpg", "folder.jpg", "cover.jpg" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media/#", SONG);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media/#/albumart", SONG_ART);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albums", ALBUMS);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albums/#", ALBUM);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/albumart/#", ALBUM_ART);
		MATCHER.addURI(MediaStore.AUTHORITY, "none/media_scanner", SCANNER);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				String file = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
						+ " title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
						+ " date_modified INTEGER, ";
				d.execSQL("CREATE TABLE images (" + file + "datetaken INTEGER,"
						+ " orientation INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT)");
				d.execSQL("CREATE TABLE audio (" + file + "title_key TEXT, duration INTEGER,"
						+ " artist TEXT, album TEXT, album_id INTEGER, is_music INTEGER DEFAULT 1)");
				d.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " album TEXT UNIQUE, album_art TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		int match = MATCHER.match(uri);
		String id = match == SONG_ART ? uri.getPathSegments().get(3) : uri.getLastPathSegment();
		Cursor c;
		switch (match) {
		case IMAGES:
		case AUDIO:
			c = db.query(table(match), projection, selection, args, null, null, sort);
			break;
		case IMAGE:
		case SONG:
			c = db.query(table(match), projection, where(selection), withId(id, args), null, null, sort);
			break;
		case ALBUMS:
		case ALBUM:
			c = db.query("(SELECT album_id AS _id, album_id, album, album_art FROM albums)", projection,
					match == ALBUM ? where(selection) : selection, match == ALBUM ? withId(id, args) : args,
					null, null, sort);
			break;
		case ALBUM_ART:
		case SONG_ART:
			String cover = cover(match, id);
			MatrixCursor m = new MatrixCursor(projection == null ? new String[] { "_data" } : projection);
			if (cover != null) {
				Object[] row = new Object[m.getColumnCount()];
				java.util.Arrays.fill(row, cover);
				m.addRow(row);
			}
			c = m;
			break;
		case SCANNER:
			c = new MatrixCursor(projection == null ? new String[] { MediaStore.MEDIA_SCANNER_VOLUME } : projection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues given) {
		int match = MATCHER.match(uri);
		if (match != IMAGES && match != AUDIO) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues v = new ContentValues(given);
		File f = new File(v.getAsString("_data"));
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		putIfAbsent(v, "_display_name", name);
		putIfAbsent(v, "title", dot > 0 ? name.substring(0, dot) : name);
		putIfAbsent(v, "_size", f.length());
		putIfAbsent(v, "mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(dot + 1).toLowerCase()));
		putIfAbsent(v, "date_added", System.currentTimeMillis() / 1000);
		putIfAbsent(v, "date_modified", f.lastModified() / 1000);
		if (match == IMAGES) {
			putIfAbsent(v, "datetaken", f.lastModified());
			v.put("bucket_id", f.getParent().toLowerCase().hashCode());
			v.put("bucket_display_name", f.getParentFile().getName());
		} else {
			putIfAbsent(v, "artist", MediaStore.UNKNOWN_STRING);
			putIfAbsent(v, "album", MediaStore.UNKNOWN_STRING);
			v.put("title_key", v.getAsString("title").toLowerCase());
			v.put("album_id", album(v.getAsString("album"), f.getParentFile()));
		}
		long id = db.insert(table(match), null, v);
		Uri item = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(item, null);
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int match = MATCHER.match(uri);
		boolean item = match == IMAGE || match == SONG;
		int n = db.update(table(match), values, item ? where(selection) : selection,
				item ? withId(uri.getLastPathSegment(), args) : args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int match = MATCHER.match(uri);
		boolean item = match == IMAGE || match == SONG;
		int n = db.delete(table(match), item ? where(selection) : selection,
				item ? withId(uri.getLastPathSegment(), args) : args);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == IMAGE || match == SONG) {
			return column(table(match), "mime_type", uri.getLastPathSegment());
		}
		return match == ALBUM_ART || match == SONG_ART ? "image/jpeg" : null;
	}

	/** The picture or song file, or the cover of an album. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int match = MATCHER.match(uri);
		String path = match == IMAGE || match == SONG
				? column(table(match), "_data", uri.getLastPathSegment())
				: match == ALBUM_ART || match == SONG_ART
				? cover(match, uri.getPathSegments().get(3)) : null;
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** A picture's thumbnail: the picture scaled down to fit ContentResolver.EXTRA_SIZE. */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
			throws FileNotFoundException {
		Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
		if (MATCHER.match(uri) != IMAGE || size == null) {
			return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
		}
		String path = column("images", "_data", uri.getLastPathSegment());
		File thumb = new File(getContext().getCacheDir(), "thumb_" + uri.getLastPathSegment() + "_"
				+ size.x + "x" + size.y + ".jpg");
		try {
			BufferedImage src = path == null ? null : ImageIO.read(new File(path));
			if (src == null) {
				throw new FileNotFoundException("no picture at " + uri);
			}
			double scale = Math.min(1, Math.min((double) size.x / src.getWidth(),
					(double) size.y / src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * scale));
			int h = Math.max(1, (int) (src.getHeight() * scale));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ImageIO.write(dst, "jpeg", thumb);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb,
				ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	private static String table(int match) {
		switch (match) {
		case IMAGES:
		case IMAGE:
			return "images";
		case AUDIO:
		case SONG:
			return "audio";
		default:
			throw new IllegalArgumentException("not a table: " + match);
		}
	}

	/** One item's clause: its id (the first argument) and the caller's selection. */
	private static String where(String selection) {
		return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] withId(String id, String[] args) {
		String[] all = new String[1 + (args == null ? 0 : args.length)];
		all[0] = id;
		if (args != null) {
			System.arraycopy(args, 0, all, 1, args.length);
		}
		return all;
	}

	private static void putIfAbsent(ContentValues v, String key, Object value) {
		if (!v.containsKey(key) && value != null) {
			v.put(key, value.toString());
		}
	}

	private String column(String table, String column, String id) {
		Cursor c = db.query(table, new String[] { column }, "_id=?", new String[] { id }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The album's id, made on its first song; its cover is the first cover file found by a song. */
	private long album(String album, File folder) {
		String cover = null;
		for (String name : COVERS) {
			if (cover == null && new File(folder, name).isFile()) {
				cover = new File(folder, name).getPath();
			}
		}
		db.execSQL("INSERT OR IGNORE INTO albums (album) VALUES (?)", new Object[] { album });
		if (cover != null) {
			db.execSQL("UPDATE albums SET album_art = ? WHERE album = ? AND album_art IS NULL",
					new Object[] { cover, album });
		}
		Cursor c = db.rawQuery("SELECT album_id FROM albums WHERE album = ?", new String[] { album });
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/** The cover file of an album (ALBUM_ART: by album id) or of a song's album (SONG_ART). */
	private String cover(int match, String id) {
		Cursor c = db.rawQuery(match == ALBUM_ART
				? "SELECT album_art FROM albums WHERE album_id = ?"
				: "SELECT album_art FROM albums JOIN audio USING (album_id) WHERE audio._id = ?",
				new String[] { id });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}

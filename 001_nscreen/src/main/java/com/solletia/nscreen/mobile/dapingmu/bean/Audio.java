package com.solletia.nscreen.mobile.dapingmu.bean;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.Util;
import com.solletia.nscreen.mobile.utils.FileUtils;

/**
 * One media-store song. It is an Image so that AudioList can treat it as one of its items.
 */
public class Audio extends Image {
	private static final String TAG = "Audio";

	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/** Side of the album-art thumbnail, as the 96x96 image micro thumbnails. */
	private static final int THUMB_SIZE = 96;

	private AudioList audioList;

	private String album;

	private String artist;

	private long duration;

	private int albumId;

	public Audio(ContentResolver cr, AudioList list, Uri uri, int id, int pos, String title,
			String album, String artist, String displayName, String mimeType, String path,
			long size, long duration, long addTime, int albumId) {
		super(null, cr, id, pos, uri, path, mimeType, 0, title, displayName, size, addTime, 0);
		this.audioList = list;
		this.album = album;
		this.artist = artist;
		this.duration = duration;
		this.albumId = albumId;
	}

	@Override
	public IImageList getContainer() {
		return audioList;
	}

	/** Length in milliseconds. */
	public long getDuration() {
		return duration;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public int getAlbumId() {
		return albumId;
	}

	/**
	 * The file name, without its extension when trimExtension is set: "a.mp3" gives "a".
	 */
	public String getDisplayName(boolean trimExtension) {
		return trimExtension ? FileUtils.trimExtension(getDisplayName()) : getDisplayName();
	}

	/**
	 * The album art, scaled down to about 96 pixels, or null when the song has none. It is
	 * decoded once and kept.
	 */
	@Override
	public Bitmap miniThumbBitmap() {
		if (getThumbnail() != null) {
			return getThumbnail();
		}
		ParcelFileDescriptor pfd = null;
		try {
			pfd = contentResolver.openFileDescriptor(
					ContentUris.withAppendedId(ALBUM_ART_URI, albumId), "r");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= THUMB_SIZE
					&& options.outHeight / (sample * 2) >= THUMB_SIZE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			setThumbnail(BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null,
					options));
		} catch (Exception e) {
			Log.d(TAG, "no album art for " + getDataPath() + ": " + e);
		} finally {
			Util.closeSilently(pfd);
		}
		return getThumbnail();
	}
}

package com.solletia.nscreen.mobile.dapingmu.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;

import com.solletia.nscreen.mobile.dapingmu.bean.Image;
import com.solletia.nscreen.mobile.image.util.AbstructProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the images of the media store on external storage.
 */
public class ImageProvider implements AbstructProvider {

	private static final String[] PROJECTION = new String[] { ImageColumns._ID,
			ImageColumns.TITLE, ImageColumns.DISPLAY_NAME, ImageColumns.MIME_TYPE,
			ImageColumns.DATA, ImageColumns.SIZE, ImageColumns.DATE_ADDED };

	private Context context;

	public ImageProvider(Context context) {
		this.context = context;
	}

	public List<?> getList() {
		List<Image> list = new ArrayList<Image>();
		Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				PROJECTION, null, null, ImageColumns.DATE_ADDED + " DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					list.add(new Image(cursor.getInt(0), cursor.getString(1),
							cursor.getString(2), cursor.getString(3), cursor.getString(4),
							cursor.getLong(5), cursor.getLong(6)));
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}
}

/*
 * Supplies helpers for the music cache: creating and clearing the song, lyric and thumbnail
 * folders, building local save paths from names or URLs, formatting play time, and producing
 * album-art bitmaps. getThumb chooses between a reflected cover drawn from a file and a
 * genre-based default image. The default also serves as the fallback when drawing fails. The
 * genres field is shared state: callers set it before a default image is built, and
 * getDefaultArtwork reads it and then resets it. makeTimeString reuses static buffers across
 * calls.
 */
package com.solletia.nscreen.adapter.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Log;

import com.solletia.nscreen.adapter.music.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Locale;

/**
 * 音乐辅助方法
 *
 */
public class MusicUtils {
	private static final String TAG = "MusicUtils";
	/**
	 * Read and then cleared by getDefaultArtwork, so each value applies to one default image only;
	 * it is matched mostly by substring.
	 */
	public static String genres = "";
	/**
	 * 删除所有本机缓存
	 */
	public static void removeAllCacheFile() {
		// Deletes files only and leaves the folders in place, so the cache folders still exist
		// afterwards.
		LOG.d(TAG,"removeAllCacheFile");
		delAllFile(GeneralConstants.DOWNLOAD_SONG_PATH);
		delAllFile(GeneralConstants.DOWNLOAD_LYRIC_PATH);
		delAllFile(GeneralConstants.DOWNLOAD_THUMB_PATH);
	}

	/**
	 * 删除指定文件夹下所有文件
	 * 
	 * @param path String 文件夹路径 如 C:/abc/  
	 */
	private static void delAllFile(String path) {
		// A path that is missing or is not a directory returns silently; only plain files directly
		// inside it are deleted, and subfolders with their contents stay.
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Adds the separator only when the path lacks one, so both a/songs/ and a/songs with
			// x.mp3 give a/songs/x.mp3.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				
				temp.delete();
			}
		}	
	}

	/**
	 * 创建本地缓存文件夹
	 */
	public static void createDirs() {
		LOG.d(TAG,"createDirs");
		LOG.d(TAG,"createDirs :"+GeneralConstants.DOWNLOAD_SONG_PATH);

		// mkdirs also creates any missing parents, such as the shared cache root.
		File songDir = new File(GeneralConstants.DOWNLOAD_SONG_PATH);
		if (!songDir.exists()) {
			songDir.mkdirs();
		}

		File lyricDir = new File(GeneralConstants.DOWNLOAD_LYRIC_PATH);
		if (!lyricDir.exists()) {
			lyricDir.mkdirs();
		}
        
		File thumbDir = new File(GeneralConstants.DOWNLOAD_THUMB_PATH);
		if (!thumbDir.exists()) {
			thumbDir.mkdirs();
		}
	}

	/**
	 * 获取音乐后缀名
	 * 
	 * @param songName String
	 * @return String
	 */
	public static String getSongSuffix(String songName) {
		// Returns the suffix including the dot, e.g. song.mp3 gives .mp3; a name without a dot
		// makes lastIndexOf return -1, and substring then throws.
		return songName.substring(songName.lastIndexOf(GeneralConstants.POINT));
	}
	
	
	/**
	 * 获取封面图片名字
	 * @param thumbUrl
	 * @return
	 */
	public static String getThumbName(String thumbUrl) {
		
		// Takes the text after the last slash, e.g. a/b/c.jpg gives c.jpg; with no slash, -1 + 1
		// is 0 and the whole string is returned.
		return thumbUrl.substring(thumbUrl.lastIndexOf(GeneralConstants.SEPARATOR) + 1);
	}

	/**
	 * 获取音乐文件保存路径
	 * 
	 * @param songUrl String
	 * @return doc_path String
	 */
	public static String getSaveSongPath(String songUrl, String songName) {

		String doc_path = "";

		// The URL only decides whether a path is built: a null or empty URL yields an empty
		// string, and otherwise the result is the song folder plus songName, whatever the URL
		// holds.
		if (songUrl != null && !"".equals(songUrl)) {

			StringBuffer saveSongPathB = new StringBuffer();
			saveSongPathB.append(GeneralConstants.DOWNLOAD_SONG_PATH);
			saveSongPathB.append(songName);
			doc_path = saveSongPathB.toString();
		}
		return doc_path;
	}

	/**
	 * 获取歌词文件保存路径
	 * 
	 * @param lyricUrl String
	 * @return doc_path String
	 */
	public static String getSaveLyricPath(String lyricUrl, String fromSongName) {

		String doc_path = "";
		if (lyricUrl != null && !"".equals(lyricUrl)) {

			StringBuffer saveLyricPathB = new StringBuffer();
			saveLyricPathB.append(GeneralConstants.DOWNLOAD_LYRIC_PATH);
			// Replaces the song's extension with lrc, e.g. song.mp3 becomes song.lrc in the lyric
			// folder; a name without a dot makes substring throw.
			saveLyricPathB.append(fromSongName.substring(0, fromSongName.lastIndexOf(GeneralConstants.POINT)));
			saveLyricPathB.append(GeneralConstants.POINT);
			saveLyricPathB.append(GeneralConstants.LYRIC_SUFFIX);
			doc_path = saveLyricPathB.toString();
		}
		return doc_path;
	}

	/**
	 * 获取歌手封面保存路径
	 * @param thumbUrl String
	 * @return doc_path String
	 */
	public static String getSaveThumbPathB(String thumbUrl) {

		String doc_path = "";
		if (thumbUrl != null && !"".equals(thumbUrl)) {
			StringBuffer saveThumbPathB = new StringBuffer();
			saveThumbPathB.append(GeneralConstants.DOWNLOAD_THUMB_PATH);
			// The file name is the last URL segment, so two URLs ending in the same name map to
			// one cached file.
			saveThumbPathB.append(getThumbName(thumbUrl));
			doc_path = saveThumbPathB.toString();
		}
		return doc_path;
	}

	/**
	 * Reused by every makeTimeString call instead of new objects each time; the builder is cleared
	 * at the start of each call.
	 */
	private static StringBuilder sFormatBuilder = new StringBuilder();
	private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale
			.getDefault());
	private static final Object[] sTimeArgs = new Object[5];

	/**
	 * 设置歌曲时间显示格式
	 * 
	 * @param context
	 *            Context
	 * @param secs   long
	 * @return String
	 */
	public static String makeTimeString(Context context, long secs) {
		// Picks the short format below one hour and the long one from 3600 seconds up; the format
		// string decides which of the five arguments it prints.
		String durationformat = context.getString(secs < 3600 ? R.string.durationformatshort
				: R.string.durationformatlong);

		sFormatBuilder.setLength(0);

		final Object[] timeArgs = sTimeArgs;
		// Fills hours, total minutes, minutes within the hour, total seconds and seconds within
		// the minute; e.g. secs 3725 gives 1, 62, 2, 3725, 5.
		timeArgs[0] = secs / 3600;
		timeArgs[1] = secs / 60;
		timeArgs[2] = (secs / 60) % 60;
		timeArgs[3] = secs;
		timeArgs[4] = secs % 60;

		// format appends to the cleared builder, so toString returns only this call's text.
		return sFormatter.format(durationformat, timeArgs).toString();
	}

	/**
	 * 获取歌手封面
	 * 
	 * @param thumbPath String
	 * @return Bitmap
	 */
	public static Bitmap getThumb(Context ctx, String thumbPath) {
		LOG.D(TAG,"getThumb path:"+thumbPath);
		// A null or empty path goes straight to the genre default; any other path goes to
		// drawAlbumartImage, which falls back to the default itself on an exception.
		return ((thumbPath != null && !"".equals(thumbPath)) ? 
				(drawAlbumartImage(ctx,thumbPath)) : (getDefaultArtwork(ctx)));
	}
	
	

	/**
	 * 获取默认背景图片
	 * @param ctx Context
	 * @return Bitmap
	 */
	private static Bitmap getDefaultArtwork(Context ctx) {
		// Positions 0 to 4 line up with the index values chosen below, and index 0 is the
		// fallback.
		final int[] imgArray = { R.drawable.albumart_default,
				R.drawable.albumart_classic, R.drawable.albumart_jazz,
				R.drawable.albumart_pop, R.drawable.albumart_rock };
		if (genres != null)
			genres = genres.trim();
		int index = 0;
		// The tests run in order and the first match wins, by substring except one exact
		// comparison, so a value containing both Pop and Rock picks index 3.
		if (genres.contains("32") || genres.contains("Classical"))
			index = 1;
		else if (genres.contains("74") || genres.contains("29")
				|| genres.equals("8") || genres.contains("Jazz"))
			index = 2;
		else if (genres.contains("46") || genres.contains("62")
				|| genres.contains("53") || genres.contains("13")
				|| genres.contains("Pop"))
			index = 3;
		else if (genres.contains("78") || genres.contains("Rock&Rol")
				|| genres.contains("47") || genres.contains("(1)")
				|| genres.contains("Rock"))
			index = 4;
		else
			index = 0;
		// Resets genres, so the next default image uses index 0 unless a caller sets it again.
		genres = "";
		Log.d(TAG, "getDefaultArtwork index:" + index);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = ctx.getResources().openRawResource(imgArray[index]);
		// The finally closes the raw resource stream whether decoding returns or throws; a close
		// failure is only logged.
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "getDefaultArtwork close failed");
			}
		}
	}

	/**
	 * 画出缩略图带反射的效果
	 * @param context Context
	 * @param albumeartPath 封面地址
	 * @return 缩放后的图片
	 */
	private static Bitmap drawAlbumartImage(Context context, String albumeartPath) {
		// A file that cannot be decoded gives null, and the exception from getWidth lands in the
		// catch below.
		try {
			//加载图片
			Bitmap albumartOld = BitmapFactory.decodeFile(albumeartPath);
			//获取位图的宽与高
			int albumartOld_width = albumartOld.getWidth();
			int albumartOld_height = albumartOld.getHeight();
			Log.d(TAG,"drawAlbumartImage 111 w:"+albumartOld_width+";h:"+albumartOld_height);
			//定义预转换大小  固定比例适配不同图片
			float newWidthF = 363;
			// Scales the cover to 363 by 363 whatever its aspect, e.g. a 726 by 363 image gets
			// scale 0.5 by 1.
			float newHeightF = 363;
			//计算缩放比例
			float scaleWidth = newWidthF / albumartOld_width;
			float scaleHeight = newHeightF / albumartOld_height;
			//矩阵变换
			Matrix albumartOld_matrix = new Matrix();
			//缩放
			albumartOld_matrix.postScale(scaleWidth, scaleHeight);
			//完成缩放
			Bitmap resizedAlbumartBitmap=Bitmap.createBitmap(
					albumartOld, 0, 0, 
					albumartOld_width, 
					albumartOld_height, 
					albumartOld_matrix, 
					true);
			
			//拼接背景图片与封面图片 形成最终效果图
			Bitmap  albumartNew=BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_bg2);
			// The background's size fixes the composite size, and the scaled cover is drawn over
			// it at offset 5,5.
			int width=albumartNew.getWidth( );
			int height=albumartNew.getHeight();
			Bitmap albumart = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888);
			Canvas canvasAlbumart = new Canvas( albumart);
			canvasAlbumart.drawBitmap( albumartNew, 0, 0, null);
			canvasAlbumart.drawBitmap(resizedAlbumartBitmap, 5, 5, null);
			int albumart_width = albumart.getWidth();
			int albumart_height = albumart.getHeight();
			Log.d(TAG,"drawAlbumartImage 222 w:"+albumart_width+";h:"+albumart_height);
			//矩阵变换
			Matrix matrix = new Matrix();
			// The vertical flip turns the composite's bottom quarter into a mirror image, e.g. a
			// 400 high composite mirrors rows 300 to 399, and the output is 400 + 100 = 500 high.
			matrix.preScale(1, -1);
			// 取下方的1/4部分图片
			Bitmap reflectionImage = Bitmap.createBitmap(albumart, 0, 
					albumart_height *3/ 4, 
					albumart_width, 
					albumart_height/4 , 
					matrix, false);
			// 新建带image和reflectionImage的bitmap
			Bitmap bitmap = Bitmap.createBitmap(albumart_width, 
					(albumart_height  +  albumart_height / 4), 
					Bitmap.Config.ARGB_8888);
			//在一张空白bitmap上面画出原图片和影子效果
			Canvas canvas = new Canvas(bitmap);
			//先画出原来图片
			canvas.drawBitmap(albumart, 0, 0, null);
			//画出影子图片
			canvas.drawBitmap(reflectionImage, 0,albumart_height, null);
			//画出渐变效果
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// Runs from the composite's bottom to the output's bottom, from partial alpha to zero
			// alpha; with DST_IN the reflection keeps its pixels scaled by that alpha, so it fades
			// out.
			LinearGradient shader = new LinearGradient(0, albumartNew.getHeight(), 
					0, bitmap.getHeight(), 
					0x70ffffff, 
					0Xffffff, 
					Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			//设置渐变效果区域
			canvas.drawRect(0,albumart_height, albumart_width, bitmap.getHeight(), paint);
			//销毁不用的bitmap
			recycleBitmap(albumartOld);
			// Intermediates are recycled only after the output has been drawn from them; the
			// returned bitmap is not recycled.
			recycleBitmap(resizedAlbumartBitmap);
			recycleBitmap(albumartNew);
			recycleBitmap(albumart);
			recycleBitmap(reflectionImage);
			//返回最终效果图
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG,"drawAlbumartImage Exception");
			// Any failure while loading or drawing yields the genre default image.
			return getDefaultArtwork(context);
		}
	}
	/**
	 * 销毁bitmap
	 * @param bitmap Bitmap
	 */
	private static void recycleBitmap(Bitmap bitmap){
		// Accepts null and already recycled bitmaps, so each intermediate can be passed without
		// checks.
		if(bitmap==null){
			return;
		}
		if ( !bitmap.isRecycled() ) {
			bitmap.recycle();
		}
	}
}

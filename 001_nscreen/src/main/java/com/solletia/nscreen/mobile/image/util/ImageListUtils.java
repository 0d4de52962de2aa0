/*
 * Static helpers for the image browser. initDirImages loads Image rows from ImageProvider and
 * getDirImages groups them; getImages flattens the groups back out with running positions. The
 * thumbnail methods fill Image thumbnails through BitmapManager and share the static
 * contentResolver, mOptions and bitmap fields, so setContentResolver must run first; without it
 * they do nothing. updateNowPlaying and cancelNowPlaying show and hide the activity's now-playing
 * bar, and computeSampleSize picks a decode sample size.
 */
package com.solletia.nscreen.mobile.image.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.DirImages;
import com.solletia.nscreen.mobile.dapingmu.bean.Image;
import com.solletia.nscreen.mobile.dapingmu.provider.ImageProvider;
import com.solletia.nscreen.mobile.image.ViewImageActivity;
import com.solletia.nscreen.mobile.image.component.Util;
import com.solletia.nscreen.mobile.video.utils.MediasUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 公共类
 *
 */
public class ImageListUtils extends MediasUtils {
	private static final String TAG = "ImageUtils";
	public static int maxNum = 3;
	public static int currentThreadNum = 0; // 当前线程个数
	public static int maxPosition = 0; // 当前最大positon
	public static HashMap<Integer, Boolean> threadIsRuningMap = new HashMap<Integer, Boolean>(); // 线程是否在运行
	public static ArrayList<Integer> waitingThreadlist = new ArrayList<Integer>(); // 线程等待列表

	/**
	 * Shared staging slot for the latest decoded thumbnail; miniThumbBitmap writes it, and rotate
	 * and the load methods read and replace it.
	 */
	private static Bitmap bitmap = null;
	private static BitmapFactory.Options mOptions = new BitmapFactory.Options();
	private static ContentResolver contentResolver = null;

	Bitmap temBitmap = null;

	/**
	 * Image 对象初始化
	 */
	public static ArrayList<DirImages> initDirImages(Context context) {

		ImageProvider imgp = new ImageProvider(context);
		List<Image> list = (List<Image>) imgp.getList();
		ArrayList<DirImages> dirs = ImageListUtils.getDirImages(list);
		
		return dirs;
	}

	/**
	 * 生成目录对象集合
	 */
	public static ArrayList<DirImages> getDirImages(List<Image> list) {

		// A null or empty input returns null, not an empty list.
		ArrayList<DirImages> dirs = null;
		if (list != null && list.size() != 0) {
			dirs = new ArrayList<DirImages>();

			HashMap<String, DirImages> dirNames = new HashMap<String, DirImages>();
			int n = 0;
			for (int i = 0; i < list.size(); i++) {

				Image image = list.get(i);
				String imgDirName = getDirName(image.getPath());
				String imgDirPath = image.getPath();

				// Groups are keyed by the full getPath value and numbered from 1 in order of first
				// appearance; paths A, B, A yield group 1 with two images and group 2 with one.
				if (dirNames.get(imgDirPath) == null) {
					n = n + 1;
					DirImages dir = new DirImages(n, imgDirName, imgDirPath);
					dir.addImage(image);
					dirs.add(dir);
					dirNames.put(imgDirPath, dir);
				} else {
					DirImages dir = dirNames.get(imgDirPath);
					dir.addImage(image);
				}
			}
		}

		return dirs;
	}


	public static void setContentResolver(ContentResolver resolver) {

		contentResolver = resolver;

		// These options are used only by the older thumbnail path: a 16 KB decode buffer and a
		// request for half-size sampling.
		mOptions = new BitmapFactory.Options();
		mOptions.inTempStorage = new byte[16 * 1024];
		mOptions.inSampleSize = 2; // 图片压缩比例
	}

	/**
	 * Called synchronously on the loading thread after the thumbnail has been set on the Image.
	 */
	public interface onThumbnailLoadedListener {

		void loadedAction(Image img);
	}

	/**
	 * 从MediaStore库里获取图片缩略图
	 */
	public static void initImgThumbByMediaStoreOld(Image img, onThumbnailLoadedListener loadEndThumbListener) {

		if (contentResolver != null) {
			int thumbid = (int) img.getId();

			try {
				// Requests thumbnail kind 1 with the shared options, then copies it into a new
				// ARGB_8888 bitmap and recycles the source, so only the copy is rotated and kept.
				int type = 1;
				bitmap = BitmapManager.instance().getThumbnail(contentResolver, thumbid, type, mOptions, false);

				if (bitmap != null) {
					Bitmap temBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(temBitmap);
					canvas.drawBitmap(bitmap, 0, 0, null);

					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					temBitmap = Util.rotate(temBitmap, img.getRotation());
					img.setThumbnail(temBitmap);
					// The listener fires only when a thumbnail was obtained; a null result or an
					// out-of-memory error skips it without notice.
					loadEndThumbListener.loadedAction(img);
				}
			} catch (OutOfMemoryError ex) {
                System.gc();
			}

		}

	}

	public static void initImgThumbByMediaStore(Image img, onThumbnailLoadedListener loadEndThumbListener) {

		if (contentResolver != null) {
			// 三星手机使用旧的缩略图方式
			if (Build.BRAND != null && Build.BRAND.equals("samsung")) {
				initImgThumbByMediaStoreOld(img, loadEndThumbListener);
			} else {
				try {
					// The image id is narrowed to int for the lookup, and the result lands in the
					// shared bitmap field before rotation.
					int thumbid = (int) img.getId();
					miniThumbBitmap(thumbid);
					bitmap = Util.rotate(bitmap, img.getRotation());
					img.setThumbnail(bitmap);
					loadEndThumbListener.loadedAction(img);
				} catch (OutOfMemoryError ex) {
                    System.gc();
				}
			}
		}

	}

	public static void rotate(int degree) {

		// A zero degree leaves the bitmap as it is; otherwise it is turned around its centre, and
		// an out-of-memory error clears the shared bitmap.
		if (degree != 0) {
			if (bitmap != null) {
				Matrix m = new Matrix();
				m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
				try {
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				} catch (OutOfMemoryError ex) {
					bitmap = null;
				}
			}
		}
	}

	public static void miniThumbBitmap(int thumbid) {

		try {
			int type = 3;
			bitmap = BitmapManager.instance().getThumbnail(contentResolver, thumbid, type, null, false);
		} catch (Throwable t) {
			bitmap = null;
		}
	}


	public static ArrayList<Image> getImages(ArrayList<DirImages> mDirImages) {

		ArrayList<Image> imgs = new ArrayList<Image>();
		// Positions run across all groups in list order, so groups of 2 and 3 images give
		// positions 0 to 4; each Image is updated in place.
		int pos = 0;
		for (int i = 0; i < mDirImages.size(); ++i) {
			DirImages di = mDirImages.get(i);
			for (int j = 0; j < di.getImages().size(); ++j) {
				((Image) di.getImages().get(j)).setPos(pos);
				imgs.add((Image) di.getImages().get(j));
				pos += 1;
			}
		}
		return imgs;
	}


	/**
	 * 更新正在播放
	 */
	public static void updateNowPlaying(final Activity activity, Image img, final int position) {
		View nowPlayingView = activity.findViewById(R.id.nowplaying);
		if (nowPlayingView != null) {
			try {
				ImageView musicImg = (ImageView) nowPlayingView.findViewById(R.id.musicImage);
				TextView title = (TextView) nowPlayingView.findViewById(R.id.title);
				TextView artist = (TextView) nowPlayingView.findViewById(R.id.artist);

				// Falls back to the default drawable when MediaStore returns no mini thumbnail for
				// the image id.
				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), img.getId(),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
				if (bitmap != null) {
					musicImg.setImageBitmap(bitmap);
				} else {
					musicImg.setImageResource(R.drawable.image_default);
				}

				String displayName = img.getDisplayName();// 图片名称
				if (displayName != null) {
					title.setText(displayName);
				}

				String imgSize = ImageListUtils.getSizeName(img.getSize());
				artist.setText(imgSize);

				nowPlayingView.setVisibility(View.VISIBLE);
				nowPlayingView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The viewer opens at the captured position only while a peer device is
						// attached; otherwise a toast reports no connection.
						String attachedDevice = PeerClientAdapter.getInstance(activity).getAttachedPeerID();
						if (attachedDevice != null) {
							Intent intent = new Intent();
							intent.setClass(activity, ViewImageActivity.class);
							intent.putExtra(ViewImageActivity.FILE_POSITION, position);
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG).show();
						}

					}
				});

			} catch (Exception e) {
			}
		}
	}

	/**
	 * 取消正在播放
	 */
	public static void cancelNowPlaying(Activity activity) {
		View nowPlayingView = activity.findViewById(R.id.nowplaying);
		if (nowPlayingView != null) {
			try {
				TextView title = (TextView) nowPlayingView.findViewById(R.id.title);
				TextView artist = (TextView) nowPlayingView.findViewById(R.id.artist);

				title.setText("");
				artist.setText("");
				nowPlayingView.setVisibility(View.GONE);
				// Removing the listener stops the hidden bar from still opening the viewer.
				nowPlayingView.setOnClickListener(null);
			} catch (Exception e) {
			}
		}
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {

		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound keeps the pixel count within maxNumOfPixels, and upperBound keeps the shorter
		// side at least minSideLength; -1 disables either limit. For example, 4000x3000 with a
		// budget of 1,000,000 gives ceil(sqrt(12)) = 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h
				/ minSideLength));

		// When the two limits conflict, the pixel budget wins.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Rounds the initial size up to a power of two when it is 8 or less, and to a multiple of 8
	 * above that: 3 becomes 4, 5 becomes 8, and 10 becomes 16.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {

		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}
}

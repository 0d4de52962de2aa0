/*
 * Shows device images in two swipeable grids, one for the camera-folder buckets and one for all
 * other buckets, and sends a tapped image to a remote screen. initialization registers a media
 * receiver and calls rebake, which queries the media store, stores the list in a static per-screen
 * field, updates the tab count and placeholder, and starts the grid. Switching screens goes
 * through scrollFinish, snapToScreen and updateAdapter, which rebakes a screen while its
 * first-invalidate flag is set. Taps go through sendRemotePlay, which opens ViewImageActivity or
 * queues the play for the reconnection listener.
 */
package com.solletia.nscreen.mobile.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.view.ScrollLayout;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;
import com.solletia.nscreen.mobile.image.component.IImage;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.ImageLoader;
import com.solletia.nscreen.mobile.image.component.ImageManager;

/**
 * Serves as listener and draw adapter for both GridViewSpecial instances; the per-screen helpers
 * pick the camera member for IMAGE_CAMERA_SCREEN (0) and the external member otherwise.
 */
public class ImageGridActivity extends Activity implements GridViewSpecial.Listener, GridViewSpecial.DrawAdapter {
	private String TAG = ImageGridActivity.class.getSimpleName();
	/**
	 * Handled in mHandler by refreshing the empty placeholder of the shown screen.
	 */
	private static final int UPDATE_IMAGE = 0x101;
	// 拖动面板到指定位置
	private static final int UPDATE_IMAGE_DELAY = UPDATE_IMAGE + 1;
	/**
	 * Means no scroll position has been saved yet, so onLayoutComplete skips scrollTo.
	 */
	private static final float INVALID_POSITION = -1f;
	private static final int IMAGE_CAMERA_SCREEN = 0;
	private static final int IMAGE_EXTERNAL_SCREEN = 1;
	private GridViewSpecial mGridViewCamera;
	private GridViewSpecial mGridViewExternal; // 外部图片
	private ImageLoader mGridViewCameraLoader;
	private ImageLoader mGridViewExternalLoader;// 外部图片提供

	private float mGridViewCameraScrollPosition = INVALID_POSITION;
	private float mGridViewExternalScrollPosition = INVALID_POSITION;

	/**
	 * Static, like the two lists, so the public static getCurrentMap can return the shown screen's
	 * list without an activity instance.
	 */
	private static int mWhichScreen = IMAGE_CAMERA_SCREEN;

	/**
	 * Start as empty lists so the first rebake has something to close; clearMaps sets them to null
	 * in onDestroy, which updateEmptyBackground guards against.
	 */
	private static IImageList mImageCameraList = ImageManager.makeEmptyImageList();
	private static IImageList mImageExternalList = ImageManager.makeEmptyImageList(); // 外部Image

	private BroadcastReceiver mReceiver = null;
	private RemotePlay mRemotePlay;

	/**
	 * canHandleEvent needs this false and mLayoutComplete true.
	 */
	private boolean mPausing = true;
	private boolean mLayoutComplete;
	/** 选定图片 */
	private int mSelectedIndex = -1;
	/**
	 * Set by the media receiver; while true, onLayoutComplete does nothing, and the next
	 * snapToScreen clears it after flagging mRefreshNscreen for a fresh rebake.
	 */
	private boolean mUnmount = false;
	/**
	 * Screen not rebuilt by the last media broadcast, e.g. camera screen shown (0) gives 1.
	 */
	private int mRefreshNscreen = 0;

	private LinearLayout mEmptyLayoutExternal;
	private ImageView mEmptyMediaExternal;
	private TextView mEmptyTextExternal;

	private LinearLayout mEmptyLayoutCamera;
	private ImageView mEmptyMediaCamera;
	private TextView mEmptyTextCamera;

	// bucket_id 是小写目录路径的 hashCode
	private static final String CAMERA_IMAGE_BUCKET_NAME = String.valueOf((Environment
			.getExternalStorageDirectory().toString() + "/DCIM/Camera").toLowerCase().hashCode());
	private static final String CAMERA_IMAGE_BUCKET_NAME_VIDEO = String.valueOf((Environment
			.getExternalStorageDirectory().toString() + "/DCIM/100MEDIA").toLowerCase().hashCode());

	private static final String CAMERA_IMAGE_EXTERNAL_SD_BUCKET_NAME = String.valueOf((Environment
			.getExternalStorageDirectory().toString()
			+ "/external_sd/DCIM/Camera").toLowerCase().hashCode());
	private static final String CAMERA_IMAGE_EXTERNAL_SD_BUCKET_NAME_VIDEO = String.valueOf((Environment
			.getExternalStorageDirectory().toString()
			+ "/external_sd/DCIM/100MEDIA").toLowerCase().hashCode());

	private TextView tab_camera;
	private TextView tab_external;
	private ScrollLayout scrollImage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mRemotePlay = RemotePlay.getInstance(getApplicationContext());
		setContentView(R.layout.image_scroll_activity);
		findImageView();
		// 初始化
		mGridViewCameraLoader = new ImageLoader(getContentResolver(), mHandler);
		// Both loaders post to the same mHandler.
		mGridViewExternalLoader = new ImageLoader(getContentResolver(), mHandler);
		initialization();
	}

	private void initialization() {
		IntentFilter mediaFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

		mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		mediaFilter.addDataScheme("file");

		// Each handled broadcast rebuilds the shown screen at once and defers the other: mUnmount
		// and mRefreshNscreen make the next snapToScreen set that screen's first-invalidate flag,
		// so it is rebaked when shown. A mount alone changes nothing.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// SD卡已装载
				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					// SD卡拔出
					rebake(true, false, mWhichScreen);
					mUnmount = true;
					mRefreshNscreen = getOtherScreen(mWhichScreen);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					// 开始媒体扫描
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					// 完成媒体扫描
					rebake(false, false, mWhichScreen);
					mUnmount = true;
					mRefreshNscreen = getOtherScreen(mWhichScreen);
				}
			}
		};
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, mediaFilter);
		// The first rebake fills the grid of the shown screen (findImageView starts on the camera
		// screen). The other screen only gets its list and tab count.
		rebake(false, ImageManager.isMediaScannerScanning(getContentResolver()), mWhichScreen);
		updateNscreen(getOtherScreen(mWhichScreen));
		updateEmptyBackground(mWhichScreen);
	}

	private void findImageView() {

		// Must run before initialization, because rebake and updateTopText use these tabs, grids
		// and placeholder views.
		tab_camera = (TextView) findViewById(R.id.tab_camera);
		tab_camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the other tab is cleared here; the chosen tab is selected in scrollFinish
				// once the scroll ends.
				scrollImage.snapToScreen(0);
				tab_external.setSelected(false);
			}
		});

		tab_external = (TextView) findViewById(R.id.tab_external);
		tab_external.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollImage.snapToScreen(1);
				tab_camera.setSelected(false);
			}
		});

		scrollImage = (ScrollLayout) findViewById(R.id.scroll_image_picture);
		scrollImage.removeScrollEvent();
		tab_camera.setSelected(true);
		tab_external.setSelected(false);
		// Reset because the field is static and may still hold the screen of an earlier instance.
		mWhichScreen = IMAGE_CAMERA_SCREEN;
		scrollImage.snapToScreen(0);
		scrollImage
				.setOnScrollFinishListener(new ScrollLayout.OnScrollFinishListener() {
					@Override
					public void scrollFinish(int whichScreen) {
						// Updated after the scroll ends, so loaders, scroll saving and layout
						// callbacks follow the screen actually shown.
						mWhichScreen = whichScreen;
						switch (whichScreen) {
						case IMAGE_CAMERA_SCREEN:

							tab_camera.setSelected(true);
							tab_external.setSelected(false);
							snapToScreen(IMAGE_CAMERA_SCREEN);
							break;

						case IMAGE_EXTERNAL_SCREEN:
							tab_camera.setSelected(false);
							tab_external.setSelected(true);
							snapToScreen(IMAGE_EXTERNAL_SCREEN);
							break;
						}
					}
				});

		mGridViewExternal = (GridViewSpecial) findViewById(R.id.imagegridview);
		mGridViewExternal.setListener(this);
		mEmptyLayoutExternal = (LinearLayout) findViewById(R.id.empty_layout);
		mEmptyMediaExternal = (ImageView) findViewById(R.id.empty_image);
		mEmptyTextExternal = (TextView) findViewById(R.id.empty_text);
		mEmptyMediaExternal.setImageResource(R.drawable.image_empty_bg);
		mEmptyTextExternal.setText(R.string.empty_image);

		mGridViewCamera = (GridViewSpecial) findViewById(R.id.image_camera_grid_view);
		mGridViewCamera.setListener(this);
		mEmptyLayoutCamera = (LinearLayout) findViewById(R.id.empty_layout_camera);
		mEmptyMediaCamera = (ImageView) findViewById(R.id.empty_image_camera);
		mEmptyTextCamera = (TextView) findViewById(R.id.empty_text_camera);
		mEmptyMediaCamera.setImageResource(R.drawable.image_empty_bg);
		mEmptyTextCamera.setText(R.string.empty_image);
	}

	/**
	 * True only between onResume and onPause and after the first layout has completed.
	 */
	boolean canHandleEvent() {
		return !mPausing && mLayoutComplete;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRemotePlay.unRegister();
		// Both screens' loaders and grids are stopped, not just the shown one.
		getImageLoader(mWhichScreen).stop();
		getImageLoader(getOtherScreen(mWhichScreen)).stop();
		getCurrentView(mWhichScreen).stop();
		getCurrentView(getOtherScreen(mWhichScreen)).stop();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Closes and nulls the static lists, so a later instance starts from null lists; rebake
		// and updateNscreen skip close on null.
		clearMaps();
	}

	@Override
	public void onPause() {
		super.onPause();
		mPausing = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mPausing = false;
		// The flag is cleared first, so one request restarts the shown grid once.
		if (ViewImageActivity.bNeedUpdateInterface) {
			ViewImageActivity.bNeedUpdateInterface = false;
			GridViewSpecial mGvs = getCurrentView(mWhichScreen);
			if (mGvs != null) {
				mGvs.start();
			}
		}
		// Re-registered on every resume so the "tag_image" listener refers to this activity.
		registerReConnection();
		// Any PLAY queued by sendRemotePlay before this resume is dropped here.
		ViewImageActivity.mLastOperation = ViewImageActivity.LAST_OPERATION.DEFAULT;
	}

	private void registerReConnection() {
		ConnectionTools.DeviceConnectResultListener connectionResultListener = new ConnectionTools.DeviceConnectResultListener() {

			@Override
			public void OnConnectResult(boolean result, String tag) {
				Log.d(TAG, " OnConnectResult result = " + result + " tag "
						+ tag);
				// Only "tag_image" results are handled: success with a queued PLAY opens the image
				// stored in ViewImageActivity.mPosition, failure shows a toast, and either way the
				// queued operation is cleared.
				if ("tag_image".equals(tag)) {
					if (result) {
						if (ViewImageActivity.mLastOperation
								.equals(ViewImageActivity.LAST_OPERATION.PLAY)) {
							startSlideIntent(ViewImageActivity.mPosition);
						}
					} else {
						Main.showGlobalToast(ImageGridActivity.this,
								getString(R.string.no_connection));
					}
					ViewImageActivity.mLastOperation = ViewImageActivity.LAST_OPERATION.DEFAULT;
				}
			}
		};
		ConnectionTools.getInstance(this).setDeviceConnectResultListener(
				connectionResultListener, "tag_image");
	}

	/**
	 * sendRemotePlay treats 0 as connected and -1 as pending; other values do nothing there.
	 */
	private int connectionState() {
		return ConnectionTools.getInstance(getApplicationContext())
				.checkConnection(this, "tag_image");
	}

	/**
	 * Rebuilds one screen completely: stops its grid, drops queued loads, closes and replaces its
	 * list, then counts the other screen with a separate query that is closed at once. The
	 * scanning argument is only logged.
	 */
	private void rebake(boolean unmounted, boolean scanning, int whichNscreen) {
		Log.v(TAG, "=====unmounted::=" + unmounted + ";scanning::="
				+ scanning + ";whichNscreen:=" + whichNscreen);
		// Puts the shared ImageManager in image mode before querying.
		ImageManager.isVideo = false;
		GridViewSpecial mGvs = getCurrentView(whichNscreen);
		mGvs.stop();
		ImageLoader loader = getImageLoader(whichNscreen);
		// Pending loads for the old list are dropped before that list is closed.
		loader.clearQueue();

		IImageList mAllImages = getCurrentMap(whichNscreen);
		if (mAllImages != null)
			mAllImages.close();
		// 加载全部图片
		mAllImages = ImageManager.makeImageList(getContentResolver(), null,
				startQuery(whichNscreen), "datetaken ASC");

		// The new list must be stored before updateEmptyBackground, which reads the static field.
		setCurrentMap(whichNscreen, mAllImages);
		updateTopText(whichNscreen, mAllImages.getCount());
		// 没有数据情况背景
		updateEmptyBackground(whichNscreen);

		// 加载另一个屏幕资源
		int otherScreen = getOtherScreen(whichNscreen);
		IImageList mScreenImages2 = ImageManager.makeImageList(
				getContentResolver(), null, startQuery(otherScreen),
				"datetaken ASC");
		updateTopText(otherScreen, mScreenImages2.getCount());
		mScreenImages2.close();

		updateEmptyBackground(otherScreen);

		Log.v(TAG, "====mAllImages.getcount::=" + mAllImages.getCount());
		mGvs.setImageList(mAllImages);
		mGvs.setDrawAdapter(this);
		mGvs.setLoader(loader);

		// Draws from the last image unless an unmount hits a screen already laid out: flag false
		// and unmounted true leaves the setting unchanged.
		if (getFirstInvalidateFlag(whichNscreen) || !unmounted) {
			mGvs.setBeginDrawFromLast(true);
		}
		mGvs.start();
	}

	/**
	 * Like rebake without touching the grid or loader: the screen only gets its list, count and
	 * placeholder.
	 */
	private void updateNscreen(int whichNscreen) {
		IImageList mAllImages = getCurrentMap(whichNscreen);
		if (mAllImages != null)
			mAllImages.close();
		// 加载全部图片
		mAllImages = ImageManager.makeImageList(getContentResolver(), null,
				startQuery(whichNscreen), "datetaken ASC");

		setCurrentMap(whichNscreen, mAllImages);
		updateTopText(whichNscreen, mAllImages.getCount());
		// 没有数据情况背景
		updateEmptyBackground(whichNscreen);
	}

	/**
	 * Index 0 is camera, 1 external; both start true so each screen is rebaked when first shown,
	 * and onLayoutComplete clears the flag after the first layout.
	 */
	boolean[] bFirsrInvalidate = new boolean[] { true, true };

	private boolean getFirstInvalidateFlag(int whichNscreen) {
		return bFirsrInvalidate[whichNscreen];
	}

	private void setFistInvalidateFlag(int whichNscreen, boolean flag) {
		bFirsrInvalidate[whichNscreen] = flag;
	}

	/**
	 * The deferred refresh flag is set before updateAdapter so the screen marked by the media
	 * receiver is rebaked when shown.
	 */
	private void snapToScreen(int whichScreen) {
		if (mUnmount) {
			setFistInvalidateFlag(mRefreshNscreen, true);
			mUnmount = false;
		}
		updateAdapter(whichScreen);
	}

	/**
	 * Returns true when that screen's list holds at least one image.
	 */
	private boolean mapIsEmpty(int whichScreen) {

		switch (whichScreen) {
		case IMAGE_CAMERA_SCREEN:
			if (mImageCameraList.getCount() > 0)
				return true;
			break;
		case IMAGE_EXTERNAL_SCREEN:
			if (mImageExternalList.getCount() > 0)
				return true;
			break;
		}
		return false;
	}

	/**
	 * The camera screen matches the four camera buckets joined by OR; the external screen negates
	 * each of them joined by AND, so no image matches both queries.
	 */
	private String startQuery(int whichScreen) {
		if (whichScreen == IMAGE_CAMERA_SCREEN)
			return "bucket_id = " + CAMERA_IMAGE_BUCKET_NAME + " OR bucket_id = "
					+ CAMERA_IMAGE_BUCKET_NAME_VIDEO + " OR bucket_id = "
					+ CAMERA_IMAGE_EXTERNAL_SD_BUCKET_NAME + " OR bucket_id = "
                    + CAMERA_IMAGE_EXTERNAL_SD_BUCKET_NAME_VIDEO;
		else
			return "bucket_id != " + CAMERA_IMAGE_BUCKET_NAME + " AND bucket_id != "
					+ CAMERA_IMAGE_BUCKET_NAME_VIDEO + " AND bucket_id != "
					+ CAMERA_IMAGE_EXTERNAL_SD_BUCKET_NAME + " AND bucket_id != "
                    + CAMERA_IMAGE_EXTERNAL_SD_BUCKET_NAME_VIDEO;
	}

	private int getOtherScreen(int whichScreen) {

		return whichScreen == IMAGE_CAMERA_SCREEN ? IMAGE_EXTERNAL_SCREEN
				: IMAGE_CAMERA_SCREEN;

	}

	/**
	 * Label is the string resource followed by the count, e.g. size 12 gives "label(12)".
	 */
	private void updateTopText(int whichScreen, int size) {
		if (whichScreen == IMAGE_CAMERA_SCREEN)
			tab_camera.setText(String.format("%s(%s)",
					getString(R.string.image_camera), size));
		else
			tab_external.setText(String.format("%s(%s)",
					getString(R.string.photo_gallery), size));
	}
	/**
	 * Returns the shown screen's list, which is null after onDestroy has run clearMaps.
	 */
	public static IImageList getCurrentMap() {
		return getCurrentMap(mWhichScreen);
	}

	/**
	 * Any value other than the two screens falls back to the camera list.
	 */
	private static IImageList getCurrentMap(int whichScreen) {
		IImageList mAllImages = mImageCameraList;
		switch (whichScreen) {
		case IMAGE_CAMERA_SCREEN:
			mAllImages = mImageCameraList;
			break;
		case IMAGE_EXTERNAL_SCREEN:
			mAllImages = mImageExternalList;
			break;
		}
		return mAllImages;
	}

	/**
	 * Other values are ignored.
	 */
	private static void setCurrentMap(int whichScreen, IImageList imageMap) {
		switch (whichScreen) {
		case IMAGE_CAMERA_SCREEN:
			mImageCameraList = imageMap;
			break;
		case IMAGE_EXTERNAL_SCREEN:
			mImageExternalList = imageMap;
			break;
		}
	}

	private static void clearMaps() {
		if (mImageCameraList != null) {
			mImageCameraList.close();
			mImageCameraList = null;
		}
		if (mImageExternalList != null) {
			mImageExternalList.close();
			mImageExternalList = null;
		}
	}

	/**
	 * Compares with literal 0, the value of IMAGE_CAMERA_SCREEN.
	 */
	private GridViewSpecial getCurrentView(int whichNscreen) {
		return whichNscreen == 0 ? mGridViewCamera : mGridViewExternal;
	}

	private ImageLoader getImageLoader(int whichNscreen) {
		return whichNscreen == IMAGE_CAMERA_SCREEN ? mGridViewCameraLoader
				: mGridViewExternalLoader;
	}

	/**
	 * Written by onScroll and read by onLayoutComplete to restore the position.
	 */
	private float getGridViewScrollPosition(int whichNscreen) {
		return whichNscreen == IMAGE_CAMERA_SCREEN ? mGridViewCameraScrollPosition
				: mGridViewExternalScrollPosition;
	}

	private void setGridViewScrollPosition(int whichNscreen,
			float scrollPosition) {
		if (whichNscreen == IMAGE_CAMERA_SCREEN)
			mGridViewCameraScrollPosition = scrollPosition;
		else
			mGridViewExternalScrollPosition = scrollPosition;
	}

	/**
	 * Rebakes the screen only while its first-invalidate flag is set; otherwise its grid keeps
	 * what it shows.
	 */
	private void updateAdapter(int whichScreen) {
		// 首次显示时重新加载，否则更新空白背景
		IImageList mScreenImages = getCurrentMap(whichScreen);
		if (mScreenImages.getCount() >= 0) {
			if (whichScreen == IMAGE_CAMERA_SCREEN) {
				if (getFirstInvalidateFlag(IMAGE_CAMERA_SCREEN)) {
					rebake(false, ImageManager.isMediaScannerScanning(getContentResolver()),
							IMAGE_CAMERA_SCREEN);
				}
			} else if (whichScreen == IMAGE_EXTERNAL_SCREEN) {
				if (getFirstInvalidateFlag(IMAGE_EXTERNAL_SCREEN)) {
					rebake(false,  ImageManager.isMediaScannerScanning(getContentResolver()),
							IMAGE_EXTERNAL_SCREEN);
				}
			}
		} else {
			updateEmptyBackground(whichScreen);
		}
	}

	/** 更新图片为空白时的背景 */
	private void updateEmptyBackground(int whichScreen) {
		// A null list leaves both views as they are; an empty list hides the grid and shows the
		// placeholder, a non-empty one does the reverse.
		if (whichScreen == IMAGE_CAMERA_SCREEN && mImageCameraList != null) {
			if (mImageCameraList.getCount() <= 0) {
				mEmptyLayoutCamera.setVisibility(View.VISIBLE);
				getCurrentView(IMAGE_CAMERA_SCREEN).setVisibility(View.GONE);
			} else {
				mEmptyLayoutCamera.setVisibility(View.GONE);
				getCurrentView(IMAGE_CAMERA_SCREEN).setVisibility(View.VISIBLE);
			}
		} else if (whichScreen == IMAGE_EXTERNAL_SCREEN
				&& mImageExternalList != null) {
			if (mImageExternalList.getCount() <= 0) {
				mEmptyLayoutExternal.setVisibility(View.VISIBLE);
				getCurrentView(IMAGE_EXTERNAL_SCREEN).setVisibility(View.GONE);
			} else {
				mEmptyLayoutExternal.setVisibility(View.GONE);
				getCurrentView(IMAGE_EXTERNAL_SCREEN)
						.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reused on every draw call so no rectangle is allocated per cell.
	 */
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();
	/**
	 * Smooths bitmaps scaled into a cell; not used for near-exact sizes.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	@Override
	public void drawImage(Canvas canvas, IImage image, Bitmap b, int xPos,
			int yPos, int w, int h, int cellSpacing, int column) {
		if (b != null) {
			int bw = b.getWidth();
			int bh = b.getHeight();
			int deltaW = bw - w;
			int deltaH = bh - h;
			// A bitmap up to 9 px larger in each direction is centre-cropped, not scaled: 105x103
			// in a 100x100 cell gives deltas 5 and 3, halves 2 and 1, source rect (2,1,103,102),
			// drawn without the filtering paint.
			if (deltaW >= 0 && deltaW < 10 && deltaH >= 0 && deltaH < 10) {
				int halfDeltaW = deltaW / 2;
				int halfDeltaH = deltaH / 2;
				mSrcRect.set(0 + halfDeltaW, 0 + halfDeltaH, bw - halfDeltaW,
						bh - halfDeltaH);
				// The first column is inset on the left by cellSpacing; every column loses
				// cellSpacing on the right.
				mDstRect.set(column == 0 ? xPos + cellSpacing : xPos, yPos,
						xPos + w - cellSpacing, h);
				canvas.drawBitmap(b, mSrcRect, mDstRect, null);
			} else {
				// Any other size, smaller or more than 9 px larger, is scaled whole into the cell
				// with filtering.
				mSrcRect.set(0, 0, bw, bh);
				mDstRect.set(column == 0 ? xPos + cellSpacing : xPos, yPos,
						xPos + w - cellSpacing, h);
				canvas.drawBitmap(b, mSrcRect, mDstRect, mPaint);
			}
		} else {
			// With no loaded bitmap, the cached placeholder is drawn into the same cell rectangle.
			Bitmap error = getErrorBitmap(image, w, h);
			int width = error.getWidth();
			int height = error.getHeight();
			mSrcRect.set(0, 0, width, height);
			mDstRect.set(column == 0 ? xPos + cellSpacing : xPos, yPos, xPos
					+ w - cellSpacing, h);
			canvas.drawBitmap(error, mSrcRect, mDstRect, null);
		}
	}

	@Override
	public void drawDecoration(Canvas canvas, IImage image, int xPos, int yPos,
			int w, int h) {
		// Never needed, since needsDecoration returns false.
		return;
	}

	@Override
	public boolean needsDecoration() {
		return false;
	}

	@Override
	public void onImageClicked(int index) {
		// Clicks and taps both go to sendRemotePlay.
		sendRemotePlay(index);
	}

	@Override
	public void onImageTapped(int index) {
		sendRemotePlay(index);
	}

	private void sendRemotePlay(int index) {
		int result = connectionState();
		// 有连接
		if (result == 0) {
			// Connected: the image opens at once.
			startSlideIntent(index);
		} else if (result == -1) {
			// Pending: the index and PLAY are kept so the registerReConnection listener opens the
			// image after a successful connect.
			ViewImageActivity.mPosition = index;
			ViewImageActivity.mLastOperation = ViewImageActivity.LAST_OPERATION.PLAY;
		}
	}

	/**
	 * 切换窗体
	 */
	private void startSlideIntent(int index) {
		Intent intent = new Intent();
		intent.setClass(this, ViewImageActivity.class);
		// The index travels through ViewImageActivity's static fields, not intent extras, so they
		// must be set before changeControlTab.
		ViewImageActivity.IS_NEW_PICTURE = true;
		ViewImageActivity.mPosition = index;
		Main.changeControlTab(this, intent, "tag_image", true);
	}

	@Override
	public void onLayoutComplete(boolean changed) {
		// Skipped while a media broadcast is pending, so mLayoutComplete and the scroll restore
		// wait for the next snapToScreen.
		if (!mUnmount) {
			mLayoutComplete = true;
			GridViewSpecial mGvs = getCurrentView(mWhichScreen);
			mGvs.setSelectedIndex(mSelectedIndex);
			float scrollPosition = getGridViewScrollPosition(mWhichScreen);
			// The first layout after a rebake keeps the grid's start position and clears the flag;
			// later layouts restore the position saved by onScroll, if one exists.
			if (getFirstInvalidateFlag(mWhichScreen)) {
				if (mWhichScreen == IMAGE_CAMERA_SCREEN)
					setFistInvalidateFlag(IMAGE_CAMERA_SCREEN, false);
				else
					setFistInvalidateFlag(IMAGE_EXTERNAL_SCREEN, false);
			} else {
				Log.v(TAG, "====scrollPosition::=" + scrollPosition);
				if (scrollPosition != INVALID_POSITION)
					mGvs.scrollTo(scrollPosition);
			}
		}
	}

	/**
	 * Created as a field initializer, so it exists before onCreate passes it to the loaders.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_IMAGE: {
				Log.i("HXH", String.valueOf(mWhichScreen));
				updateEmptyBackground(mWhichScreen);
				break;
			}
			case UPDATE_IMAGE_DELAY:
				// arg1 holds the index of the screen to switch to.
				snapToScreen(msg.arg1);
				break;
			}
		}
	};

	@Override
	public void onScroll(float scrollPosition) {
		// Saved per screen so each grid restores its own position.
		setGridViewScrollPosition(mWhichScreen, scrollPosition);

	}

	private Bitmap mMissingImageThumbnailBitmap;

	/**
	 * Decodes and scales the placeholder once, at the first requested size; later calls return
	 * that bitmap whatever size they pass, and drawImage scales it into the cell. The unscaled
	 * decode is recycled when scaling produced a new bitmap.
	 */
	public Bitmap getErrorBitmap(IImage image, int width, int height) {
		if (mMissingImageThumbnailBitmap == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.image_bg);
			mMissingImageThumbnailBitmap = Bitmap.createScaledBitmap(bitmap,
					width, height, false);

			if (bitmap != null && bitmap != mMissingImageThumbnailBitmap
					&& !bitmap.isRecycled())
				bitmap.recycle();
		}
		return mMissingImageThumbnailBitmap;
	}

	@Override
	public void drawDefaultImage(Canvas canvas, IImage image, Bitmap b,
			int xPos, int yPos, int w, int h, int cellSpacing, int column) {
		// Draws the bitmap at the cell's top-left corner with no scaling or spacing.
		canvas.drawBitmap(b, xPos, yPos, null);
	}
}

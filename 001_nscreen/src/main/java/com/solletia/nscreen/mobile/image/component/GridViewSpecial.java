package com.solletia.nscreen.mobile.image.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.solletia.nscreen.mobile.dapingmu.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A vertically scrolling grid of the items of an IImageList. The cells are drawn by the
 * DrawAdapter row by row: each row is drawn with the canvas moved to its top, so a cell is
 * handed yPos 0 and reaches down to h. Thumbnails come from the ImageLoader, for the cells on
 * screen first; until one arrives the cell gets the empty bitmap (if one is set). A tap reports
 * onImageTapped, the centre key onImageClicked, and a long press sets index and performs a long
 * click (the context menu).
 */
public class GridViewSpecial extends View {

	public interface Listener {
		void onImageClicked(int index);

		void onImageTapped(int index);

		void onLayoutComplete(boolean changed);

		/** scrollPosition is the pixel offset that scrollTo(float) takes back. */
		void onScroll(float scrollPosition);
	}

	public interface DrawAdapter {
		void drawImage(Canvas canvas, IImage image, Bitmap b, int xPos, int yPos, int w,
				int h, int cellSpacing, int column);

		void drawDecoration(Canvas canvas, IImage image, int xPos, int yPos, int w, int h);

		boolean needsDecoration();

		void drawDefaultImage(Canvas canvas, IImage image, Bitmap b, int xPos, int yPos,
				int w, int h, int cellSpacing, int column);
	}

	/** The cell last tapped, long-pressed or clicked. */
	public int index = -1;

	private final int mColumnNums;
	private final int mSpacing;
	private final int mLeftEdgePadding;
	private int mColumns = 1;
	private int mCellWidth = 1;
	private int mCellHeight = 1;
	private int mSpecWidth;
	private int mSpecHeight;

	private IImageList mImageList;
	private DrawAdapter mDrawAdapter;
	private ImageLoader mLoader;
	private Listener mListener;
	private boolean mRunning;
	private boolean mBeginDrawFromLast;
	private int mSelectedIndex = -1;
	private Bitmap mEmptyBitmap;
	private Bitmap mScaledEmptyBitmap;
	private Drawable mItemBackground;
	private Drawable mSelectedBackground;

	/** Thumbnails by index; a null value is a thumbnail that could not be made. */
	private final HashMap<Integer, Bitmap> mThumbs = new HashMap<Integer, Bitmap>();
	private final HashSet<Integer> mPending = new HashSet<Integer>();
	/** Raised by every reset, so a thumbnail asked for before it is dropped. */
	private int mGeneration;
	private volatile int mStartIndex = -1;
	private volatile int mEndIndex = -1;

	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;

	public GridViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridViewSpecial);
		mColumnNums = Math.max(1, a.getInt(R.styleable.GridViewSpecial_columnNums, 3));
		mSpacing = a.getDimensionPixelSize(R.styleable.GridViewSpecial_intercellSpacing, 0);
		mLeftEdgePadding = a.getDimensionPixelSize(R.styleable.GridViewSpecial_leftEdgePadding, 0);
		a.recycle();
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
		setFocusable(true);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setImageList(IImageList list) {
		mImageList = list;
		resetThumbs();
		requestLayout();
		invalidate();
	}

	public void setDrawAdapter(DrawAdapter adapter) {
		mDrawAdapter = adapter;
	}

	public void setLoader(ImageLoader loader) {
		mLoader = loader;
	}

	/** The next layout scrolls to the last row. */
	public void setBeginDrawFromLast(boolean fromLast) {
		mBeginDrawFromLast = fromLast;
	}

	/** Fixed cell size; the columns are as many as fit across. */
	public void setLayoutSpec(int cellWidth, int cellHeight) {
		mSpecWidth = cellWidth;
		mSpecHeight = cellHeight;
		requestLayout();
	}

	/** The bitmap a cell shows while its thumbnail loads. */
	public void setEmptyBitmapResId(int resId) {
		mEmptyBitmap = BitmapFactory.decodeResource(getResources(), resId);
		mScaledEmptyBitmap = null;
	}

	/** The background drawn under every cell. */
	public void setGridItemBackGroup(int resId) {
		mItemBackground = getResources().getDrawable(resId);
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		invalidate();
	}

	/** Starts (again) drawing the list; every thumbnail is loaded anew. */
	public void start() {
		resetThumbs();
		mRunning = true;
		requestLayout();
		invalidate();
	}

	public void stop() {
		mRunning = false;
		resetThumbs();
		mScroller.forceFinished(true);
		invalidate();
	}

	public void scrollTo(float scrollPosition) {
		scrollTo(0, clampScroll(Math.round(scrollPosition)));
	}

	/** The first cell on screen. */
	public int getStartVisibleIndex() {
		return Math.max(0, mStartIndex);
	}

	/** One past the last cell on screen. */
	public int getEndVisibleIndex() {
		return Math.max(0, mEndIndex);
	}

	/** The items of the list changed: it is requeried and drawn again. Any thread. */
	public void invalidateImageList() {
		IImageList list = mImageList;
		if (list != null) {
			list.invaildateImageList(true);
		}
		resetThumbs();
		post(new Runnable() {
			public void run() {
				requestLayout();
				invalidate();
			}
		});
	}

	/** The item at index changed: it is read and its thumbnail made again. Any thread. */
	public void invalidateImage(int index) {
		IImageList list = mImageList;
		if (list != null) {
			list.invalidateImageCacheAt(index);
		}
		synchronized (mThumbs) {
			mGeneration++;
			mThumbs.remove(index);
			mPending.clear();
		}
		postInvalidate();
	}

	private void resetThumbs() {
		synchronized (mThumbs) {
			mGeneration++;
			mThumbs.clear();
			mPending.clear();
		}
		if (mLoader != null) {
			mLoader.clearQueue();
		}
		mStartIndex = -1;
		mEndIndex = -1;
	}

	private int count() {
		IImageList list = mImageList;
		return list == null ? 0 : list.getCount();
	}

	private int rowPitch() {
		return mCellHeight + mSpacing;
	}

	private int maxScroll() {
		int rows = (count() + mColumns - 1) / mColumns;
		return Math.max(0, mSpacing + rows * rowPitch() - getHeight());
	}

	private int clampScroll(int y) {
		return Math.max(0, Math.min(y, maxScroll()));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - 2 * mLeftEdgePadding;
		if (mSpecWidth > 0) {
			mCellWidth = mSpecWidth;
			mCellHeight = mSpecHeight;
			mColumns = Math.max(1, width / mSpecWidth);
		} else {
			mColumns = mColumnNums;
			mCellWidth = Math.max(1, width / mColumns);
			mCellHeight = mCellWidth;
		}
		mScaledEmptyBitmap = null;
		if (mRunning && mBeginDrawFromLast) {
			mBeginDrawFromLast = false;
			scrollTo(0, maxScroll());
		} else {
			scrollTo(0, clampScroll(getScrollY()));
		}
		if (mListener != null) {
			mListener.onLayoutComplete(changed);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			mListener.onScroll(t);
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		return maxScroll() + getHeight();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, clampScroll(mScroller.getCurrY()));
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = count();
		if (!mRunning || mDrawAdapter == null || count == 0) {
			return;
		}
		int pitch = rowPitch();
		int firstRow = Math.max(0, (getScrollY() - mSpacing) / pitch);
		int lastRow = Math.min((count - 1) / mColumns, (getScrollY() + getHeight()) / pitch);
		setVisible(firstRow * mColumns, Math.min(count, (lastRow + 1) * mColumns));
		for (int row = firstRow; row <= lastRow; row++) {
			canvas.save();
			canvas.translate(0, mSpacing + row * pitch);
			for (int col = 0; col < mColumns; col++) {
				int i = row * mColumns + col;
				if (i >= count) {
					break;
				}
				drawCell(canvas, i, col);
			}
			canvas.restore();
		}
	}

	private void drawCell(Canvas canvas, int i, int col) {
		IImage image = mImageList.getImageAt(i);
		int x = mLeftEdgePadding + col * mCellWidth;
		int w = mCellWidth;
		int h = mCellHeight;
		Drawable bg = mItemBackground;
		if (i == mSelectedIndex) {
			if (mSelectedBackground == null) {
				mSelectedBackground = getResources().getDrawable(R.drawable.gridview_selected_bg);
			}
			bg = mSelectedBackground;
		}
		if (bg != null) {
			bg.setBounds(x, 0, x + w, h);
			bg.draw(canvas);
		}
		boolean loaded;
		Bitmap b;
		synchronized (mThumbs) {
			loaded = mThumbs.containsKey(i);
			b = mThumbs.get(i);
		}
		if (loaded) {
			mDrawAdapter.drawImage(canvas, image, b, x, 0, w, h, mSpacing, col);
		} else {
			requestThumb(i, image);
			if (mEmptyBitmap != null) {
				if (mScaledEmptyBitmap == null) {
					mScaledEmptyBitmap = Bitmap.createScaledBitmap(mEmptyBitmap, w, h, true);
				}
				mDrawAdapter.drawDefaultImage(canvas, image, mScaledEmptyBitmap, x, 0, w, h,
						mSpacing, col);
			}
		}
		if (image != null && mDrawAdapter.needsDecoration()) {
			mDrawAdapter.drawDecoration(canvas, image, x, 0, w, h);
		}
	}

	/**
	 * When the cells on screen change, the requests for the others are dropped and the
	 * thumbnails more than two screens away are let go.
	 */
	private void setVisible(int start, int end) {
		if (start == mStartIndex && end == mEndIndex) {
			return;
		}
		mStartIndex = start;
		mEndIndex = end;
		if (mLoader != null) {
			mLoader.clearQueue();
		}
		int keep = 2 * (end - start);
		synchronized (mThumbs) {
			mPending.clear();
			Iterator<Integer> it = mThumbs.keySet().iterator();
			while (it.hasNext()) {
				int i = it.next();
				if (i < start - keep || i >= end + keep) {
					it.remove();
				}
			}
		}
	}

	private void requestThumb(final int i, IImage image) {
		final int generation;
		synchronized (mThumbs) {
			if (image == null || mLoader == null) {
				mThumbs.put(i, null);
				return;
			}
			if (!mPending.add(i)) {
				return;
			}
			generation = mGeneration;
		}
		mLoader.getBitmap(image, new ImageLoader.LoadedCallback() {
			public void run(Bitmap result) {
				synchronized (mThumbs) {
					if (generation != mGeneration) {
						return;
					}
					mPending.remove(i);
					mThumbs.put(i, result);
				}
				postInvalidate();
			}
		});
	}

	/** The cell under (x, y) of the view, or -1. */
	private int indexAt(float x, float y) {
		int cy = (int) y + getScrollY() - mSpacing;
		int cx = (int) x - mLeftEdgePadding;
		if (cy < 0 || cx < 0 || cx >= mColumns * mCellWidth) {
			return -1;
		}
		int i = (cy / rowPitch()) * mColumns + cx / mCellWidth;
		return i < count() ? i : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mRunning) {
			return super.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			scrollTo(0, clampScroll(getScrollY() + (int) dy));
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			mScroller.fling(0, getScrollY(), 0, -(int) vy, 0, 0, 0, maxScroll());
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int i = indexAt(e.getX(), e.getY());
			if (i >= 0) {
				index = i;
				if (mListener != null) {
					mListener.onImageTapped(i);
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int i = indexAt(e.getX(), e.getY());
			if (i >= 0) {
				index = i;
				performLongClick();
			}
		}
	}

	/** The arrow keys move the selection, the centre key clicks it. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int count = count();
		if (!mRunning || count == 0) {
			return super.onKeyDown(keyCode, event);
		}
		int sel = mSelectedIndex;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (sel >= 0 && sel < count) {
				index = sel;
				if (mListener != null) {
					mListener.onImageClicked(sel);
				}
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			sel--;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			sel++;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			sel -= mColumns;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			sel += mColumns;
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		if (mSelectedIndex < 0) {
			sel = getStartVisibleIndex();
		}
		sel = Math.max(0, Math.min(sel, count - 1));
		setSelectedIndex(sel);
		int top = mSpacing + (sel / mColumns) * rowPitch();
		if (top < getScrollY()) {
			scrollTo(0, clampScroll(top - mSpacing));
		} else if (top + mCellHeight > getScrollY() + getHeight()) {
			scrollTo(0, clampScroll(top + mCellHeight + mSpacing - getHeight()));
		}
		return true;
	}
}

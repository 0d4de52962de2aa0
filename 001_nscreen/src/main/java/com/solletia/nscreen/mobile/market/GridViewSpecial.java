package com.solletia.nscreen.mobile.market;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.utils.SyncImageLoader;

import java.util.List;

/**
 * 横向滚动的截图条：每列一张图，由ImageBlockManager按列加载、绘制，
 * 单元尺寸取自 detail_gallery_item_width/height/spacing
 */
public class GridViewSpecial extends View {

	public interface Listener {
		void onImageClicked(int index);

		void onImageTapped(int index);

		void onLayoutComplete(boolean changed);

		void onScroll(float scrollPosition);
	}

	public interface DrawAdapter {
		void drawImage(Canvas canvas, Bitmap b, int xPos, int yPos, int w, int h);

		void drawDecoration(Canvas canvas, int xPos, int yPos, int w, int h);

		boolean needsDecoration();
	}

	static class LayoutSpec {
		int mCellWidth;
		int mCellHeight;
		int mHorizontalCellSpacing;
		int mBottomEdgePadding;
	}

	/** 每列的图片数 */
	private static final int ROWS = 1;

	private final LayoutSpec mSpec = new LayoutSpec();
	private final int mBlockWidth;
	private final int mBlockHeight;
	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;

	private Listener mListener;
	private DrawAdapter mDrawAdapter;
	private SyncImageLoader mLoader;
	private List<String> mImageList;
	private ImageBlockManager mImageBlockManager;
	private int mMaxScrollX = 0;
	private int mCurrentSelection = -1;

	private final Runnable mRedrawCallback = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public GridViewSpecial(Context context) {
		this(context, null);
	}

	public GridViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		mSpec.mCellWidth = res.getDimensionPixelSize(R.dimen.detail_gallery_item_width);
		mSpec.mCellHeight = res.getDimensionPixelSize(R.dimen.detail_gallery_item_height);
		mSpec.mHorizontalCellSpacing = res.getDimensionPixelSize(R.dimen.detail_gallery_item_spacing);
		mSpec.mBottomEdgePadding = mSpec.mHorizontalCellSpacing;
		mBlockWidth = mSpec.mHorizontalCellSpacing + mSpec.mCellWidth;
		mBlockHeight = mSpec.mBottomEdgePadding + (mSpec.mCellHeight + mSpec.mHorizontalCellSpacing) * ROWS;
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				moveTo(getScrollX() + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int index = indexAt((int) e.getX() + getScrollX(), (int) e.getY());
				if (index >= 0) {
					mCurrentSelection = index;
					if (mListener != null) {
						mListener.onImageTapped(index);
					}
				}
				return true;
			}
		});
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setDrawAdapter(DrawAdapter adapter) {
		mDrawAdapter = adapter;
	}

	public void setLoader(SyncImageLoader loader) {
		mLoader = loader;
	}

	public void setImageList(List<String> imageList) {
		mImageList = imageList;
	}

	/**
	 * 开始加载、显示图片列表
	 */
	public void start() {
		if (mImageBlockManager == null) {
			mImageBlockManager = new ImageBlockManager(getContext(), mRedrawCallback, mImageList, mLoader,
					mDrawAdapter, mSpec, ROWS, mBlockHeight, null);
		}
		requestLayout();
		updateVisibleColumns();
		invalidate();
	}

	/**
	 * 停止加载并释放缓存的图片
	 */
	public void stop() {
		mScroller.forceFinished(true);
		if (mImageBlockManager != null) {
			mImageBlockManager.recycle();
			mImageBlockManager = null;
		}
	}

	public int getCurrentSelection() {
		return mCurrentSelection;
	}

	/**
	 * 滚动到相对位置（0 最左，1 最右）
	 */
	public void scrollTo(float scrollPosition) {
		moveTo(Math.round(scrollPosition * mMaxScrollX));
	}

	/**
	 * 滚动到使第index张图完整可见
	 */
	public void scrollToVisible(int index) {
		if (index < 0 || index >= getCount()) {
			return;
		}
		int left = (index / ROWS) * mBlockWidth;
		int right = left + mBlockWidth + mSpec.mHorizontalCellSpacing;
		if (left < getScrollX()) {
			moveTo(left);
		} else if (right > getScrollX() + getWidth()) {
			moveTo(right - getWidth());
		}
	}

	private int getCount() {
		return mImageList == null ? 0 : mImageList.size();
	}

	private int getColumns() {
		return (getCount() + ROWS - 1) / ROWS;
	}

	private void moveTo(int x) {
		scrollTo(Math.max(0, Math.min(x, mMaxScrollX)), 0);
	}

	/** 内容坐标处的图片序号，不在图片上时为 -1 */
	private int indexAt(int x, int y) {
		int column = x / mBlockWidth;
		int row = (y - mSpec.mBottomEdgePadding) / (mSpec.mCellHeight + mSpec.mHorizontalCellSpacing);
		if (x < 0 || x % mBlockWidth < mSpec.mHorizontalCellSpacing || y < mSpec.mBottomEdgePadding
				|| row >= ROWS || (y - mSpec.mBottomEdgePadding) % (mSpec.mCellHeight + mSpec.mHorizontalCellSpacing) >= mSpec.mCellHeight) {
			return -1;
		}
		int index = column * ROWS + row;
		return index < getCount() ? index : -1;
	}

	private void updateVisibleColumns() {
		if (mImageBlockManager != null) {
			int start = Math.min(getScrollX() / mBlockWidth, getColumns());
			int end = Math.min((getScrollX() + getWidth() + mBlockWidth - 1) / mBlockWidth, getColumns());
			mImageBlockManager.setVisibleCloumn(start, Math.max(start, end));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(mBlockHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int contentWidth = getColumns() * mBlockWidth + mSpec.mHorizontalCellSpacing;
		mMaxScrollX = Math.max(0, contentWidth - getWidth());
		moveTo(getScrollX());
		updateVisibleColumns();
		if (mListener != null) {
			mListener.onLayoutComplete(changed);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateVisibleColumns();
		if (mListener != null) {
			mListener.onScroll(mMaxScrollX == 0 ? 0f : (float) getScrollX() / mMaxScrollX);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			moveTo(mScroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
				&& mCurrentSelection >= 0 && mListener != null) {
			mListener.onImageClicked(mCurrentSelection);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mImageBlockManager == null) {
			return;
		}
		mImageBlockManager.doDraw(canvas, getWidth(), getHeight(), getScrollX());
		if (mDrawAdapter.needsDecoration()) {
			int end = Math.min((getScrollX() + getWidth()) / mBlockWidth + 1, getColumns());
			for (int column = getScrollX() / mBlockWidth; column < end; column++) {
				for (int row = 0; row < ROWS && column * ROWS + row < getCount(); row++) {
					mDrawAdapter.drawDecoration(canvas, column * mBlockWidth + mSpec.mHorizontalCellSpacing,
							mSpec.mBottomEdgePadding + (mSpec.mCellHeight + mSpec.mHorizontalCellSpacing) * row,
							mSpec.mCellWidth, mSpec.mCellHeight);
				}
			}
		}
	}
}

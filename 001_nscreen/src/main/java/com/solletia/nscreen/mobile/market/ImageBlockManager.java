package com.solletia.nscreen.mobile.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.utils.SyncImageLoader;
import com.solletia.nscreen.mobile.market.utils.Util;

import java.util.HashMap;
import java.util.List;

class ImageBlockManager {
	private static final int CACHE_ROWS = 30;  // The maximum cache row number is 30

	// Image drawing manager class private context
	private Context mContext;   // Save to get the context

	private final SyncImageLoader mLoader;  // Image loader
	private final GridViewSpecial.LayoutSpec mSpec;  // Arrangement parameters
	private final GridViewSpecial.DrawAdapter mDrawAdapter;    // Representing the drawing adapter

	private final int mBlockWidth;          // A pixel wide bitmap
	private final int mBlockHeight;         // A pixel high bitmap
	private final int mColumns;             // The number of total blocks (bitmap)
	private final int mCount;               // Save the number of pictures
	private final int mRows;                // Save the number of pictures per column (bitmap)

	private final HashMap<Integer, ImageBlock> mCache;  // Blocks currently cached, keyed by column
	private HashMap<Integer, Integer> mCacheMap = new HashMap<Integer, Integer>();  // Positions whose image has already been loaded
	private final List<String> mImageList;  // Defines the image list
	private final Runnable mRedrawCallback; // Restore the callback redraw interface

	private int mStartColumn = 0;   // Save the view of the first column (it is included)
	private int mEndColumn = 0;     // Save the view of the last column (not included)

	static final int REQUESTS_HIGH = 6;     // The upper limit of the download thread of the load queue
	static final int REQUESTS_LOW = 3;      // The upper limit of the load queue for the loading thread
	Paint mBackgroundPaint;  // Background paint
	private Bitmap mDefaultBitmap;					// Default Bitmap
	int mPendingRequest;    // Save the current number of Row image being loaded (up to the block * the number of mRows)

	ImageBlockManager(
			Context context,
			Runnable redrawCallback,
			List<String> imageList,
			SyncImageLoader loader,
			GridViewSpecial.DrawAdapter drawer,
			GridViewSpecial.LayoutSpec spec,
			int rows,
			int blockHeight,
			Bitmap outline)
	{
		mRedrawCallback = redrawCallback;   // The callback for the redraw method
		mImageList = imageList;     // Picture file source list
		mLoader = loader;           // Picture background loader
		mDrawAdapter = drawer;      // Drawing adapter
		mSpec = spec;               // Layout parameters of the list
		mBlockHeight = blockHeight; // Set the image height for each block (bitmap)

		// horizontal horizontalSpacing
		mBlockWidth = mSpec.mHorizontalCellSpacing + mSpec.mCellWidth;
		mCount = imageList.size();

		// Number of columns assigned by the number of pictures and the number of images per column
		mColumns = (mCount + rows - 1) / rows;
		mRows = rows;
		mCache = new HashMap<Integer, ImageBlock>();
		mPendingRequest = 0;       // Initialize current number of tasks is 0
		mContext = context;
		initGraphics();     // Initialize charting related parameters
	}

	/**
	 * Set the range for viewing and redraw
	 * @param start
	 * @param end
	 */
	public void setVisibleCloumn(int start, int end)
	{
		if (start != mStartColumn || end != mEndColumn) {
			mStartColumn = start;
			mEndColumn = end;
			startLoading();
		}
	}

	/**
	 * Start loading the picture, only display the part whether to load the picture
	 */
	private void startLoading()
	{
		continueLoading();
	}

	private void continueLoading()
	{
		// Limit the number of concurrent loads
		if (mPendingRequest >= REQUESTS_LOW) return;
		// First load the visible part of each column
		for (int i = mStartColumn; i < mEndColumn; ++i) {
			if (scanOne(i)) return;
		}

		// Load cache part
		int d = (CACHE_ROWS-(mEndColumn-mStartColumn))/2;	// Take a nearest space
		for (int i=1; i<=d; i++) {
			int f1 = mEndColumn-1+i;
			int f2 = mStartColumn-i;

			if ((f1>=mColumns && f2<0) || (f1<mColumns && scanOne(f1)) || (f2>=0 && scanOne(f2))) return;
		}
	}

	private boolean scanOne(int i)
	{
		mPendingRequest += tryToLoad(i);
		if (mPendingRequest >= REQUESTS_HIGH) return true;
		return false;
	}

	private int tryToLoad(int column)
	{
		Util.Assert(column >= 0 && column < mColumns);
		ImageBlock blk = mCache.get(column);
		if (blk == null) {      // If the block is null then re-create a
			blk = getEmptyBlock();    // Try to recycle the unused block
			blk.setColumn(column);  // Set up the column cache
			blk.invalidate();       // Invalidation marker
			mCache.put(column, blk);
		}
		return blk.loadImages();        // Continue to load
	}

	/**
	 * Get the free memory not currently in use the cache
	 * @return
	 */
    private ImageBlock getEmptyBlock()
	{
    	if (mCache.size() >= CACHE_ROWS) {
    		// If the current picture buffer column was the largest distance from the visible (the beginning of the cache list)
    		// Recycling can not occupy the largest free memory column
    		int maxValue = -1;
    	    int found = -1;
    		for (Integer i : mCache.keySet()) {
    			if (mCache.get(i).hasPendingRequests()) continue;  // If there is a pending request there is no recycling
    	    	int d;
    	    	if (i >= mEndColumn) {
    	    		d = i - mEndColumn;
    	    	} else if (i < mStartColumn){
    	    		d = mStartColumn - i;
    	    	} else {
    	    		continue;
    	    	}

				if (d > maxValue) {
    	    		maxValue = d;
    	    		found = i;
    	    	}
    	    }
    	    return mCache.remove(found);
    	}
    	return new ImageBlock(mContext);
    }


	public void invalidateImage(int index)
	{
		int row = index / mRows;
		int col = index -  mRows* row;
		ImageBlock blk = mCache.get(row);
		if (blk != null) {
			if ((blk.mCompletedMask & (1<<col)) != 0) {
				blk.mCompletedMask &= ~(1<<col);
			}
			startLoading();
		}
	}

	public void recycle()
	{
		for (final ImageBlock v : mCache.values()) {
			v.recycle();        // Iterator traversal free image memory
		}
		mCache.clear();
		mDefaultBitmap.recycle();
	}

	public void doDraw(Canvas canvas, int width, int height, int xOffset)
	{
		final int blkWidth = mBlockWidth;
		int startColumn;
		// Round down for negative offsets
		if (xOffset < 0) {
			startColumn = (xOffset - blkWidth + 1) / blkWidth;
		} else {
			startColumn = xOffset/blkWidth;
		}
		int size = mColumns;
		for (int i = startColumn; i <= size-1; i++) {
			int xPos = i*blkWidth;
			if (xPos >= xOffset + width) break;

			int yPos = 0;
			ImageBlock blk = mCache.get(i);
			if (blk != null) {
				blk.doDraw(canvas, xPos, yPos);
			} else {
				drawEmptyBlock(canvas,xPos, yPos, i);
			}
		}
	}

	private int numRows(int column)
	{
		int size = Math.min(mRows, mCount - mRows*column);
		return size;
	}

    private void drawEmptyBlock(Canvas canvas, int xPos, int yPos, int blk)
	{
		canvas.drawRect(xPos, yPos, xPos + mBlockWidth, yPos + mBlockHeight, mBackgroundPaint);
		int x, y;
		x = xPos + mSpec.mBottomEdgePadding;
		y = yPos + mSpec.mHorizontalCellSpacing;
		int row = numRows(blk);
	}

	/**
	 * Initialize the relevant parameters
	 */
	private void initGraphics()
	{
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		mBackgroundPaint.setColor(0xFF303030);
		mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.market_app_default_snapshot);

	}

	private class ImageBlock {    // One column of images drawn into a bitmap
		private Bitmap mBitmap;				// Bitmap buffer
		private final Canvas mCanvas;               // Brush drawing area

		private int mColumn;        // The column code (note not the block number)
		private int mCompletedMask;	    		// Has been completed image mark
		private int mRequestedMask;	    		// Have a request to download the bitmap marking

		public ImageBlock(Context context)
		{
			try {
				mBitmap = Bitmap.createBitmap(mBlockWidth, mBlockHeight, Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				//create more memory by GC
				System.gc();
				mBitmap = Bitmap.createBitmap(mBlockWidth, mBlockHeight, Bitmap.Config.RGB_565);
			}
			mCanvas = new Canvas(mBitmap);
			mColumn = -1;
		}

		public void setColumn(int column)
		{
			mColumn = column;
		}

		public void invalidate()
		{
			mCompletedMask = 0;
		}

		public void recycle()
		{
			cancelAllRequests();
			mBitmap.recycle(); // Release memory
			mBitmap = null;
		}

		private boolean isVisible()
		{
			return (mColumn >= mStartColumn && mColumn < mEndColumn);
		}

		public int loadImages()
		{
			Assert(mColumn != -1);
			int retVal = 0;
			int rows = numRows(mColumn);
			int blockMask = (1<<rows)-1;  // Total switch
			int needMask = blockMask & ~(mCompletedMask | mRequestedMask);

			if (needMask != 0) {
				int offset = mColumn*mRows;

				// Restore load class for the current state (start)
				mLoader.restore();

				for (int i=0; i<rows; i++) {
					if ((needMask & (1<<i)) == 0) continue;
					int pos = offset+i;
					mCacheMap.remove(pos);
					final String Url = mImageList.get(pos);
					final int rowFinal = i;
					// Call the picture load class start asynchronous loading picture
					mLoader.loadImage(pos, Url, new SyncImageLoader.OnImageLoadListener() {
						/**
						 * This method is called when the picture after the picture is loaded and passed the picture as a parameter to the callback
						 */
						@Override
						public void onImageLoad(Integer t, Drawable drawable) {
							if (!mCacheMap.containsKey(t)) {//不在缓存中
								if (drawable != null)
									mCacheMap.put(t, t);

								loadImageDone(drawable, rowFinal);
							}
						}

						/**
						 * This method is called when the picture loading fails
						 */
						@Override
						public void onError(Integer t) {
							if (!mCacheMap.containsKey(t)) { //不在缓存中
								loadImageDone(null, rowFinal);
							}
						}
					});

					mRequestedMask |= (1<<i);
					retVal ++;  // The number of contemporary requests
				}
			}
			return retVal;
		}

		public boolean hasPendingRequests()
		{
			return mRequestedMask != 0;
		}

		// The callback column after each image is loaded: relative to the first column of offset
		private void loadImageDone(Drawable drawable, int row)
		{
			if (null == mBitmap) {
				return;
			}
			final int yGap = mSpec.mHorizontalCellSpacing;  // Bitmap interval = image spacing
			final int xGap = mSpec.mBottomEdgePadding;      // bottom = the bottom of the picture spacing


			final int yPos = xGap + (yGap + mSpec.mCellHeight) * row; // relative to the xGap
			final int xPos = yGap;    // relative to the yGap

			Bitmap bitmap = drawable == null ? mDefaultBitmap : ((BitmapDrawable)drawable).getBitmap();

			drawBitmap(bitmap, xPos, yPos);
			if(drawable != null && bitmap != null){
				bitmap.recycle();
			}

			int bit = 1<<row;
			Assert((mCompletedMask & bit) == 0);
			Assert((mRequestedMask & bit) != 0);
			mRequestedMask &= ~bit;
			mCompletedMask |= bit;
			mPendingRequest--;

			if (isVisible()) {  // If visible then redraw the view
				mRedrawCallback.run();
			}
			continueLoading();
		}

		private void drawBitmap(Bitmap b, int xPos, int yPos)
		{
			mDrawAdapter.drawImage(mCanvas, b, xPos, yPos, mSpec.mCellWidth, mSpec.mCellHeight);
		}

		/**
		 * Draw this block onto the canvas at the given offset
		 * @param canvas
		 * @param xOffset
		 * @param yOffset
		 */
		public void doDraw(Canvas canvas, int xOffset, int yOffset)
		{
			int rows = numRows(mColumn);

			if (rows == mRows) {
				canvas.drawBitmap(mBitmap, xOffset, yOffset, null);
			} else {
				canvas.drawRect(xOffset, yOffset, xOffset + mBlockWidth, yOffset + mBlockHeight, mBackgroundPaint);
				int h = mSpec.mBottomEdgePadding + (mSpec.mCellHeight+mSpec.mHorizontalCellSpacing)*rows;
				Rect s = new Rect(0, 0, mBlockWidth, h);
				Rect d = new Rect(s);
				d.offset(xOffset, yOffset);
				canvas.drawBitmap(mBitmap, s, d, null);
			}
			rows = (1<<rows)-1;  // Total switch
			int needMask = rows & ~mCompletedMask;
		}

		public void cancelRequest(int row)
		{
			int bit = 1<<row;
			Assert((mRequestedMask & bit) != 0);
			mRequestedMask &= ~bit;
			mPendingRequest--;
		}

		public void Assert(boolean cond)
		{
			if(!cond){
			}
		}

		private void cancelAllRequests()
		{
			mLoader.lock();
			for (int i=0; i < mRows; ++i) {
				int bit = 1<<i;
				if ((mRequestedMask & bit) != 0) {
					mRequestedMask &= ~bit;
					mPendingRequest--;
				}
			}
		}
	}
}

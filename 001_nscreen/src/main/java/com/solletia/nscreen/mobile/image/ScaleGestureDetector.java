package com.solletia.nscreen.mobile.image;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detection for the photo viewer, on the platform's detector. It also keeps where the two
 * fingers are: the top finger is the one nearer the top of the view.
 */
public class ScaleGestureDetector {

	public interface OnScaleGestureListener {
		boolean onScaleBegin(ScaleGestureDetector detector);

		boolean onScale(ScaleGestureDetector detector);

		/** cancel is true when the gesture was broken off (ACTION_CANCEL). */
		void onScaleEnd(ScaleGestureDetector detector, boolean cancel);
	}

	private final android.view.ScaleGestureDetector mDetector;
	private final OnScaleGestureListener mListener;
	private float mScaleFactor = 1.0f;
	private float mTopX, mTopY, mBottomX, mBottomY;
	private boolean mCancel;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		mListener = listener;
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {
					public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
						mScaleFactor = 1.0f;
						return mListener.onScaleBegin(ScaleGestureDetector.this);
					}

					public boolean onScale(android.view.ScaleGestureDetector d) {
						mScaleFactor = d.getScaleFactor();
						return mListener.onScale(ScaleGestureDetector.this);
					}

					public void onScaleEnd(android.view.ScaleGestureDetector d) {
						mListener.onScaleEnd(ScaleGestureDetector.this, mCancel);
					}
				});
		// Two fingers only: a double tap is the viewer's own zoom step.
		mDetector.setQuickScaleEnabled(false);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			boolean firstOnTop = event.getY(0) <= event.getY(1);
			int top = firstOnTop ? 0 : 1;
			int bottom = firstOnTop ? 1 : 0;
			mTopX = event.getX(top);
			mTopY = event.getY(top);
			mBottomX = event.getX(bottom);
			mBottomY = event.getY(bottom);
		}
		mCancel = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
		return mDetector.onTouchEvent(event);
	}

	/** The change of the finger span since the last onScale. */
	public float getScaleFactor() {
		return mScaleFactor;
	}

	public float getTopFingerX() {
		return mTopX;
	}

	public float getTopFingerY() {
		return mTopY;
	}

	public float getBottomFingerX() {
		return mBottomX;
	}

	public float getBottomFingerY() {
		return mBottomY;
	}
}

/*
 * Shows or hides the delete icon on each grid cell currently attached to the view. The adapter
 * reads the shared long-press flag to decide whether cells with id -1 are hidden.
 */
package com.solletia.nscreen.mobile.navi.adapter.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class QvodGridView extends GridView {
	private static final String TAG = "QvodGridView";

	/**
	 * Position of the delete icon inside each cell, so every child must be a ViewGroup with at
	 * least three children.
	 */
	public static int ITEM_DELETE_ICON_INDEX = 2;

	private Context mContext;

	/**
	 * Static, so it is shared by every instance and read directly by QvodGridViewAdapter.
	 */
	public static boolean mLongPress = false;

	public QvodGridView(Context context) {
		super(context);
		init(context);
	}

	public QvodGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QvodGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
	}
	
	/**
	 * Only isLongClick is used. Cells that scroll into view later take their delete-icon
	 * visibility from the adapter instead.
	 */
	public void setGridViewItemLongClick(boolean isLongClick, int position,
			long id, View view) {
		int childCount = getChildCount();
		Log.v(TAG, "=========long click::::childCount::=" + childCount);
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			setGridItemClick(child, isLongClick);
		}
	}

	/**
	 * Throws ClassCastException if a cell is not a ViewGroup.
	 */
	private void setGridItemClick(View view , final boolean isLongClk) {
		ViewGroup vg = (ViewGroup) view;
		final View deleteView = vg.getChildAt(ITEM_DELETE_ICON_INDEX);
		deleteView.setVisibility(isLongClk ? View.VISIBLE : View.INVISIBLE);
	}
}

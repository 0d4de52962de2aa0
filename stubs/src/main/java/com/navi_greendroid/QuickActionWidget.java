/*
 * Stand-in for the GreenDroid QuickAction widgets (com.navi_greendroid), which no registry serves:
 * only the members the phone app calls, written from its callers.
 */
package com.navi_greendroid;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * Popup window offering quick actions; a click reports the action's position and closes it.
 */
public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	private OnQuickActionClickListener mListener;

	public QuickActionWidget(Context context) {
		super(context);
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	protected void onQuickActionClicked(int position) {
		if (mListener != null) {
			mListener.onQuickActionClicked(this, position);
		}
		dismiss();
	}
}

package com.solletia.nscreen.mobile.navi.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tab strip of TagMain: holds the tab buttons, one for each open page.
 */
public class TabRelativeLayout extends RelativeLayout {
	public TabRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

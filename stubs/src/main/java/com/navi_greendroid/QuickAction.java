/*
 * Stand-in for the GreenDroid QuickAction widgets (com.navi_greendroid), which no registry serves:
 * only the members the phone app calls, written from its callers.
 */
package com.navi_greendroid;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of a quick action popup: an icon and a title.
 */
public class QuickAction {
	public final Drawable mDrawable;
	public final CharSequence mTitle;

	public QuickAction(Context ctx, int drawableId, int titleId) {
		mDrawable = ctx.getResources().getDrawable(drawableId, ctx.getTheme());
		mTitle = ctx.getText(titleId);
	}
}

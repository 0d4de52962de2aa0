package com.solletia.nscreen.mobile.navi.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the slide animations of the bottom bar.
 */
public class AnimationManager {
	private static final long DURATION = 300;
	private static AnimationManager sInstance;

	public static synchronized AnimationManager getInstance() {
		if (sInstance == null) {
			sInstance = new AnimationManager();
		}
		return sInstance;
	}

	/** Slides the bar up from below its place. */
	public Animation getBottomBarShowAnimation() {
		return slide(1f, 0f);
	}

	/** Slides the bar down out of its place. */
	public Animation getBottomBarHideAnimation() {
		return slide(0f, 1f);
	}

	private Animation slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		return animation;
	}
}

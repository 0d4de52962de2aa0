package com.solletia.nscreen.mobile.market.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.solletia.nscreen.mobile.dapingmu.R;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 管理市场各标签页的视图栈：每个标签一个栈，栈顶是显示在容器中的一屏。
 * 进入新的一屏向左滑入，返回时向右滑出。
 */
public class ViewStrategy {
	private final Activity mActivity;
	private final FrameLayout mContainer;
	private final HashMap<Integer, LinkedList<AbstractView>> mTabs = new HashMap<Integer, LinkedList<AbstractView>>();
	private int mCurrentTab = -1;
	private boolean mAnimationOver = true;

	public ViewStrategy(Activity activity, FrameLayout container) {
		mActivity = activity;
		mContainer = container;
	}

	public void addTab(int tabId) {
		if (!mTabs.containsKey(tabId)) {
			mTabs.put(tabId, new LinkedList<AbstractView>());
		}
	}

	/**
	 * 标签栈中第一个属于viewClass的视图，没有则为null
	 */
	public AbstractView getView(int tabId, Class<?> viewClass) {
		LinkedList<AbstractView> views = mTabs.get(tabId);
		if (views != null) {
			for (AbstractView view : views) {
				if (viewClass.isInstance(view)) {
					return view;
				}
			}
		}
		return null;
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	public boolean isAnimationOver() {
		return mAnimationOver;
	}

	public int getTabViewCount(int tabId) {
		LinkedList<AbstractView> views = mTabs.get(tabId);
		return views == null ? 0 : views.size();
	}

	/**
	 * 切换到标签tabId，并把view放到该标签栈顶显示
	 */
	public void switchToTab(int tabId, AbstractView view, boolean animate) {
		AbstractView old = getCurrentView();
		addTab(tabId);
		view.initializeIfNecessary();
		mTabs.get(tabId).add(view);
		mCurrentTab = tabId;
		show(view, old, animate, true, false);
	}

	/**
	 * 切换到标签tabId，显示其栈顶视图
	 */
	public void switchToTab(int tabId, boolean animate) {
		AbstractView old = getCurrentView();
		mCurrentTab = tabId;
		AbstractView view = getCurrentView();
		if (view != null) {
			show(view, old, animate, true, false);
		}
	}

	/**
	 * 在当前标签中进入新的一屏
	 */
	public void bringViewIn(AbstractView view, boolean animate) {
		AbstractView old = getCurrentView();
		view.initializeIfNecessary();
		mTabs.get(mCurrentTab).add(view);
		show(view, old, animate, true, false);
	}

	/**
	 * 返回当前标签的上一屏；已在第一屏时返回false
	 */
	public boolean backToPreviousView() {
		LinkedList<AbstractView> views = mTabs.get(mCurrentTab);
		if (views == null || views.size() <= 1) {
			return false;
		}
		AbstractView old = views.removeLast();
		show(views.getLast(), old, true, false, true);
		return true;
	}

	public AbstractView getCurrentView() {
		LinkedList<AbstractView> views = mTabs.get(mCurrentTab);
		return (views == null || views.isEmpty()) ? null : views.getLast();
	}

	public void onResume() {
		AbstractView view = getCurrentView();
		if (view != null) {
			view.onResume();
		}
	}

	/**
	 * 显示in，隐藏out（discardOut时从容器移除）；forward决定滑动方向
	 */
	private void show(AbstractView in, AbstractView out, boolean animate, boolean forward,
			final boolean discardOut) {
		View inView = in.getContentView();
		if (inView.getParent() == null) {
			mContainer.addView(inView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		inView.setVisibility(View.VISIBLE);
		final View outView = (out == null || out == in) ? null : out.getContentView();
		if (outView != null && animate) {
			mAnimationOver = false;
			Animation inAnimation = AnimationUtils.loadAnimation(mActivity,
					forward ? R.anim.slide_left_in : R.anim.slide_right_in);
			inAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					hide(outView, discardOut);
					mAnimationOver = true;
				}
			});
			outView.startAnimation(AnimationUtils.loadAnimation(mActivity,
					forward ? R.anim.slide_left_out : R.anim.slide_right_out));
			inView.startAnimation(inAnimation);
		} else if (outView != null) {
			hide(outView, discardOut);
		}
		in.onViewIn();
	}

	private void hide(View view, boolean discard) {
		if (discard) {
			mContainer.removeView(view);
		} else {
			view.setVisibility(View.GONE);
		}
	}
}

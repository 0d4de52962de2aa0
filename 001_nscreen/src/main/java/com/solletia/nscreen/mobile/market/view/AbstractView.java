package com.solletia.nscreen.mobile.market.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * 市场标签页中的一屏内容（不是android View）：getParent()建立根视图，enrichContent()绑定控件，
 * 之后onFinishInit()开始加载；由ViewStrategy显示、切换
 */
public abstract class AbstractView {
	private final Activity mActivity;
	private View mContentView;
	private boolean mInitialized = false;

	public AbstractView(Activity activity) {
		mActivity = activity;
	}

	/** 在根视图中查找并设置控件 */
	public abstract void enrichContent(View root);

	/** 建立根视图 */
	protected abstract View getParent();

	protected View inflate(int layoutId) {
		return LayoutInflater.from(mActivity).inflate(layoutId, null);
	}

	/**
	 * 首次使用时建立并初始化，只执行一次
	 */
	public void initializeIfNecessary() {
		if (!mInitialized) {
			mContentView = getParent();
			enrichContent(mContentView);
			onFinishInit();
		}
	}

	/** 初始化完成；子类在此开始请求数据 */
	protected void onFinishInit() {
		mInitialized = true;
	}

	/** 成为当前显示的一屏时调用 */
	protected void onViewIn() {
		mContentView.requestFocus();
	}

	/** 所在Activity恢复时调用 */
	protected void onResume() {
		mContentView.invalidate();
	}

	/** 处理上下文菜单项，返回是否已处理 */
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	protected Activity getActivity() {
		return mActivity;
	}

	/** 根视图，initializeIfNecessary()之前为null */
	public View getContentView() {
		return mContentView;
	}
}

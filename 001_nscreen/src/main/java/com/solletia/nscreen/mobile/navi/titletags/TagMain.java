/*
 * Runs a strip of tab buttons inside an ActivityGroup, where each tab's page is a child activity
 * started through the local activity manager and keyed by its website URL. The static maps btns
 * and acts and the static currentTabUUID hold the tab state. onCreate resets that state and opens
 * the tab described by mOpenTabItem, and onResume then either selects that tab or adds it. Adding,
 * clicking and closing a tab are each reported to the peer side through RemoteNaviUtils or
 * PeerClientAdapter. A broadcast receiver drops every tab on close or exit and records whether the
 * screen is on or off.
 */
package com.solletia.nscreen.mobile.navi.titletags;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.model.items.TabItem;
import com.solletia.nscreen.mobile.navi.ui.activities.ControlActivity;
import com.solletia.nscreen.mobile.navi.ui.components.TabRelativeLayout;
import com.solletia.nscreen.mobile.navi.utils.RemoteNaviUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class TagMain extends ActivityGroup {

	public static final String TAB_CLOASE_ACTION = "tab_close_action";

	public static final String NAVI_EXIT_ACTION = "navi_exit_action";

	/**
	 * 存放Activity集合，以标签key为索引
	 */
	public static LinkedHashMap<String, Activity> acts = new LinkedHashMap<String, Activity>();

	/**
	 * 存放button集合
	 */
	public static LinkedHashMap<String, LinearLayout> btns = new LinkedHashMap<String, LinearLayout>();

	/**
	 * 当前激活的tagbutton的UUID值
	 */
	private static volatile String currentTabUUID = "";

	/**
	 * 存放Tab的View集合
	 */
	private LinearLayout container = null;
	/**
	 * 存放标签按钮的容器
	 */
	private TabRelativeLayout tagGroup = null;
	private HorizontalScrollView hs = null;
	/**
	 * LayoutInflater 相当于load一个布局
	 */
	private LayoutInflater inflater = null;
	private final String TAG = "TagMain";

	/**
	 * initView and onResume read this item's name and URL to decide which tab to open or select,
	 * and the URL is also used as the tab key.
	 */
	public static TabItem mOpenTabItem = new TabItem();

	/**
	 * Because the limit is 1, the eviction loop in addTag removes every existing tab before it
	 * adds a new one.
	 */
	private static final int CONTROL_TAB_NUMBERS = 1;

	private RemoteNaviUtils mRemoteNaviUtils;

	/**
	 * The receiver sets this on screen off and clears it on screen on, and onResume does not
	 * re-click an existing tab while it is true.
	 */
	private boolean isScreenOff=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintag);
		inflater = getLayoutInflater();
		if (mRemoteNaviUtils == null) {
			mRemoteNaviUtils = new RemoteNaviUtils(TagMain.this);
		}
		// The maps and the current key are static and outlive each instance, so they are emptied
		// before initView adds the first tab.
		acts.clear();
		btns.clear();
		currentTabUUID = "";
		initView();

		IntentFilter filter = new IntentFilter();
		filter.addAction(TAB_CLOASE_ACTION);
		filter.addAction(NAVI_EXIT_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered here and unregistered in onDestroy, so broadcasts are handled only while this
		// activity exists.
		registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.v(TAG, "====receiver:::action::=" + action);
			if (TAB_CLOASE_ACTION.equals(action)) {
				btns.clear();
				acts.clear();
				tagGroup.removeAllViews();

				// The empty key and value with REMOTE_CLEAR tell the peer that all tabs were
				// dropped, not one tab.
				mRemoteNaviUtils.remoteUserData("", "", TagConstants.REMOTE_CLEAR);
			} else if (NAVI_EXIT_ACTION.equals(action)) {
				btns.clear();
				acts.clear();
				tagGroup.removeAllViews();
				
				// Exit also leaves this screen through Main.goBack, while the close action only
				// clears the strip and stays.
				PeerClientAdapter.getInstance(getBaseContext()).remoteExit(0, "com.solletia.nscreen.adapter.navi");
				Main.goBack("tag_website");
			} else if(Intent.ACTION_SCREEN_OFF.equals(action)){
				isScreenOff=true;
			}else if(Intent.ACTION_SCREEN_ON.equals(action)){
				isScreenOff=false;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		String tabName = mOpenTabItem.getTabName();
		String tabUrl = mOpenTabItem.getTabWebSiteUrl();

		Log.v(TAG, "onResume():::tabName=" + tabName + ";;tabUrl::=" + tabUrl);

		// This branch runs when the requested URL is not the current tab or has no button. An
		// existing button is clicked and scrolled into view, and an unknown URL gets a new tab.
		if (!currentTabUUID.equals(tabUrl) || !btns.containsKey(tabUrl)) {
			if (btns.containsKey(tabUrl)) {
				if (!isScreenOff) {
					Log.v(TAG, "=============currentTabUUID::=" + currentTabUUID);
					LinearLayout tabButton = btns.get(tabUrl);
					if (tabButton != null) {
						tabButton.performClick();
						scrollByView(tabButton);
					}
				}
			} else {
				addTag(ControlActivity.class, tabName, tabUrl);
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * 滚动标签栏，使指定的view处于可见区域
	 * 
	 * @param view
	 */
	private void scrollByView(View view) {
		// The rect starts empty, so the offset call moves both edges to the view's left x inside
		// hs. Adding the width then gives the view's full horizontal span.
		Rect mTempRect = new Rect();
		hs.offsetDescendantRectToMyCoords(view, mTempRect);
		mTempRect.right += view.getWidth();
		int scrollDelta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
		Log.v(TAG, "onResume():::scrollDelta=" + scrollDelta);
		if (scrollDelta != 0) {
			hs.scrollBy(scrollDelta, 0);
		}
	}

	/**
	 * Returns how far hs must scroll so that rect is on screen. For example, with width 300,
	 * scrollX 0, no fading edge and rect 350 to 450, the result is 450 − 300 = 150, capped by the
	 * distance left to the content's right end.
	 */
	private int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		if (hs.getChildCount() == 0)
			return 0;
		int mScrollXDelta = 0;
		int width = hs.getWidth();
		int screenLeft = hs.getScrollX();
		int screenRight = screenLeft + width;
		int fadingEdge = hs.getHorizontalFadingEdgeLength();
		// leave room for left fading edge as long as rect isn't at very left
		if (rect.left > 0) {
			screenLeft += fadingEdge;
		}
		// leave room for right fading edge as long as rect isn't at very right
		if (rect.right < hs.getChildAt(0).getWidth()) {
			screenRight -= fadingEdge;
		}
		// Moving right happens only when the rect sticks out on the right and its left edge is
		// past the visible left edge. The left case mirrors this check.
		if (rect.right > screenRight && rect.left > screenLeft) {
			// need to move right to get it in view: move right just enough so
			// that the entire rectangle is in view (or at least the first
			// screen size chunk).

			if (rect.width() > width) {
				// just enough to get screen size chunk on
				mScrollXDelta += (rect.left - screenLeft);
			} else {
				// get entire rect at right of screen
				mScrollXDelta += (rect.right - screenRight);
			}
			// make sure we aren't scrolling beyond the end of our content
			int right = hs.getChildAt(0).getRight();
			int distanceToRight = right - screenRight;
			mScrollXDelta = Math.min(mScrollXDelta, distanceToRight);
		} else if (rect.left < screenLeft && rect.right < screenRight) {
			// need to move left to get it in view: move left just enough so
			// that
			// entire rectangle is in view (or at least the first screen
			// size chunk of it).

			if (rect.width() > width) {
				// screen size chunk
				mScrollXDelta -= (screenRight - rect.right);
			} else {
				// entire rect at left
				mScrollXDelta -= (screenLeft - rect.left);
			}
			// make sure we aren't scrolling any further than the left our
			// content
			mScrollXDelta = Math.max(mScrollXDelta, -hs.getScrollX());
		}
		// Zero when the rect already fits or hs has no child.
		return mScrollXDelta;
	}

	/**
	 * 初始化各个view，并打开当前要显示的标签
	 */
	public void initView() {
		tagGroup = (TabRelativeLayout) findViewById(R.id.tagGroup);
		container = (LinearLayout) findViewById(R.id.containerBody);
		hs = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		Class<ControlActivity> ctlActClass = ControlActivity.class;
		String tabName = mOpenTabItem.getTabName();
		String tabUrl = mOpenTabItem.getTabWebSiteUrl();
		// addTag also creates the child activity and marks this tab as current.
		addTag(ctlActClass, tabName, tabUrl);

	}

	/**
	 * 关键方法，新建TabButton 并且新建新的Activity
	 * 
	 * @param cls
	 * @param title
	 */
	private void addTag(Class<?> cls, String title, String webSite) {
		// 标签数达到上限时先移除最早的标签
		if (btns.size() >= CONTROL_TAB_NUMBERS) {
			// length equals btns.size() − 1 + 1. With 1 button this gives 1 pass, which evicts
			// that button.
			int length = btns.size() - CONTROL_TAB_NUMBERS + 1;
			for (int i = 0; i < length; i++) {
				// A fresh iterator is taken on each pass, and the loop breaks after the first key.
				// So each pass removes the oldest inserted tab from the maps and the strip, then
				// notifies the peer.
				Iterator<String> iter = btns.keySet().iterator();
				while (iter.hasNext()) {
					String tagId = iter.next();
					removeBtnsByUUID(tagId);
					removeActsByUUID(tagId);
					removeViewByUUID(tagId);
					mRemoteNaviUtils.remoteUserData(tagId, "",TagConstants.REMOTE_REMOVE);
					break;
				}
			}
		}
		Log.v(TAG, "===addTag webSite::=" + webSite);
		
		View view = inflater.inflate(R.layout.tagbutton, null);

		LinearLayout tagLay = (LinearLayout) view.findViewById(R.id.tab_entry);
		// The URL stored as the view tag is how the click listener and removeViewByUUID find this
		// tab again.
		tagLay.setTag(webSite);
		tagLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 选项卡按钮滚动条滚动
				scrollByView(v);
				String tagId = (String) v.getTag();
				Log.v(TAG, "click tab " + tagId);
				tagSelected(tagId);
				container.removeAllViews();
				// Only the clicked tab's decor view stays in the container, and it receives focus.
				View temp = acts.get(tagId).getWindow().getDecorView();
				getFocus(temp);
				container.addView(temp);
				currentTabUUID = tagId;

				mRemoteNaviUtils.startApp(TagMain.this, tagId, "", TagConstants.TAGCLICK);
			}
		});
		ImageView cancelView = (ImageView) view.findViewById(R.id.close);
		if (!"".equals(title)) {
			TextView tabText = (TextView) view.findViewById(R.id.title);
			tabText.setText(title);

		}
		// The button is inserted at position acts.size() in tagGroup.
		tagGroup.addView(tagLay, acts.size(),
				new RelativeLayout.LayoutParams(-1, -2));

		//将当前的Button放到TabButtons的数组列表内
		btns.put(webSite, tagLay);

		/************************open new activity*****************************************************************/
		openMainView(webSite, cls, webSite); 

		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag read here is the URL that is set on cancelView below, before any click
				// can arrive.
				String tagId = (String) v.getTag();
				Log.v(TAG, "cancelView cancel id " + tagId + ";currentTabUUID::="+ currentTabUUID);
				try {
					// 查找下一个唯一的Key 去下一个Tab button被选中
					String nextTag = findNextTag(tagId);
					// 从集合中移除当前标签
					removeBtnsByUUID(tagId);
					// findNextTag runs before these removals, because it needs the closed key to
					// still be in btns.
					removeActsByUUID(tagId);
					// 移除标签栏中对应的Tabitem按钮
					removeViewByUUID(tagId);

					// 如果页面全部被删完了
					if (btns.size() == 0) {
						// When no tab is left, both the player and navi peer adapters are exited
						// and this screen is left.
						btns.clear();
						acts.clear();

						//离开当前画面
						PeerClientAdapter.getInstance(getBaseContext()).remoteExit(0, "com.solletia.nscreen.adapter.player");
						PeerClientAdapter.getInstance(getBaseContext()).remoteExit(0, "com.solletia.nscreen.adapter.navi");
						Main.goBack("tag_website");
						
					} else {
						// 发送删除当前tabitem命令
						mRemoteNaviUtils.remoteUserData(tagId, "",TagConstants.REMOTE_REMOVE);

						// 如果被删除的是当前选中的标签，则选中下一个标签
						if (currentTabUUID.equals(tagId)) {
							// nextTag is the neighbour chosen by findNextTag. Clicking it makes it
							// the current tab and shows its page.
							btns.get(nextTag).performClick();
						}
					}
				} catch (Exception e) {
					// On a failure with at most one button left, the screen is exited as if the
					// last tab had closed. Otherwise the error is only logged.
					if(btns.size()<=1){
						btns.clear();
						acts.clear();
						currentTabUUID = tagId;
						PeerClientAdapter.getInstance(getBaseContext()).remoteExit(0, "com.solletia.nscreen.adapter.navi");
						Main.goBack("tag_website");
					}else{
						Log.v(TAG, "what to do???");
					}
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		// The close listener reads this tag to know which tab to remove.
		cancelView.setTag(webSite);
		// The scroll is posted so it runs after the new button is laid out. A large x step pushes
		// the strip toward its end, where the new button sits.
		hs.post(new Runnable() {
			@Override
			public void run() {
				hs.scrollBy(1000, 0);
			}
		});
		// The new tab becomes selected and current right away, and the peer is told it opened.
		tagSelected(webSite);
		currentTabUUID = webSite;
		
		mRemoteNaviUtils.startApp(TagMain.this, webSite, webSite, TagConstants.TAGOPEN);
	}

	/**
	 * 从标签栏中移除tag等于tagId的view
	 * 
	 * @param tagId
	 */
	private void removeViewByUUID(String tagId) {
		// Compares by String.valueOf of each child's tag and stops at the first match, so one
		// matching view is removed.
		for (int i = 0; i < tagGroup.getChildCount(); i++) {
			View view = tagGroup.getChildAt(i);
			if (view == null) {
				continue;
			}
			String uuid = String.valueOf(view.getTag());
			if (tagId.equals(uuid)) {
				Log.v(TAG, "====removeViewByUUID::=uuid:::=" + uuid);
				tagGroup.removeView(view);
				break;
			}
		}
	}

	/**
	 * 根据UUID删除lineraButton集合
	 * 
	 * @param tagId
	 */
	private void removeBtnsByUUID(String tagId) {
		// Removing a key that is absent changes nothing, so a missing tab is a no-op here.
		boolean btnsUuid = btns.containsKey(tagId);
		if (btnsUuid) {
			btns.remove(tagId);
		}

	}

	/**
	 * 删除集合列表里的
	 * 
	 * @param tagId
	 */
	private void removeActsByUUID(String tagId) {
		boolean actsUuid = acts.containsKey(tagId);
		if (actsUuid) {
			acts.remove(tagId);
		}

	}

	/**
	 * 切换tab的active状态
	 */
	private void tagSelected(String index) {
		// Exactly the button whose key equals index is selected, and every other button is
		// cleared.
		Set<String> keys = btns.keySet();
		for (String key : keys) {
			View v = btns.get(key);
			if (v != null) {
				if (index.equals(key)) {
					v.setSelected(true);
				} else {
					v.setSelected(false);
				}
			}
		}
	}

	/**
	 * 关闭当前，开启新的子tab。
	 * 当切换Tag的时候需要隐藏当前Tab下的架构 相当于 TabHost里跳转Tab
	 * 
	 * @param uuidStr
	 * @param anyActivity
	 *            childActivity.class
	 * @param url
	 */
	private void openMainView(String uuidStr, Class<?> anyActivity, String url) {
		// 移除导航的旧页面
		container.removeAllViews();
		// The tab key is passed as the "id" extra, and the URL is passed as the intent data.
		Intent intent = new Intent(TagMain.this, anyActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", uuidStr);
		intent.setData(Uri.parse(url));
		// The key is the local activity id. The returned window's decor view replaces whatever the
		// container held.
		Window window = getLocalActivityManager().startActivity(uuidStr, intent);
		View view = window.getDecorView();
		container.addView(view);
		getFocus(view);
		container.invalidate();
	}

	/**
	 * 让view可获取焦点并请求焦点
	 * 
	 * @param view
	 */
	public static void getFocus(View view) {
		// Static, so it is also used on pages taken from acts in the click handler.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	/**
	 * 查找指定标签之后的标签key，没有则返回它之前的标签key
	 * 
	 * @param tabUUID
	 * @return
	 */
	private String findNextTag(String tabUUID) {
		// Stays "" when tabUUID is the only key, or when tabUUID is not in btns and btns is empty.
		String nextKey = "";
		Set<String> keys = btns.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Log.v(TAG, "====key:::=" + key + ";tabUUID::=" + tabUUID);
			if (tabUUID.equals(key)) {
				if (iter.hasNext()) {
					// With keys [a, b, c], closing b returns c. Closing c returns b, because
					// nextKey was left at the key before it.
					nextKey = iter.next();
				}
				break;
			}
			// Remembers the previous key, so the last tab falls back to its left neighbour.
			nextKey = key;
		}
		Log.v(TAG, ";nextUUID::=" + nextKey);
		return nextKey;
	}
}

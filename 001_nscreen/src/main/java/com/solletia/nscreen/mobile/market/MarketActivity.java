/*
 * Hosts the market screen as tabs inside the tab_content frame, with a ViewStrategy holding each
 * tab's views and its back history. onCreate sets up the recommend tab, wires the refresh button,
 * starts an update check and listens for "package_changed" broadcasts. Tab changes all go through
 * switchToTab, which builds a tab's view on its first visit and reuses it afterwards. Both the
 * broadcast and onResume go through updateAppState, which may delete a downloaded apk and then
 * refreshes app states in the recommend grid.
 */
package com.solletia.nscreen.mobile.market;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;
import com.solletia.nscreen.mobile.market.model.UpdateInfo;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.DownUtils;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;
import com.solletia.nscreen.mobile.market.view.CategoryView;
import com.solletia.nscreen.mobile.market.view.ManageView;
import com.solletia.nscreen.mobile.market.view.RecommendAppGridView;
import com.solletia.nscreen.mobile.market.view.ViewStrategy;

import java.io.File;
import java.util.HashMap;

public class MarketActivity extends BaseActivity {
	private static final int MENU_ITEM_ABOUT = 1;
	private static final int MENU_ITEM_EXIT = 2;
	private static final int TAB_RECOMMEND = 1;
	private static final int TAB_CATEGORY = 2;
	private static final int TAB_MANAGE = 3;
	private ViewStrategy viewStrategy;

	private ImageButton refreshView;//Update view button


	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_market);

		// ViewStrategy must exist before the refresh listener, the receiver or onResume run, since
		// each of them reads tab views from it.
		viewStrategy = new ViewStrategy(this, (FrameLayout) findViewById(R.id.tab_content));
		viewStrategy.addTab(TAB_RECOMMEND);

		refreshView = (ImageButton) findViewById(R.id.refresh_app_btn);


		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getView can return null when no recommend view is held yet, so the refresh is
				// skipped rather than failing.
				RecommendAppGridView view = (RecommendAppGridView) viewStrategy.getView(
						TAB_RECOMMEND, RecommendAppGridView.class);
				if (view != null) {
					view.refresh();
				}
			}
		});

		switchToTab(TAB_RECOMMEND);

		requestUpdateInfo();

		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(packageChangeReceiver, new IntentFilter("package_changed"));

	}

	private BroadcastReceiver packageChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra gives null, which updateAppState treats as "refresh
			// only" and deletes nothing.
			String packageName = intent.getStringExtra("package");

			updateAppState(packageName);

		}
	};

	private void requestUpdateInfo() {
		BaseRequest request = new BaseRequest() {
			
			@Override
			public void onFail(String error) {
			}
			
			@Override
			protected void onHttpComplete(HttpRequest request) {
				// onFail is empty and a null response is skipped, so a failed update check shows
				// the user nothing.
				String result = (String)request.getResponse();
				if (result != null) {
					UpdateInfo updateInfo = JsonUtils.parseUpdateInfo(result);
					checkUpdateInfo(updateInfo);
				}
			}
			
			@Override
			public HashMap<String, String> getData() {
				return null;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public String getPath() {
				return "http://app.market.example/application/getUpdateInfo?platform=android";
			}
		};

		request.makeRequest(1000*30);
	}

	private void checkUpdateInfo(UpdateInfo updateInfo) {
		final PackageManager pm = getPackageManager();
		// The literal text "null" counts as a missing value, the same as a real null.
		if (updateInfo.apkUrl != null && updateInfo.version != null &&
				!"null".equals(updateInfo.apkUrl) && !"null".equals(updateInfo.version) ) {
			PackageInfo packageInfo;
			try {
				packageInfo = pm.getPackageInfo(getPackageName(), 0);
				// Only the integer versionCode is compared: a server code of 12 against an
				// installed 11 opens the update screen, while an equal or lower code does nothing.
				if (updateInfo.versionCode > packageInfo.versionCode) {
					Intent intent = new Intent(this, UpdateApplicationActivity.class);
					intent.putExtra("updateInfo", updateInfo);
					startActivity(intent);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}



	private void updateAppState(String packageName) {
		// Only a plain file name is used to build the apk path, so names such as "../x" or "a/b"
		// leave all files in place.
		if (packageName != null && isPlainFileName(packageName)) {
			File path = new File(DownUtils.getApkPath(packageName));
			if (path.exists()) {
				path.delete();
			}
		}
		
		RecommendAppGridView view = (RecommendAppGridView) viewStrategy.getView(TAB_RECOMMEND, RecommendAppGridView.class);

		if (view != null) {
			view.updateAppState();
		}
	}

	/**
	 * Rejects an empty name, any '/' or platform separator character, and the "." and ".."
	 * entries.
	 */
	private static boolean isPlainFileName(String name) {
		return name.length() > 0
				&& name.indexOf('/') < 0
				&& name.indexOf(File.separatorChar) < 0
				&& !".".equals(name)
				&& !"..".equals(name);
	}

	/**
	 * Toggle TAB
	 * @param tabID
	 */
	private void switchToTab(int tabID) {
		int currentTab = viewStrategy.getCurrentTab();
		// Taps are ignored while a switch animation is running or when the tab is already showing,
		// so quick repeated taps do not queue up switches.
		if (!viewStrategy.isAnimationOver() || currentTab == tabID) return;

		switch (tabID) {
			case TAB_RECOMMEND: {
				// Only the recommend view gets initializeIfNecessary before it is shown; the
				// category and manage views are passed in as they are built.
				if (viewStrategy.getTabViewCount(TAB_RECOMMEND) == 0) {
					RecommendAppGridView view = new RecommendAppGridView(this);
					view.initializeIfNecessary();
					viewStrategy.switchToTab(TAB_RECOMMEND, view, false);
				} else {
					viewStrategy.switchToTab(TAB_RECOMMEND, false);
				}
			}
			break;
			case TAB_CATEGORY:
			case TAB_MANAGE:
				if (viewStrategy.getTabViewCount(tabID) == 0) {
					viewStrategy.switchToTab(tabID, tabID == TAB_CATEGORY ? new CategoryView(this) : new ManageView(this), false);
				} else {
					viewStrategy.switchToTab(tabID, false);
				}
			break;
		}
	}

	/** 标签按钮（布局中tag为标签号） */
	public void onTabClick(View v) {
		// The tag must be a numeric string. A tag that is not a number throws
		// NumberFormatException, and a number with no matching TAB_ constant does nothing.
		switchToTab(Integer.parseInt((String) v.getTag()));
	}

	public void onSearchClick(View v) {
		startActivity(new Intent(this, SearchActivity.class));
	}

	public ViewStrategy getViewStrategy() {
		return viewStrategy;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, whether the view stack moved back or the exit dialog was shown;
		// any other key goes to the base class.
		boolean res = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			// Back first steps through the view history; the exit dialog appears only when there
			// is nothing left to go back to.
			if (!viewStrategy.backToPreviousView()) {
				final Dialog exitDialog = new Dialog(this,R.style.exit_dialog);					
				LayoutInflater inflater = LayoutInflater.from(this);		
				View main  = inflater.inflate(R.layout.exit_dialog, null);
				
				Button exitBtn = (Button)main.findViewById(R.id.dialog_button1);//确定退出按钮
				exitBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						exitDialog.dismiss();
						// Downloads are cancelled before finish so that none are left running once
						// the screen closes.
						stopDownload();
						finish();						
					}
				});
				
				Button cancelBtn = (Button)main.findViewById(R.id.dialog_button2);//取消退出按钮
				cancelBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						exitDialog.dismiss();		
					}				
				});
				
				exitDialog.setContentView(main);
				exitDialog.show();	
		    } 
			break;
		default:
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	protected void stopDownload() {
		DownloadManager manager = DownloadManager.getInstance(this);
		manager.cancelAll();
	}
	

	public void changeTitle(CharSequence title) {

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The current view's own return value is ignored; the base class result is returned
		// instead.
		viewStrategy.getCurrentView().onContextItemSelected(item);
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Passing null only refreshes app states and deletes no file, so installs or removals made
		// while the screen was paused still show up.
		updateAppState(null);	
		
		viewStrategy.onResume();	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(packageChangeReceiver);
	}

	
}

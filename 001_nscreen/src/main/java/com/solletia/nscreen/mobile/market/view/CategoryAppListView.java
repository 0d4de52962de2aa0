/*
 * Shows a paged list of the apps in one category, fetched ten at a time from the market server.
 * onFinishInit requests page 1. Each reply reaches the handler, which parses it, appends the items
 * to the adapter and decides whether the "load more" footer stays. currentPage is advanced only
 * when a request completes, so a tap on the footer asks for the page after the last one that
 * arrived. The handler uses the views that enrichContent looks up, so enrichContent has to run
 * before any reply arrives.
 */
package com.solletia.nscreen.mobile.market.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.AppDetail;
import com.solletia.nscreen.mobile.market.adapter.AppListAdapter;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;

public class CategoryAppListView extends AbstractView {
	private static final int MSG_REQUEST_SUCCESS = 1;
	private static final int MSG_REQUEST_FAILED = 2;
	private static final int APP_SIZE_PER_PAGE = 10;
	private String categoryName;
	private int currentPage = 1;
	private View footerView;
	private ProgressBar footerLoadingBar, loadingBar;
	private TextView footerLoadingText;
	private AppListAdapter adapter;
	private Activity mActivity;
	protected static final String APPSTATE_KEY = "appState";
	private ListView appListView;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Replies are routed through this handler so that all view changes happen in
			// handleMessage rather than inside the request callbacks.
			switch (msg.what) {
			case MSG_REQUEST_SUCCESS:
				loadingBar.setVisibility(View.GONE);
				appListView.setVisibility(View.VISIBLE);
				List<AppItem> appList = JsonUtils.parseAppList((String)msg.obj);
				if(appList != null && appList.size() != 0){
					// A short page means there is no further page. For example, page 1 returning
					// 10 items keeps the footer and page 2 returning 4 items removes it.
					if(appList.size() < APP_SIZE_PER_PAGE){
						appListView.removeFooterView(footerView);
					}else {
						footerLoadingText.setText(R.string.loading_more);
					}
					adapter.addItems(appList);
				}else {
					// An empty or unparsable reply after earlier pages just ends paging. If
					// nothing was ever loaded, the list is hidden to show the category as empty.
					if (adapter.getCount() > 0) {
						appListView.removeFooterView(footerView);
					}else {
						loadingBar.setVisibility(View.GONE);
						appListView.setVisibility(View.INVISIBLE);
					}
				}
				footerLoadingBar.setVisibility(View.GONE);
				break;

			case MSG_REQUEST_FAILED:
				loadingBar.setVisibility(View.GONE);
				appListView.setVisibility(View.VISIBLE);
				footerLoadingBar.setVisibility(View.GONE);
				// Restores the footer text so the user can tap to retry the same page, since
				// currentPage was not advanced on failure.
				footerLoadingText.setText(R.string.loading_more);
				Toast.makeText(mActivity, R.string.request_failed,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}

	};

	public CategoryAppListView(Activity context,String categoryName) {
		super(context);
		mActivity = context;
		this.categoryName = categoryName;
	}

	@Override
	public void enrichContent(View parent) {
		appListView = (ListView)parent.findViewById(R.id.app_list);
		footerView = LayoutInflater.from(mActivity).inflate(R.layout.app_list_footerview, null);
		footerLoadingBar = (ProgressBar)footerView.findViewById(R.id.footer_loading_bar);
		footerLoadingText = (TextView)footerView.findViewById(R.id.footer_loading_text);
		appListView.addFooterView(footerView);
		// Stays hidden until the first reply; loadingBar is shown meanwhile.
		appListView.setVisibility(View.GONE);
		adapter = new AppListAdapter(mActivity, appListView,true);
		appListView.setAdapter(adapter);
		// Opens the detail screen with the app's current install state as an extra and its package
		// name as the intent data.
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppItem item = (AppItem) ((Adapter) parent.getAdapter()).getItem(position);
				if (item != null) { 
					Intent intent = new Intent(mActivity, AppDetail.class);
					int appState = AppStateManager.getAppState(mActivity, item.getPackageName(),item.getVersionCode());
					intent.putExtra(APPSTATE_KEY, appState);
					intent.setData(Uri.parse(item.getPackageName()));
					mActivity.startActivity(intent);
				}
			}
			
		});
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A visible footer spinner means a request is still in flight, so taps are
				// ignored. The count check compares loaded items with full pages so far. For
				// example, after two full pages currentPage is 3 and 20 >= 20 allows the next
				// request.
				if (footerLoadingBar.getVisibility() != View.VISIBLE
						&& adapter.getCount() >= (currentPage-1)*APP_SIZE_PER_PAGE) {
					requestApp(currentPage);
					footerLoadingBar.setVisibility(View.VISIBLE);
					footerLoadingText.setText(R.string.loading);
				}
			}
		});
		
		loadingBar = (ProgressBar)parent.findViewById(R.id.loading_bar);
		loadingBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected View getParent() {
		return inflate(R.layout.category_app_list_view);
	}
	
	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		requestApp(currentPage);
	}

	private void requestApp(final int page) {
		BaseRequest request = new BaseRequest() {

			@Override
			public String getPath() {
				// The category name is URI-encoded so that spaces or other reserved characters do
				// not break the query string. The page size sent matches the APP_SIZE_PER_PAGE
				// test in the handler.
				return String.format("http://app.appmarket.example/application/getAppList?platform=android&category=%1$s&page=%2$s&size=%3$s", Uri.encode(categoryName), page, APP_SIZE_PER_PAGE);
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public HashMap<String, String> getData() {
				return null;
			}

			@Override
			protected void onHttpComplete(HttpRequest request) {
				String result = (String)request.getResponse();
				Message msg = Message.obtain();
				msg.what = MSG_REQUEST_SUCCESS;
				msg.obj = result;
				// Incremented only on success, so a failed page keeps its number and is retried.
				currentPage++;
				handler.sendMessage(msg);
			}

			@Override
			public void onFail(String text) {
				Message msg = Message.obtain();
				msg.what = MSG_REQUEST_FAILED;
				msg.obj = text;
				handler.sendMessage(msg);
			}
		};
		request.makeRequest(30000);
	}
	
	@Override
	protected void onViewIn() {
		super.onViewIn();
		// Redraws the rows when the view returns, so states that changed elsewhere are shown.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Delegates to the adapter's clearState.
	 */
	public void updateAppState() {
		adapter.clearState();
	}

}

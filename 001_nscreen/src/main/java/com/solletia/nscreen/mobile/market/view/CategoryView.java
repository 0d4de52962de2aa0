/*
 * Shows the market's app categories and opens a category's app list when one is tapped.
 * onFinishInit requests the category list once. The handler then swaps between the list, the
 * loading panel and the error panel according to the result. The refresh button on the error panel
 * shows the loading panel again and repeats the same request. Each tap on a category pushes a new
 * CategoryAppListView through MarketActivity's view strategy.
 */
package com.solletia.nscreen.mobile.market.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.MarketActivity;
import com.solletia.nscreen.mobile.market.adapter.AppCategoryAdapter;
import com.solletia.nscreen.mobile.market.model.AppCategory;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryView extends AbstractView {
	private ListView categoryListView;
	private LinearLayout loadingView, errorView;
	private ImageView freshImage;
	private TextView errorMessageView;
	private Activity mActivity;
	private List<AppCategory> categoryList;
	private AppCategoryAdapter adapter;

	public CategoryView(Activity context) {
		super(context);
		mActivity = context;
	}

	@Override
	public void enrichContent(View parent) {
		categoryListView = (ListView) parent.findViewById(R.id.category_list);
		adapter = new AppCategoryAdapter(mActivity);
		categoryListView.setAdapter(adapter);
		loadingView = (LinearLayout) parent
				.findViewById(R.id.category_loading_view);
		errorView = (LinearLayout) parent
				.findViewById(R.id.category_error_view);
		freshImage = (ImageView) parent.findViewById(R.id.category_refresh_btn);
		errorMessageView = (TextView) parent.findViewById(R.id.category_error_message);
		// Starts empty and is replaced by the parsed list on each successful reply.
		categoryList = new ArrayList<AppCategory>();
		registerListener();
	}

	/**
	 * The null checks skip wiring for any view the layout did not provide.
	 */
	public void registerListener() {
		if (categoryListView != null) {
			categoryListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Only the category's name is handed to the new view; it is used there
							// as the query parameter.
							AppCategory category = (AppCategory) ((Adapter) parent
									.getAdapter()).getItem(position);
							((MarketActivity) mActivity)
									.getViewStrategy()
									.bringViewIn(
											new CategoryAppListView(mActivity,
													category.name),
											true);
						}
					});
		}
		if (freshImage != null) {
			freshImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hides the error panel before retrying. A second failure brings it back
					// through message 2.
					loadingView.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					requestCategoryList();
				}
			});
		}
	}

	@Override
	protected View getParent() {
		return inflate(R.layout.category_view);
	}

	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		requestCategoryList();
	}

	private void requestCategoryList() {
		BaseRequest request = new BaseRequest() {

			@Override
			public String getPath() {
				return "http://app.appmarket.example/application/getCategories?platform=android";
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
				String result = (String) request.getResponse();
				Message msg = Message.obtain();
				// Message 1 means success and message 2 means failure; the handler switches on
				// these literals.
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}

			@Override
			public void onFail(String text) {
				Message msg = Message.obtain();
				msg.what = 2;
				// The handler does not read this string; it sets the same resource text itself.
				msg.obj = mActivity.getString(R.string.request_failed);
				handler.sendMessage(msg);
			}
		};
		request.makeRequest(30000);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				categoryListView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				// The parsed list replaces the previous one wholesale, so a refresh does not
				// duplicate categories.
				categoryList = JsonUtils.parseCategoryList((String) msg.obj);
				adapter.setItems(categoryList);
				break;

			case 2:
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				categoryListView.setVisibility(View.GONE);
				errorMessageView.setText(R.string.request_failed);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onViewIn() {
		super.onViewIn();
		((MarketActivity) mActivity).changeTitle(getActivity().getString(
				R.string.app_category));
		adapter.notifyDataSetChanged();
	}
}

/*
 * Shows a grid of market apps with loading, error and retry states. On first init it fetches the
 * ad recommendation list, and only when that list is non-empty does it fetch one page of apps.
 * Both requests report back by sending messages to a shared Handler, which toggles the spinner,
 * grid and error views. A refresh fetches page 1 directly. Tapping a cell opens AppDetail with the
 * app's install state.
 */
package com.solletia.nscreen.mobile.market.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.AppDetail;
import com.solletia.nscreen.mobile.market.MarketActivity;
import com.solletia.nscreen.mobile.market.adapter.AppGridAdapter;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendAppGridView extends AbstractView {

    /**
     * Sent as the size parameter of each app-list request, so one request asks the server for up
     * to 30 apps.
     */
    private static final int APP_SIZE_PER_PAGE = 30;
    /**
     * The ad-list results use 0x10 and 0x11, while the app-list results use the literal codes 1
     * and 2. An empty app-list body also reuses 0x11.
     */
    private static final int MSG_REQUEST_AD_APPS_SUCCESS = 0x10;
    private static final int MSG_REQUEST_AD_APPS_FAILED = 0x11;
    /**
     * Intent extra key under which the app state from AppStateManager is handed to AppDetail.
     */
    protected static final String APPSTATE_KEY = "appState";
    private Activity mActivity;
    private ShelvesView appListView;
    private AppGridAdapter adapter;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private ImageView refreshImage;
    private TextView errorMessage;

    public RecommendAppGridView(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    public void enrichContent(View view) {
        appListView = (ShelvesView) view.findViewById(R.id.app_grid);
        // The grid stays hidden until the handler's case 1 makes it visible after an app list
        // arrives.
        appListView.setVisibility(View.GONE);
        adapter = new AppGridAdapter(mActivity, false);
        appListView.setAdapter(adapter);
        loadingView = (LinearLayout) view.findViewById(R.id.loading_view);
        errorView = (LinearLayout) view.findViewById(R.id.error_view);
        refreshImage = (ImageView) view.findViewById(R.id.refresh_btn);
        errorMessage = (TextView) view.findViewById(R.id.error_message);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                // A null item is ignored, so only real app cells start AppDetail.
                AppItem item = (AppItem) parentView.getAdapter().getItem(position);
                if (item != null) {
                    adapter.notifyDataSetChanged();
                    Intent i = new Intent(mActivity, AppDetail.class);
                    // The state is looked up from package name plus version code. The package name
                    // also becomes the Intent data Uri, which AppDetail receives.
                    int state = AppStateManager.getAppState(mActivity, item.getPackageName(), item.getVersionCode());
                    Log.d("dev", "dev state put = " + state);
                    i.putExtra(APPSTATE_KEY, state);
                    i.setData(Uri.parse(item.getPackageName()));
                    mActivity.startActivity(i);
                }
            }

        });

        appListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // Each change of scroll state drops focus and selection, so no cell stays
                // highlighted while the grid moves.
                listView.clearFocus();
                listView.setSelected(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        refreshImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh();
            }
        });

    }

    /**
     * Unlike onFinishInit, this skips the ad-list step and requests page 1 straight away. Only the
     * spinner is shown until the handler answers.
     */
    public void refresh() {
        appListView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        requestApp(1);
    }

    @Override
    protected View getParent() {
        return inflate(R.layout.recommend_app_grid);
    }

    @Override
    protected void onFinishInit() {
        super.onFinishInit();
        // Starts the request chain: ad list first, then requestApp from the handler's 0x10 case.
        requestAdApps();
    }

    private void requestAdApps() {
        BaseRequest request = new BaseRequest() {

            @Override
            public String getPath() {
                StringBuilder builder = new StringBuilder("http://market-server.example/application/getAdRecommendAppList");
                return builder.append("?platform=android").toString();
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
            protected void onHttpComplete(HttpRequest httpRequeset) {
                // The body is forwarded as-is, even if null. The handler's parsing decides whether
                // it counts as a success.
                String recommendApps = (String) httpRequeset.getResponse();
                Message msg = Message.obtain();
                msg.what = MSG_REQUEST_AD_APPS_SUCCESS;
                msg.obj = recommendApps;
                handler.sendMessage(msg);
            }

            @Override
            public void onFail(String code) {
                Message msg = Message.obtain();
                msg.what = MSG_REQUEST_AD_APPS_FAILED;
                msg.obj = code;
                handler.sendMessage(msg);
            }

        };
        request.makeRequest(30000);
    }

    /**
     * Builds a GET request for one page of apps. Its callbacks advance currentPage and post code 1
     * on a non-blank body, 0x11 on a blank or null body, and 2 on a request failure.
     */
    private void requestApp(final int page) {
        BaseRequest request = new BaseRequest() {

            @Override
            public String getPath() {
                StringBuilder builder = new StringBuilder("http://market-server.example/application/getapp");
                builder.append("?platform=");
                builder.append("android");
                builder.append("&page=");
                builder.append(page);
                builder.append("&size=");
                builder.append(APP_SIZE_PER_PAGE);
                return builder.toString();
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
            protected void onHttpComplete(HttpRequest httpRequeset) {
                String appContent = (String) httpRequeset.getResponse();
                Message msg = Message.obtain();
                // A null or whitespace-only body is routed to the 0x11 error path instead of being
                // parsed. Any other body advances currentPage, for example from 1 to 2.
                if (appContent == null || appContent.trim().equals("")) {
                    msg.what = MSG_REQUEST_AD_APPS_FAILED;
                } else {
                    // 1: app list loaded
                    msg.what = 1;
                    currentPage++;
                }
                msg.obj = appContent;
                handler.sendMessage(msg);
            }

            @Override
            public void onFail(String msg) {
                Message message = Message.obtain();
                // 2: app list request failed
                message.what = 2;
                message.obj = msg;
                handler.sendMessage(message);
            }

        };
        request.makeRequest(30000);
    }

    /**
     * A Handler built with no arguments is bound to the Looper of the thread that creates this
     * view. So every case below runs there and can touch the widgets.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    loadingView.setVisibility(View.GONE);
                    appListView.setVisibility(View.VISIBLE);
                    String response = (String) msg.obj;
                    // The adapter is emptied before parsing, so each success replaces the grid's
                    // contents rather than appending to them. This is also why the count check
                    // below sees zero whenever the parse yields nothing.
                    List<AppItem> items = new ArrayList<AppItem>();
                    adapter.setItems(items);
                    items = JsonUtils.parseAppList(response);
                    // An unparsable or empty list leaves the grid INVISIBLE, which keeps its
                    // layout space, and shows the error view with its retry button.
                    if (items == null || items.size() == 0) {
                        if (adapter.getCount() <= 0) {
                            appListView.setVisibility(View.INVISIBLE);
                            errorMessage.setText(R.string.app_download_fail);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        int size = items.size();
                        adapter.addItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }

                case MSG_REQUEST_AD_APPS_SUCCESS: {
                    String response = (String) msg.obj;
                    // The ad items are only checked for presence here. This grid does not display
                    // them.
                    List<AppItem> items = JsonUtils.parseAdAppList(response);
                    if (items == null || items.isEmpty()) {
                        Message message = Message.obtain();
                        // An empty ad list is re-posted as code 2, so it ends in the same error
                        // handling as a failed app request.
                        message.what = 2;
                        message.obj = msg;
                        handler.sendMessage(message);
                    } else {
                        // currentPage starts at 1, so on first load this asks for page 1.
                        requestApp(currentPage);
                    }
                    break;
                }

                case MSG_REQUEST_AD_APPS_FAILED: {
                    loadingView.setVisibility(View.GONE);
                    // The error view appears only when the grid holds no items, so content loaded
                    // earlier stays visible after a failure.
                    if (adapter.getCount() <= 0) {
                        errorMessage.setText(R.string.app_download_fail);
                        errorView.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case 2: {
                    loadingView.setVisibility(View.GONE);
                    if (adapter.getCount() <= 0) {
                        errorMessage.setText(R.string.app_download_fail);
                        errorView.setVisibility(View.VISIBLE);
                    }
                    break;
                }

            }
        }

    };

    /**
     * The next page number to request. It is incremented in onHttpComplete whenever an app-list
     * body is non-blank.
     */
    private int currentPage = 1;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every cell when the view resumes, so each row is redrawn from the adapter's
        // current data.
        adapter.notifyDataSetChanged();
    }

 

    @Override
    protected void onViewIn() {
        super.onViewIn();
        ((MarketActivity) mActivity).changeTitle(getActivity().getString(R.string.app_home_page));
        adapter.notifyDataSetChanged();
    }

    /**
     * Delegates to the adapter's clearState. The adapter, not this view, holds the per-app state.
     */
    public void updateAppState() {
        adapter.clearState();
    }

}

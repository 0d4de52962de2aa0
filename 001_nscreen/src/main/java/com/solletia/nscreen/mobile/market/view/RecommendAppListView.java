/*
 * Shows a paged list of market apps beneath a header gallery of recommended ad apps. On init and
 * on refresh it first fetches the ad list. A non-empty ad list fills the header and triggers the
 * request for the current page of apps, and the handler appends each page to the list. A footer
 * row loads the next page when tapped, and the loadingMore flag stops overlapping page requests.
 * The footer is removed once a short or empty page shows the end has been reached. All network
 * results return as messages to one Handler, which owns the spinner, footer and error states.
 */
package com.solletia.nscreen.mobile.market.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.AppDetail;
import com.solletia.nscreen.mobile.market.MarketActivity;
import com.solletia.nscreen.mobile.market.adapter.AppListAdapter;
import com.solletia.nscreen.mobile.market.adapter.RecommendGalleryAdapter;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;

public class RecommendAppListView extends AbstractView {

    /**
     * Ten apps per page. This is both the size parameter sent to the server and the threshold for
     * deciding that a page was the last one.
     */
    private static final int APP_SIZE_PER_PAGE = 10;
    private static final int MSG_REQUEST_AD_APPS_SUCCESS = 0x10;
    private static final int MSG_REQUEST_AD_APPS_FAILED = 0x11;
    protected static final String APPSTATE_KEY = "appState";
    private Activity mActivity;
    private ListView appListView;
    private AppListAdapter adapter;
    private RecommendHeaderView headerView;
    private RecommendGalleryAdapter headerAdapter;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private ImageView refreshImage;
    private TextView errorMessage;

    public RecommendAppListView(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    public void enrichContent(View view) {
        appListView = (ListView) view.findViewById(R.id.app_list);
        appListView.setVisibility(View.GONE);

        // The footer and header are added before setAdapter, because older ListView versions
        // reject header and footer views added after an adapter is set.
        footerView = LayoutInflater.from(mActivity).inflate(R.layout.app_list_footerview, null);
        footerLoadingBar = (ProgressBar) footerView.findViewById(R.id.footer_loading_bar);
        footerLoadingText = (TextView) footerView.findViewById(R.id.footer_loading_text);
        appListView.addFooterView(footerView);

        headerView = new RecommendHeaderView(mActivity);
        // The header gallery's adapter is attached while it is still unfilled. The 0x10 case later
        // fills it and resizes the radio dots.
        appListView.addHeaderView(headerView);
        headerAdapter = new RecommendGalleryAdapter(mActivity);
        headerView.setGalleryAdapter(headerAdapter);
        adapter = new AppListAdapter(mActivity, appListView, false);
        appListView.setAdapter(adapter);
        loadingView = (LinearLayout) view.findViewById(R.id.loading_view);
        errorView = (LinearLayout) view.findViewById(R.id.error_view);
        refreshImage = (ImageView) view.findViewById(R.id.refresh_btn);
        errorMessage = (TextView) view.findViewById(R.id.error_message);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                // With a header and footer present, parentView's adapter wraps the list adapter
                // and offsets positions by the header. Header and footer rows return null here,
                // which the check below skips.
                AppItem item = (AppItem) parentView.getAdapter().getItem(position);
                if (item != null) {
                    Intent i = new Intent(mActivity, AppDetail.class);
                    int state = AppStateManager.getAppState(mActivity, item.getPackageName(), item.getVersionCode());
                    i.putExtra(APPSTATE_KEY, state);
                    i.setData(Uri.parse(item.getPackageName()));
                    mActivity.startActivity(i);
                }
            }

        });

        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new page is requested only if none is in flight and the list holds at least
                // the full pages already fetched. For example, after page 1 returns 10 items,
                // currentPage is 2 and 10 >= (2-1)*10, so page 2 is requested.
                if (!loadingMore && adapter.getCount() >= ((currentPage - 1) * APP_SIZE_PER_PAGE)) {
                    loadingMore = true;
                    requestApp(currentPage);
                    footerLoadingBar.setVisibility(View.VISIBLE);
                    footerLoadingText.setText(R.string.loading);
                }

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
     * Restarts from the ad-list step. The list is not hidden, so existing rows stay behind the
     * spinner.
     */
    private void refresh() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        requestAdApps();
    }

    @Override
    protected View getParent() {
        return inflate(R.layout.recommend_app_list);
    }

    @Override
    protected void onFinishInit() {
        super.onFinishInit();
        // Starts the chain of ad list, then header gallery, then the first app page.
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
        // The ad-list callbacks post 0x10 with the raw body on completion, or 0x11 with the
        // failure code.
        request.makeRequest(30000);
    }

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
                // A null or blank body goes to the 0x11 path, which also resets the footer.
                // Otherwise currentPage advances so the next footer tap asks for the following
                // page.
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
     * Bound to the creating thread's Looper, so widget updates in these cases run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    loadingView.setVisibility(View.GONE);
                    appListView.setVisibility(View.VISIBLE);
                    String response = (String) msg.obj;
                    // Unlike the grid view, parsed items are appended, so the list grows page by
                    // page.
                    List<AppItem> items = JsonUtils.parseAppList(response);
                    // No items at all leaves the list INVISIBLE, with no error view set in this
                    // case. If rows already exist, an empty page means the end was reached, so the
                    // footer is removed.
                    if (items == null || items.size() == 0) {
                        if (adapter.getCount() <= 0) {
                            appListView.setVisibility(View.INVISIBLE);
                        } else {
                            appListView.removeFooterView(footerView);
                        }
                    } else {
                        int size = items.size();
                        // A short page, such as 7 of 10, marks the last page and removes the
                        // footer. A full page resets the footer text to invite another tap.
                        if (size < APP_SIZE_PER_PAGE) {
                            appListView.removeFooterView(footerView);
                        } else {
                            footerLoadingText.setText(R.string.loading_more);
                        }
                        adapter.addItems(items);
                    }
                    // Always clears the footer spinner and loadingMore, so the footer accepts
                    // another tap after any result.
                    footerLoadingBar.setVisibility(View.GONE);
                    loadingMore = false;
                    break;
                }

                case MSG_REQUEST_AD_APPS_SUCCESS: {
                    String response = (String) msg.obj;
                    List<AppItem> items = JsonUtils.parseAdAppList(response);
                    if (items == null || items.isEmpty()) {
                        Message message = Message.obtain();
                        message.what = 2;
                        message.obj = msg;
                        handler.sendMessage(message);
                    } else {
                        // The ad items feed the header gallery. The radio dots are rebuilt to the
                        // same count and the first entry is selected before the app page is
                        // requested.
                        headerAdapter.setItems(items);
                        headerView.setRadioSize(items.size());
                        headerView.setGallerySelected(0);
                        requestApp(currentPage);
                    }
                    break;
                }

                case MSG_REQUEST_AD_APPS_FAILED: {
                    // Resets the footer to its idle "load more" state, so the user can retry the
                    // failed page by tapping it.
                    loadingView.setVisibility(View.GONE);
                    footerLoadingBar.setVisibility(View.GONE);
                    loadingMore = false;
                    footerLoadingText.setText(R.string.loading_more);
                    if (adapter.getCount() <= 0) {
                        errorMessage.setText(R.string.app_download_fail);
                        errorView.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case 2: {
                    loadingView.setVisibility(View.GONE);
                    loadingMore = false;
                    footerLoadingBar.setVisibility(View.GONE);
                    footerLoadingText.setText(R.string.loading_more);
                    // The error view replaces the content only when no rows have loaded. Otherwise
                    // the existing rows remain and only the footer is reset.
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
     * The next page to request. It starts at 1 and moves up by one on each non-blank app-list
     * body.
     */
    private int currentPage = 1;

    /**
     * True from a footer tap until the handler processes that page's result, either success or
     * failure.
     */
    private boolean loadingMore;

    /**
     * Removed from the list once the last page is detected, after which no further pages can be
     * requested by tapping.
     */
    private View footerView;

    private ProgressBar footerLoadingBar;

    private TextView footerLoadingText;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the visible rows from the adapter when the view resumes.
        adapter.notifyDataSetChanged();
    }

    

    @Override
    protected void onViewIn() {
        super.onViewIn();
        ((MarketActivity) mActivity).changeTitle(getActivity().getString(R.string.app_home_page));
        adapter.notifyDataSetChanged();
    }

    public void updateAppState() {
        adapter.clearState();
    }

}

/*
 * Runs an app-store keyword search. The search button or the retry image checks the typed text,
 * shows the loading view and sends one GET request for a page of results. The request callbacks
 * post either the raw response or the error text to mHandler, which switches between the list,
 * loading and error views on the main thread. Parsed AppItem results fill the single
 * AppListAdapter, and tapping a row opens AppDetail with that app's current install state.
 * checkSearchContent stores the keyword in searchContent, so it must run before search() builds
 * its URL.
 */
package com.solletia.nscreen.mobile.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.adapter.AppListAdapter;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class SearchActivity extends BaseActivity {

    /**
     * Sent as the size query parameter, so each request asks for pages of 10 items.
     */
    private static final int SIZE_PER_PAGE = 10;

    private ImageView searchButton;
    private EditText searchEditText;
    private FrameLayout contentView;
    private ListView searchListView;
    private ImageView freshImage;
    private LinearLayout loadingView;
    private LinearLayout errorView;

    private AppListAdapter mAdapter;

    /**
     * One-based page index placed in the request URL; the code in this class never changes it, so
     * every search asks for page 1.
     */
    private int currentPage = 1;
    /**
     * Set only by checkSearchContent and read by search(); it holds the untrimmed text of the most
     * recent non-blank input.
     */
    private String searchContent;

    /**
     * Codes passed from the request callbacks to mHandler; the handler ignores any other code.
     */
    private static final int MSG_REQUEST_SUCCESS = 1;
    private static final int MSG_REQUEST_FAILED = 2;

    private TextView errorMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);

        searchEditText = (EditText) findViewById(R.id.search_edit);
        contentView = (FrameLayout) findViewById(R.id.search_content);
        searchButton = (ImageView) findViewById(R.id.search_btn);
        searchListView = (ListView) findViewById(R.id.search_list);
        // Bound to the list once here and refilled through setItems after each successful search,
        // so the list keeps the same adapter.
        mAdapter = new AppListAdapter(SearchActivity.this, searchListView, false);
        searchListView.setAdapter(mAdapter);
        loadingView = (LinearLayout) findViewById(R.id.search_loading_view);
        errorView = (LinearLayout) findViewById(R.id.search_error_view);
        freshImage = (ImageView) findViewById(R.id.search_refresh_btn);
        errorMessageView = (TextView) findViewById(R.id.search_error_message);

        // Focusing the input shows the content frame; nothing in this class hides it again.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showContentView();
            }

        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppItem appItem = (AppItem) parent.getAdapter().getItem(position);
                // A null item at the tapped position is ignored, so no detail screen opens.
                if (appItem != null) {
                    Intent intent = new Intent(SearchActivity.this, AppDetail.class);
                    // The install state is worked out from package name and version code at tap
                    // time and sent as the appState extra, while the package name itself travels
                    // as the intent's data URI.
                    int appState = AppStateManager
                            .getAppState(SearchActivity.this, appItem.getPackageName(), appItem.getVersionCode());
                    intent.putExtra("appState", appState);
                    intent.setData(Uri.parse(appItem.getPackageName()));
                    startActivity(intent);
                }
            }

        });
        
        // Both buttons share one listener, which branches on the view id.
        searchButton.setOnClickListener(viewClickListener);
        freshImage.setOnClickListener(viewClickListener);

    }

    private View.OnClickListener viewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The keyboard is hidden before either action, using the window token of whichever
            // view has focus.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(SearchActivity.this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            // Both cases run the same steps, and only non-blank input switches to the loading view
            // and starts a request, so an empty box leaves the current views as they are.
            switch (v.getId()) {
            case R.id.search_btn:
                if (checkSearchContent()) {
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    searchListView.setVisibility(View.GONE);

                    search();
                }
                break;
            case R.id.search_refresh_btn:
                if (checkSearchContent()) {
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    searchListView.setVisibility(View.GONE);

                    search();
                }
                break;
            }
        }
    };

    private void search() {
        // An anonymous request subclass supplies the URL, method and body, and its callbacks only
        // forward results to mHandler as messages, so every view change happens in the handler.
        new BaseRequest() {

            @Override
            public String getPath() {
                // The keyword is URL-encoded before it is formatted in; for example the key "a b"
                // on page 1 gives key=a%20b&page=1&size=10.
                return String.format(
                        "http://app.appstore.example/application/searchApp?platform=android&key=%1$s&page=%2$s&size=%3$s",
                        Uri.encode(searchContent), currentPage, SIZE_PER_PAGE);
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public HashMap<String, String> getData() {
                // A GET sends no body, so no form data is returned.
                return null;
            }

            @Override
            protected void onHttpComplete(HttpRequest request) {
                // The response is passed on unparsed, and JSON parsing happens later in the
                // handler.
                String content = (String) request.getResponse();
                Message message = Message.obtain();
                message.what = MSG_REQUEST_SUCCESS;
                message.obj = content;
                mHandler.sendMessage(message);
            }

            @Override
            public void onFail(String errMsg) {
                Message message = Message.obtain();
                message.what = MSG_REQUEST_FAILED;
                message.obj = errMsg;
                mHandler.sendMessage(message);
            }
        }.makeRequest(30000);
    }

    /**
     * Returns true and stores the keyword only when the text has at least one non-whitespace
     * character; "  " returns false and leaves the previous searchContent in place. The text is
     * encoded with the platform default charset and decoded as UTF-8, and if that throws, the
     * stack trace is printed and false is returned.
     */
    private boolean checkSearchContent() {
        boolean result = false;
        String s = searchEditText.getText().toString();
        if (s != null && s.trim().length() > 0) {
            try {
                searchContent = new String(s.getBytes(), "utf-8");
                result = true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void showContentView() {
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Built by the no-argument constructor while the activity is constructed, so it is bound to
     * the main thread's looper and each branch runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REQUEST_SUCCESS:
                // Loading and error views are hidden first, and the parsed list then decides
                // whether the list or the error panel appears.
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                List<AppItem> appItems = JsonUtils.parseAppList((String) msg.obj);
                // A null or empty list counts as no results: the error panel shows a fixed message
                // with the retry image hidden, and the list stays hidden as the click handler left
                // it.
                if (appItems != null && appItems.size() > 0) {
                    mAdapter.setItems(appItems);
                    searchListView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    freshImage.setVisibility(View.GONE);
                    errorMessageView.setText("\u93b6\u8fa8\u74d1\u951b\u5c7e\u75c5\u93c8\u590b\u58d8\u9352\u626e\u6d49\u934f\u5d07\u6b91\u6434\u65c2\u6564");
                }
                break;
            case MSG_REQUEST_FAILED:
                // On failure the error panel shows with the retry image visible, and the retry
                // image reruns the search with the current text through the shared click listener.
                errorView.setVisibility(View.VISIBLE);
                freshImage.setVisibility(View.VISIBLE);
                searchListView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                errorMessageView.setText("\u93bc\u6ec5\u50a8\u6fb6\u8fab\u89e6");
                break;
            default:
                break;
            }
        }

    };
}

/*
 * Lists the market apps that are relevant to this device and lets the user uninstall them.
 * onFinishInit fetches the full app list from the server. On success the raw JSON is saved to a
 * file under the SD path. On failure, or when the reply parses to nothing, the last saved copy is
 * loaded instead. checkInstalledApp filters allAppList by each app's AppStateManager state into
 * the adapter. It runs again on resume and when the view comes in, so the list follows installs
 * and uninstalls made elsewhere.
 */
package com.solletia.nscreen.mobile.market.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.AppDetail;
import com.solletia.nscreen.mobile.market.MarketActivity;
import com.solletia.nscreen.mobile.market.adapter.ManageAppListAdapter;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.DownUtils;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;
import com.solletia.nscreen.mobile.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageView extends AbstractView {
	private static final int MSG_REQUEST_SUCCESS = 1;
	private static final int MSG_REQUEST_FAILED = 2;
	protected static final String APPSTATE_KEY = "appState";
	private static final String ALL_APP_FILE = "all_app";
	private ListView appListView;
	private LinearLayout loadingView;
	private ManageAppListAdapter adapter;
	private Activity mActivity;
	private LinearLayout noInstallAppView;
	/**
	 * Rebuilt by checkInstalledApp on every pass and handed to the adapter as its items.
	 */
	private ArrayList<AppItem> installedAppList = new ArrayList<AppItem>();
	/**
	 * Scratch list used only during checkInstalledApp to hold items that are appended after the
	 * first group.
	 */
	private ArrayList<AppItem> newestAppList = new ArrayList<AppItem>();
	private ArrayList<AppItem> allAppList = new ArrayList<AppItem>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_SUCCESS:
				// An empty or unparsable reply falls through to the failure case, so the cached
				// copy is used instead of showing nothing.
				allAppList = (ArrayList<AppItem>) JsonUtils
						.parseAppList((String) msg.obj);
				if (allAppList != null && !allAppList.isEmpty()) {
					checkInstalledApp(allAppList);
					FileOutputStream outputStream = null;
					try {
						// Overwrites the cache with the latest raw reply, which the failure branch
						// reads back.
						outputStream = new FileOutputStream(new File(
								FileUtils.getSDPath() + "/"
										+ ".n+market" + "/"
										+ ALL_APP_FILE));
						outputStream.write(((String) msg.obj).getBytes());
						outputStream.flush();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					handler.sendEmptyMessage(MSG_REQUEST_FAILED);
				}
				break;
			case MSG_REQUEST_FAILED:
				FileInputStream inputStream = null;
				String fileData = null;
				File contentFile = new File(FileUtils.getSDPath() + "/"
						+ ".n+market" + "/" + ALL_APP_FILE);
				if (contentFile.exists()) {
					try {
						inputStream = new FileInputStream(contentFile);
						// Sizes the buffer from available() and reads the whole cache file with a
						// single read.
						byte[] dataBytes = new byte[inputStream.available()];
						inputStream.read(dataBytes);
						fileData = new String(dataBytes);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// With no cache file, allAppList keeps whatever value it already had, which may be
				// a list from an earlier successful load.
				if (fileData != null) {
					allAppList = (ArrayList<AppItem>) JsonUtils
							.parseAppList(fileData);
				}
				// Neither the server nor the cache gave any apps, so the empty-state panel
				// replaces the spinner.
				if (allAppList == null || allAppList.isEmpty()) {
					noInstallAppView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
				} else {
					checkInstalledApp(allAppList);
				}
				break;

			default:
				break;
			}
		}

	};

	public ManageView(Activity context) {
		super(context);
		mActivity = context;
	}

	@Override
	public void enrichContent(View parent) {
		noInstallAppView = (LinearLayout) parent
				.findViewById(R.id.no_install_app);
		noInstallAppView.setVisibility(View.GONE);
		loadingView = (LinearLayout) parent
				.findViewById(R.id.manage_loading_view);
		appListView = (ListView) parent.findViewById(R.id.manage_list);
		adapter = new ManageAppListAdapter(mActivity);
		appListView.setAdapter(adapter);
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppItem item = (AppItem)((Adapter)parent.getAdapter()).getItem(position);
				if (item != null) {
					Intent intent = new Intent(mActivity, AppDetail.class);
					int appState = AppStateManager.getAppState(mActivity, item.getPackageName(),item.getVersionCode());
					intent.putExtra(APPSTATE_KEY, appState);
					intent.setData(Uri.parse(item.getPackageName()));
					mActivity.startActivity(intent);
				}
			}

		});
		appListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Adds one item, in group 0 with id 1, that onContextItemSelected turns into an
				// uninstall request.
				menu.add(0, 1, 1, mActivity.getText(R.string.uninstall_application));
			}
		});
	}

	@Override
	protected View getParent() {
		return inflate(R.layout.app_manage);
	}

	@Override
	protected void onFinishInit() {
		super.onFinishInit();
		requestApp();
	}

	private void requestApp() {
		BaseRequest request = new BaseRequest() {

			@Override
			public String getPath() {
				return "http://app.appmarket.example/application/getAllAppList?platform=android";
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
				msg.what = MSG_REQUEST_SUCCESS;
				msg.obj = result;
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

	/**
	 * Asks AppStateManager for each item's state by package name and version code. Items in the
	 * first group of states keep their server order. Matching items from the second group follow
	 * them in server order. Items in any other state are left out.
	 */
	private void checkInstalledApp(List<AppItem> allAppList) {
		installedAppList.clear();
		newestAppList.clear();
		// apps in states 262, 261 and 263 come first; those in state 260, or
		// in state 257 with a package on the device, are appended after them
		for (int i = 0; i < allAppList.size(); i++) {
			AppItem item = allAppList.get(i);
			int state = AppStateManager.getAppState(mActivity,
					item.getPackageName(), item.getVersionCode());
			if (state == 262
					|| state == 261
					|| state == 263) {
				installedAppList.add(item);
			} else if (state == 260) {
				newestAppList.add(item);
			} else if (state == 257) {
				// For this state, the item is listed only if DownUtils finds a package with that
				// name on the device.
				if (DownUtils.getPackageInfo(mActivity,
						item.getPackageName()) != null) {
					newestAppList.add(item);
				}
			}
		}
		// Joins the two groups so that the first group comes before the second in the adapter.
		installedAppList.addAll(newestAppList);
		newestAppList.clear();
		adapter.setItems(installedAppList);
		adapter.notifyDataSetChanged();
		// Either way the spinner is hidden; only the empty-state panel depends on the result.
		if (installedAppList.isEmpty()) {
			noInstallAppView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		} else {
			noInstallAppView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed row's position indexes straight into the adapter, because this list
		// adds no header views.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		AppItem appItem = adapter.getItem(position);
		Uri packageURI = Uri.parse("package:" + appItem.getPackageName());
		// Hands the package to the system uninstaller. The list is rebuilt when the view resumes,
		// so it reflects the result.
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		mActivity.startActivity(uninstallIntent);
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		// Re-checks states against the list already loaded, without a new request.
		if (allAppList != null && !allAppList.isEmpty()) {
			checkInstalledApp(allAppList);
		}
		super.onResume();
	}

	@Override
	protected void onViewIn() {
		super.onViewIn();
		((MarketActivity) mActivity).changeTitle(getActivity().getString(
				R.string.app_manage));
		// Filtering again here catches state changes made while another view was showing.
		if (allAppList != null && !allAppList.isEmpty()) {
			checkInstalledApp(allAppList);
		}
	}

}

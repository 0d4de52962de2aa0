/*
 * Adapts a list of AppItem records to rows of the app_list_item layout for managing apps. Each row
 * shows an icon, a name, the installed version and a button driven by the item's integer state.
 * Clicking the download area queues a download, cancels it and deletes the partial apk, opens the
 * installer, or starts the app, depending on the state at click time. While the state is 257, a
 * per-row Handler re-reads DownloadManager's progress map every second to update the percentage
 * text and progress icon. Data comes in through setItems or addItems. clearState forces every
 * state to be looked up again on the next bind.
 */
package com.solletia.nscreen.mobile.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;
import com.solletia.nscreen.mobile.market.imageloader.ImageLoader;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.DownUtils;
import com.solletia.nscreen.mobile.market.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManageAppListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<AppItem> appItems ;

	private ImageLoader imgloader;
	private DownloadManager downloadManager;
	private PackageManager packageManager;

	/**
	 * Creates the image loader and obtains the DownloadManager and PackageManager that every row
	 * holder uses.
	 */
	public ManageAppListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		imgloader=new ImageLoader(context);
		downloadManager = DownloadManager.getInstance(context);
		packageManager=context.getPackageManager();
	}

	@Override
	public int getCount() {
		return appItems == null ? 0 : appItems.size();
	}

	@Override
	public AppItem getItem(int position) {
		// Returns null instead of throwing for a position past the end of the list.
		return (appItems != null && appItems.size() > position) ? appItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AppHolder appHolder = null;
		// Inflates and builds a holder only for new views. Recycled views reuse the holder kept in
		// their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_list_item, null);
			appHolder = new AppHolder(convertView);
			convertView.setTag(appHolder);
		} else
			appHolder = (AppHolder) convertView.getTag();
		// Rebinding on every call repoints a recycled holder at the item now at this position.
		appHolder.setData(getItem(position), position);
		return convertView;
	}

	public void setItems(List<AppItem> items) {
		// Stores the given reference. Callers must call notifyDataSetChanged themselves, as
		// addItems doesn't either.
		this.appItems = items;
	}

	public void addItems(List<AppItem> items) {
		if (null == appItems) {
			appItems = new ArrayList<AppItem>();
		}
		appItems.addAll(items);
	}

	/**
	 * State 0 falls below 256, so setData asks AppStateManager for a fresh state on the next bind.
	 */
	public void clearState() {
		if (null != appItems) {
			Iterator<AppItem> keys = appItems.iterator();
			while (keys.hasNext()) {
				AppItem item = keys.next();
				item.setState(0);
			}
			notifyDataSetChanged();
		}
	}

	private static final int MSG_UPDATE_DOWNLOAD_INFO = 0x100;

	/**
	 * Holds one row's views and the item bound to it. The click listener and the polling Handler
	 * both read appItem and packageName.
	 */
	private final class AppHolder {

		private ImageView itemImage;
		private TextView itemName, appVersion, appSize, appStateText;
		private ImageView appStateBtn;
		private AppItem  appItem;
	    private String packageName;
		private LinearLayout downloadView;

		public AppHolder(View view) {
			itemImage = (ImageView) view.findViewById(R.id.item_image);
			itemName = (TextView) view.findViewById(R.id.itemName);
			appVersion = (TextView) view.findViewById(R.id.app_category);
			appSize = (TextView) view.findViewById(R.id.app_size);
			appStateBtn = (ImageView) view.findViewById(R.id.app_state_button);
			downloadView = (LinearLayout) view.findViewById(R.id.download_view);
			appStateText = (TextView) view.findViewById(R.id.app_state_text);
		}

		public void setData(final AppItem data, final int position) {
			this.appItem=data;
			this.packageName=data.getPackageName();
			// Clears any icon left from the previous item before a new one is chosen.
			itemImage.setImageResource(R.drawable.app_default_icon);
			PackageInfo packageInfo=null;
			try {
				 // If the package isn't installed, packageInfo stays null.
				 packageInfo=packageManager.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(data.getIcon()!=null&&!data.getIcon().equals("")){
				imgloader.loadImage(data.getIcon(), itemImage);
			}else{
				if(packageInfo!=null)
					itemImage.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
			}
			itemName.setText(data.getDisplayName());	
		    // Only states below 256 are looked up. Higher states set by clicks survive rebinding.
		    if(data.getState()<256){
		    	data.setState(AppStateManager.getAppState(mContext,data.getPackageName(), data.getVersionCode()));
		    }
			// Update states show the installed and newest versions. Other states show the
			// installed version and clear the size text.
			if(data.getState()==261||data.getState()==262){
				appVersion.setText(String.format(mContext.getString(R.string.local_version), packageInfo.versionName));
		        appSize.setText(String.format(mContext.getString(R.string.newest_version), data.getVersion()));
			}else{
				appVersion.setText(String.format(mContext.getString(R.string.version_info), packageInfo.versionName));
				appSize.setText("");
		  }
            
            updateStateView();
			downloadView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Uses the state at click time, which earlier clicks or polls may have
					// changed.
					switch (data.getState()) {

					case 256:
					case 258:
					case 261:
					case 262:
						// Queues the download with no free-space check, starts polling and marks
						// the item 257 so the row shows progress.
						downloadManager.addDownloadTask(packageName, data.getApkUrl());
						mHandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_INFO);
						appItem.setState(257);
						appStateBtn.setBackgroundResource(R.drawable.icon_download0);

						break;
					case 257:
						// The partial apk is deleted only when cancel succeeds. The state is then
						// recomputed regardless.
						boolean result = downloadManager.cancel(packageName);
						if (result) {
							File file = new File(DownUtils.getApkPath(packageName));
							if (file.exists())
								file.delete();
						}
						updateState();
						break;
					case 259:
					case 263:
						// Launches the installer for the downloaded apk, then resets the state to
						// 0 so the next bind looks it up.
						String appPath = DownUtils.getApkPath(packageName);
						if (appPath.trim().length() > 0) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(appPath)),"application/vnd.android.package-archive");
							mContext.startActivity(intent);
							appItem.setState(0);
						}
						break;
					case 260:
						Util.startApp(packageName, mContext);
						break;
					default:
						break;
					}
				}
			});
		}
		
		private void updateState(){
			appItem.setState(AppStateManager.getAppState(mContext,appItem.getPackageName(), appItem.getVersionCode()));
			updateStateView();
		}

		private void updateDownloadingView() {
			
			// The progress value is looked up by package name. A missing entry leaves the row
			// unchanged.
			Integer download = downloadManager.getDownloadAppMap().get(packageName);
			if (download != null) {
				// -3 and -1 end the download without a usable file, -2 means it has not started yet
				if (download == -3 || download == -1) {
					File file = new File(DownUtils.getApkPath(packageName));
					if (file.exists())
						file.delete();
					updateState();
				}
				if (download == -2)
					appStateText.setText(R.string.preparing);
				if (download >= 0 && download <= 100)
					appStateText.setText(download + "%");

				// Nine icon buckets. For example, 4 gives icon_download0, 5 gives icon_download1
				// and 99 gives icon_download8. 100 shows the install icon, re-resolves the state
				// and stops the poll.
				if (download >= 0 && download < 5) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download0);
				} else if (download >= 5 && download <= 13) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download1);
				} else if (download > 13 && download <= 25) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download2);
				} else if (download > 25 && download <= 37) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download3);
				} else if (download > 37 && download <= 50) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download4);
				} else if (download > 50 && download <= 65) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download5);
				} else if (download > 65 && download <= 80) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download6);
				} else if (download > 80 && download <= 95) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download7);
				} else if (download > 95 && download < 100) {
					appStateBtn.setBackgroundResource(R.drawable.icon_download8);
				} else if (download == 100) {
					appStateBtn.setBackgroundResource(R.drawable.icon_install);
					appItem.setState(AppStateManager.getAppState(mContext,appItem.getPackageName(), appItem.getVersionCode()));
					updateStateView();
					mHandler.removeMessages(MSG_UPDATE_DOWNLOAD_INFO);
				}
			}
		}
		
		/**
		 * States not listed leave the row's button and text as they were.
		 */
		private void updateStateView() {
			switch (appItem.getState()) {
			case 256:
			case 258:
				appStateBtn.setBackgroundResource(R.drawable.icon_download);
				appStateText.setText(R.string.free_download);
				break;
			case 261:
			case 262:
				appStateBtn.setBackgroundResource(R.drawable.icon_update);
				appStateText.setText(R.string.app_detail_update);
				break;
			case 257:
				updateDownloadingView();
				// Clearing first ensures only one poll message is pending per holder.
				mHandler.removeMessages(MSG_UPDATE_DOWNLOAD_INFO);
				mHandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_INFO);
				appStateText.setText(R.string.downloading);
				break;
			case 259:
			case 263:
				appStateBtn.setBackgroundResource(R.drawable.icon_install);
				appStateText.setText(R.string.install);
				break;
			case 260:
				appStateBtn.setBackgroundResource(R.drawable.icon_start);
				appStateText.setText(R.string.app_item_start);
				break;
			}
		}

		/**
		 * Each holder owns its own Handler, bound by the no-arg constructor to the Looper of the
		 * thread that created it.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_DOWNLOAD_INFO:
					updateDownloadingView();
					// Drops any queued poll, then reschedules whenever the state is still 257.
					// After -1, -3 or 100 the state is re-resolved, and polling ends if it has
					// changed.
					mHandler.removeMessages(MSG_UPDATE_DOWNLOAD_INFO);
					if (appItem.getState() == 257)
						mHandler.sendEmptyMessageDelayed(MSG_UPDATE_DOWNLOAD_INFO, 1000);
					break;
				}
			}
		};
	}
}

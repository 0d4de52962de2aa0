/*
 * Supplies grid cells that show an app's icon, name, size and version, plus a button whose look
 * and click action depend on an integer state code kept on each AppItem. getView reuses cells
 * through an AppHolder tag. setData resolves the state through AppStateManager when needed, fills
 * the text, renders the button with updateStateView and attaches a click handler that acts on the
 * state at click time. While a download runs, each holder's Handler polls the DownloadManager
 * progress map once a second through updateDownloadingView. Polling stops when no download threads
 * remain or the progress reaches 100.
 */
package com.solletia.nscreen.mobile.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;
import com.solletia.nscreen.mobile.market.imageloader.ImageLoader;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.DownUtils;
import com.solletia.nscreen.mobile.market.utils.FileUtils;
import com.solletia.nscreen.mobile.market.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<AppItem> appItems;
	private ImageLoader imgloader;
	private PackageManager pm;
	private DownloadManager downloadManager;
	/**
	 * Fixed at construction; when true, the secondary line shows the release company instead of a
	 * category or version.
	 */
	private boolean byCategory = false;
	/**
	 * Used only as Message.what for the per-holder progress poll.
	 */
	private static final int MSG_UPDATE_DOWNLOAD_INFO = 256;


	public AppGridAdapter(Context context, boolean flag) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		imgloader = new ImageLoader(context);
		downloadManager = DownloadManager.getInstance(context);
		pm = context.getPackageManager();
		this.byCategory = flag;
	}

	@Override
	public int getCount() {
		return appItems == null ? 0 : appItems.size();
	}

	@Override
	public AppItem getItem(int position) {
		return (appItems != null && appItems.size() > position) ? appItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppHolder appHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_grid_item, null);
			appHolder = new AppHolder(convertView);
			convertView.setTag(appHolder);
		} else {
			appHolder = (AppHolder) convertView.getTag();
		}
		appHolder.setData(getItem(position), position);
		return convertView;
	}
       
	private final class AppHolder {
	    private ImageView itemImage;
		private TextView itemName;
		private TextView appVersion;
		private TextView appSize;
		private ImageView appStateBtn;
		private RelativeLayout downloadProgressBar;
		private LinearLayout downloadView;
		private TextView appStateText;
		private ImageView topIcon;
		private ProgressBar progressBar;
		/**
		 * Hold the item and package last bound to this cell. The handler and the click paths read
		 * these fields, so they follow whatever a recycled cell currently shows.
		 */
		private AppItem appItem;
		private String packageName;		

		public AppHolder(View view) {
			itemImage = (ImageView)view.findViewById(R.id.item_image);
			itemName = (TextView)view.findViewById(R.id.itemName);
			appVersion = (TextView)view.findViewById(R.id.app_category);
			appSize = (TextView)view.findViewById(R.id.app_size);
			appStateBtn = (ImageView)view.findViewById(R.id.app_state_button);
			downloadView = (LinearLayout)view.findViewById(R.id.download_view);
			appStateText = (TextView)view.findViewById(R.id.app_state_text);
			topIcon = (ImageView)view.findViewById(R.id.item_top_icon);
			progressBar = (ProgressBar)view.findViewById(R.id.app_download_progressBar);
			downloadProgressBar =(RelativeLayout)view.findViewById(R.id.progress_bar);
		}

		
	   public void setData(final AppItem data,int position) {
			appItem  = data;			
			packageName =data.getPackageName();
			itemImage.setImageResource(R.drawable.app_default_icon);
			if (data.getTop() == 1) {
				topIcon.setVisibility(View.VISIBLE);
			} else {
				topIcon.setVisibility(View.GONE);
			}
			// Stays null when the package is not installed on the device; later branches rely on
			// this to choose the icon and the version text and to re-resolve update states.
			PackageInfo packageInfo = null;
			try {
				packageInfo = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			// A non-empty icon URL wins. The installed app's own icon is used only when no URL is
			// given, and otherwise the default icon set above stays.
			if (data.getIcon() != null && data.getIcon().length() > 0) {
				imgloader.loadImage(data.getIcon(), itemImage);	
			}else{
				if (packageInfo != null) {				 
					Drawable dablelcon = packageInfo.applicationInfo.loadIcon(pm);
					itemImage.setImageDrawable(dablelcon);
				}
			}
				
			itemName.setText(data.getDisplayName());
			if (data.getPackageSize() != null) {
				appSize.setText(FileUtils.getFileSize(data.getPackageSize()));
			}
			// states below 256 are not resolved yet
			if (data.getState() < 256 || (packageInfo == null && (data.getState() == 262 || data.getState() == 261))) {
			    // An item stored as 261 or 262 is also re-resolved when packageInfo is null, so a
			    // package that is not installed does not keep an update state.
			    data.setState(AppStateManager.getAppState(mContext, data.getPackageName(), data.getVersionCode()));			   
			}	

			// 261 / 262: an update is available
			if (data.getState() == 262 || data.getState() == 261) {					
				// For an update, the installed version goes on the version line and the newest
				// version overwrites the size text set above.
				appVersion.setText(String.format(mContext.getString(R.string.local_version),packageInfo.versionName));
				appSize.setText(String.format(mContext.getString(R.string.newest_version),data.getVersion()));
			} else {
				if (byCategory) {
					appVersion.setText(data.getReleaseCompany());
				} else {
					if (data.getCategoryName() != null) {
						appVersion.setText(data.getCategoryName());
					} else if (data.getVersion() != null) {
						appVersion.setText(String.format(mContext.getString(R.string.version_info),data.getVersion()));
					} else {					
						if (packageInfo != null) {
							appVersion.setText(String.format(mContext.getString(R.string.version_info),packageInfo.versionName));
						}
					}
				}
			}
		
            // The button must reflect the resolved state before the listener is attached; for
            // state 257 this call also starts the progress poll.
            updateStateView();
			downloadView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read when the click happens rather than at bind time, so
					// changes made by the poll or by earlier clicks apply.
					switch (data.getState()) {
					case 256:
					case 258:
					case 261:
					case 262:						
					    // The download is refused when free space is less than or equal to the
					    // package size; for example, 5000 free against a package size of 5000
					    // shows the toast.
					    if ( data.getPackageSize() != null && FileUtils.getFreeSize() <= Long.valueOf( data.getPackageSize() )  ) {
                            Toast.makeText( mContext , R.string.no_storage , Toast.LENGTH_SHORT).show();
					    } else {
                            // State 257 is set before notifyDataSetChanged so the rebind shows the
                            // downloading view, and the message starts the once-a-second poll.
                            appItem .setState(257);
                            downloadManager.addDownloadTask(packageName, data.getApkUrl());
                            notifyDataSetChanged();
                            mHandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_INFO);
                            appStateBtn.setBackgroundResource(R.drawable.home_icon_download);
					    }
						break;
					case 259:
					case 263:
						// downloaded: install the apk
						String appPath =DownUtils.getApkPath(packageName);
						// An empty path leaves the click with no effect. After the installer
						// starts, the state is reset to 0, which is below 256, so the next bind
						// recomputes it.
						if(appPath.trim().length()>0){
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(appPath)),"application/vnd.android.package-archive");
							mContext.startActivity(intent);
							appItem.setState(0);
						}
						break;
					case 257:
						// downloading: cancel and remove the partial file
						boolean result = downloadManager.cancel(packageName);
						// The partial file is deleted only when cancel reports success, but the
						// progress bar is reset and the state re-resolved in either case.
						if(result){
						    File file = new File(DownUtils.getApkPath(packageName));
							if(file.exists()){
								file.delete();
							}
						}						
						progressBar.setProgress(0);
						updateState();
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
	  
	   private void updateDownloadingView() {
			// Null means the download manager has no entry for this package and nothing changes.
			// Values -1 and -3 delete the apk file and re-resolve the state. Value -2 shows an
			// indeterminate bar with the pause look. Values 0 to 100 go straight to the bar.
			Integer download = downloadManager.getDownloadAppMap().get(packageName);
			if (download != null) {
				if (download == -3 || download == -1) {
					final File file = new File(DownUtils.getApkPath(packageName));
					if (file.exists()) {
						file.delete();
					}
					updateState();
				}
				if (download == -2) {
					progressBar.setIndeterminate(true);
					appStateText.setText(R.string.puse);
					appStateBtn.setBackgroundResource(R.drawable.home_icon_puse);
				}
				// At 5 or more the bar leaves the indeterminate mode that -2 may have set.
				if (download >= 5) {
					if (progressBar.isIndeterminate()) {
						progressBar.setIndeterminate(false);
					}
				}
				if (download >= 0 && download <= 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(download);
					Log.v("yy", "========progress:::=" + download);
				}
				if (download == 100) {
					progressBar.setVisibility(View.GONE);
					progressBar.setIndeterminate(false);
					String appPath = DownUtils.getApkPath(packageName);
					Log.v("yy", "=======download::=" + download + ";appPath::="+ appPath + ";packageName::=" + packageName+ ";appItem.getState()::="+ appItem.getState());
					// The installer opens automatically only while the item is still marked 257,
					// and setting 0 prevents a second launch. The state is then recomputed at once
					// from AppStateManager and the pending poll is removed.
					if (appPath.trim().length() > 0&& appItem.getState() == 257) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(appPath)),"application/vnd.android.package-archive");
						mContext.startActivity(intent);
						appItem.setState(0);
					}
					appStateBtn.setBackgroundResource(R.drawable.home_icon_install);
					appItem.setState(AppStateManager.getAppState(mContext, appItem.getPackageName(), appItem.getVersionCode()));
					updateStateView();
					mHandler.removeMessages(MSG_UPDATE_DOWNLOAD_INFO);
				}
			}
		}		
	   
		/**
		 * Recomputes the state from the installed package and version code, then redraws the
		 * button to match.
		 */
		private void updateState() {
			appItem.setState(AppStateManager.getAppState(mContext, appItem.getPackageName(), appItem.getVersionCode()));
			updateStateView();
		}
		
		/**
		 * Each holder owns its own Handler. It re-posts itself every 1000 ms while DownloadManager
		 * reports any download thread. The hasMessages check keeps at most one poll queued, and
		 * when no threads remain, queued polls are dropped.
		 */
		private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_DOWNLOAD_INFO:
					updateDownloadingView();
					if ( downloadManager != null
							&& downloadManager.getDownloadThreadMapSize() > 0) {
						if (!hasMessages(MSG_UPDATE_DOWNLOAD_INFO)) {
							sendEmptyMessageDelayed(MSG_UPDATE_DOWNLOAD_INFO, 1000);
						}
					} else {
						removeMessages(MSG_UPDATE_DOWNLOAD_INFO);
					}
					break;
				}
			}
		};

		/**
		 * Maps the state code to the progress bar, button image and label; codes that are not
		 * listed, such as 0, leave the views as they were.
		 */
		private void updateStateView() {
			switch (appItem.getState()) {
			case 256:
			case 258:
				if (progressBar.isIndeterminate()) {
					progressBar.setIndeterminate(false);
				}
				progressBar.setProgress(0);
				appStateBtn.setBackgroundResource(R.drawable.home_icon_download);
				appStateText.setText(R.string.free_download);
				appStateText.setTextColor(mContext.getResources().getColor(R.color.white));
				break;
			case 260:
				progressBar.setProgress(0);
				appStateBtn.setBackgroundResource(R.drawable.home_icon_start);
				appStateText.setText(R.string.app_item_start);
				appStateText.setTextColor(mContext.getResources().getColor(R.color.white));
				break;
			case 259:
				progressBar.setProgress(0);
				appStateBtn.setBackgroundResource(R.drawable.home_icon_install);
				appStateText.setText(R.string.install);
				appStateText.setTextColor(mContext.getResources().getColor(R.color.white));
				break;
			case 263:
				progressBar.setProgress(0);
				appStateBtn.setBackgroundResource(R.drawable.home_icon_install);
				appStateText.setText(R.string.install);
				appStateText.setTextColor(mContext.getResources().getColor(R.color.white));
				break;
			case 257:
				// Entering 257 shows the current progress at once, then restarts the poll;
				// removing first keeps a second message from being queued.
				progressBar.setVisibility(View.VISIBLE);
				updateDownloadingView();
				mHandler.removeMessages(MSG_UPDATE_DOWNLOAD_INFO);
				mHandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_INFO);
				appStateBtn.setBackgroundResource(R.drawable.home_icon_puse);
				appStateText.setText(R.string.puse);
				appStateText.setTextColor(mContext.getResources().getColor(R.color.white));
				break;
			case 261:
			case 262:
				if (progressBar.isIndeterminate()) {
					progressBar.setIndeterminate(false);
				}
				progressBar.setProgress(0);
				appStateBtn.setBackgroundResource(R.drawable.home_icon_update);
				appStateText.setText(R.string.app_detail_update);
				appStateText.setTextColor(mContext.getResources().getColor(R.color.color_home_app_text_pressed));
				break;
			}
		}

	}
	
	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must refresh the grid.
	 */
	public void setItems(List<AppItem> items ){
		appItems = items;
	}
	
	public void addItems(List<AppItem> items){
		if(appItems == null){
			appItems = new ArrayList<AppItem>();
		}
		// Appends without calling notifyDataSetChanged; the list is created on first use.
		appItems.addAll(items);
	}
	
	/**
	 * Setting every state to 0 forces each item to be re-resolved through AppStateManager on its
	 * next bind, and the notify triggers that rebind.
	 */
	public void clearState(){
		if(appItems != null){			
			for(AppItem appItem : appItems){
				appItem.setState(0);
			}
			notifyDataSetChanged();
		}
	}

}

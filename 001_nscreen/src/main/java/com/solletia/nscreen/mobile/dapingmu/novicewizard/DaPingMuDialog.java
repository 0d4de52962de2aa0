/*
 * Shows a list of peer devices in a dialog whose window width follows the screen size, with a text
 * shown in place of the list when it is empty. The dialog holds a reference to a shared PeerList;
 * callers change that list or replace it through setData, then call notifyListView or setData,
 * which post a message so the adapter refresh and the list/empty-text swap run on the handler's
 * thread. The view fields are only filled in onCreate, so setters such as setDialogTitle and
 * setOnItemClickListener work only after the dialog has been created. Each row's look is chosen
 * from the device's type, reachability, saved state, security and signal level.
 */
package com.solletia.nscreen.mobile.dapingmu.novicewizard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;

public class DaPingMuDialog extends Dialog {
	public static final String TAG = "DaPingMuDialog";

	public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	
	/**
	 * Message code handled by mHandler to refresh the adapter and toggle between the list and the
	 * empty text.
	 */
	public static final int MSG_NOTIFY_LIST = 4097;
	
	private PeerList mData;
	private Context mContext;
	private TextView titleTV;
	private TextView noDataTV;
	private ListView list;
	private ListViewAdapter listViewAdapter;
	private Window window = null;


	public DaPingMuDialog(Context context, int theme, PeerList data) {
		super(context, theme);
		mContext = context;
		this.mData = data;
	}
	
	public DaPingMuDialog(Context context, PeerList data) {
		super(context, R.style.transparentDialog);
		mContext = context;
		this.mData = data;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before setContentView installs the layout, or
		// the window rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_dapingmu);
		
		setCanceledOnTouchOutside(true);
		
		// findView must have run before any setter or refresh call, because those dereference the
		// views it looks up.
		setDialogSize();
		findView();
	}
	
	/**
	 * Sets only the window width: 60% of the screen width in landscape and 80% in portrait, with
	 * the height left to the theme and layout. Example: a 1080x1920 portrait screen gives 1080*0.8
	 * = 864 px, and a 1920x1080 landscape screen gives 1920*0.6 = 1152 px; the int cast drops any
	 * fraction.
	 */
	public void setDialogSize() {
		DisplayMetrics metric = new DisplayMetrics();
        metric = getContext().getResources().getDisplayMetrics();
        int screenWidth = metric.widthPixels;
        int screenHeight = metric.heightPixels;
        float rate;
        if (screenWidth > screenHeight) {
        	rate = 0.6f;
        } else {
        	rate = 0.8f;
        }
        
        window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = 0;
		wl.width = (int)(screenWidth*rate);
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}
	
	
	public ListViewAdapter getListViewAdapter() {
		return listViewAdapter;
	}

	private void findView() {
		titleTV = (TextView)findViewById(R.id.dialog_title_tv);
		noDataTV = (TextView)findViewById(R.id.no_data_tv);
		list = (ListView)findViewById(R.id.list);
		listViewAdapter = new ListViewAdapter();
		list.setAdapter(listViewAdapter);
	}
	
	/**
	 * A null argument leaves the current text unchanged; setNoDataText follows the same rule.
	 */
	public void setDialogTitle(CharSequence c) {
		if (c != null) {
			titleTV.setText(c);
		}
	}
	
	public void setNoDataText(CharSequence c) {
		if (c != null) {
			noDataTV.setText(c);
		}
	}
	
	public PeerList getData() {
		return mData;
	}

	/**
	 * Swaps the list that the adapter reads, since getCount and getView both go through mData,
	 * then queues a refresh.
	 */
	public void setData(PeerList data) {
		this.mData = data;
		mHandler.sendEmptyMessage(MSG_NOTIFY_LIST);
	}
	
	public void notifyListView() {
		mHandler.sendEmptyMessage(MSG_NOTIFY_LIST);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener oicl) {
		list.setOnItemClickListener(oicl);
	}
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the dialog; refresh requests from any thread are applied on that thread. An empty
	 * list hides the ListView and shows noDataTV, and one or more entries do the reverse.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_NOTIFY_LIST:
				if (listViewAdapter != null) {
					listViewAdapter.notifyDataSetChanged();
				}
				if (mData.size() > 0) {
					list.setVisibility(View.VISIBLE);
					noDataTV.setVisibility(View.GONE);
				} else {
					list.setVisibility(View.GONE);
					noDataTV.setVisibility(View.VISIBLE);
				}
				
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Returns null for an out-of-range position instead of throwing.
	 */
	public PeerDevice getPeerDevice(int position) {
		if (position >= 0 && position < mData.size()) {
			return mData.get(position);
		}
		return null;
	}
	
	
	/**
	 * Reads the dialog's mData on every call, so the counts and rows follow whichever list is
	 * current when the refresh runs.
	 */
	class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ViewHolder holder = null;

		public ListViewAdapter() {
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift whenever entries move.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.dialog_list_item_layout, null);
				holder.peerName = (TextView) convertView.findViewById(R.id.text_peer_name);
				// The name's original colors are saved at inflation so that every rebinding can
				// restore them before applying any state color.
				holder.nameColors = holder.peerName.getTextColors();
				holder.stateTV = (TextView) convertView.findViewById(R.id.state_tv);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_wifi_level);
				holder.imgSelectedIcon = (ImageView)convertView.findViewById(R.id.img_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Icons, state text and name color are reset first because a recycled row may still
			// show another device's state.
			holder.imgSelectedIcon.setVisibility(View.GONE);
			holder.stateTV.setVisibility(View.GONE);
			holder.imgIcon.setVisibility(View.INVISIBLE);
			holder.peerName.setTextColor(holder.nameColors);
			PeerDevice peerDevice = mData.get(position);
			holder.peerName.setText(peerDevice.getDeviceId());
			
			//展播模式状态显示
			if (peerDevice.getType() == 1 && peerDevice.isConnected()) {
				holder.imgIcon.setImageResource(R.drawable.ic_connected);
				holder.imgIcon.setVisibility(View.VISIBLE);
				holder.stateTV.setVisibility(View.GONE);
			} else if (peerDevice.getType() == 2){
				holder.imgIcon.setVisibility(View.INVISIBLE);
			} 
			
			//路由器模式状态显示
			else if (peerDevice.getType() == 3) {
				holder.imgIcon.setImageResource(R.drawable.ic_connected);
				holder.imgIcon.setVisibility(View.VISIBLE);
				holder.stateTV.setVisibility(View.GONE);

				if (!peerDevice.isLive()) {
					holder.imgIcon.setVisibility(View.GONE);
					holder.stateTV.setVisibility(View.VISIBLE);
					holder.stateTV.setText(R.string.not_in_range);
					holder.stateTV.setEnabled(true);
					holder.stateTV.setTextColor(mContext.getResources().getColor(R.color.color_gray));
					holder.peerName.setTextColor(mContext.getResources().getColor(R.color.color_gray));
				} else {
					// A security value of exactly "Open" selects the open icon set, and any other
					// value selects the lock set; the level 0 to 3 picks the bar count, so level 2
					// on a secured entry shows wifi_lock_3.
					if (peerDevice.getSecurity().equals("Open")) {
						holder.imgIcon.setVisibility(View.VISIBLE);
						switch(peerDevice.getLevel()) {
						case 0:
							holder.imgIcon.setImageResource(R.drawable.wifi_open_1);
							break;
						case 1:
							holder.imgIcon.setImageResource(R.drawable.wifi_open_2);
							break;
						case 2:
							holder.imgIcon.setImageResource(R.drawable.wifi_open_3);
							break;
						case 3:
							holder.imgIcon.setImageResource(R.drawable.wifi_open_4);
							break;
						}
					} else {
						holder.imgIcon.setVisibility(View.VISIBLE);
						switch(peerDevice.getLevel()) {
						case 0:
							holder.imgIcon.setImageResource(R.drawable.wifi_lock_1);
							break;
						case 1:
							holder.imgIcon.setImageResource(R.drawable.wifi_lock_2);
							break;
						case 2:
							holder.imgIcon.setImageResource(R.drawable.wifi_lock_3);
							break;
						case 3:
							holder.imgIcon.setImageResource(R.drawable.wifi_lock_4);
							break;
						}
					}
					

					// Among reachable entries, connected wins with a blue name and state text,
					// then saved with grey "saved" text, and otherwise only the name turns grey.
					if (peerDevice.isConnected()) {
						holder.imgIcon.setVisibility(View.VISIBLE);
						holder.stateTV.setVisibility(View.VISIBLE);
						holder.stateTV.setText(R.string.text_wifi_connected);
						holder.stateTV.setEnabled(true);
						holder.stateTV.setTextColor(mContext.getResources().getColor(
								R.color.color_blue));
						holder.peerName.setTextColor(mContext.getResources().getColor(
								R.color.color_blue));
					} else if (!peerDevice.isLive()) {
						holder.stateTV.setVisibility(View.VISIBLE);
						holder.stateTV.setText(R.string.not_in_range);
						holder.stateTV.setEnabled(true);
						holder.stateTV.setTextColor(mContext.getResources().getColor(R.color.color_gray));
						holder.peerName.setTextColor(mContext.getResources().getColor(R.color.color_gray));
					} else if (peerDevice.isConfig()){
						holder.stateTV.setVisibility(View.VISIBLE);
						holder.stateTV.setText(R.string.wifi_saved);
						holder.stateTV.setEnabled(true);
						holder.stateTV.setTextColor(mContext.getResources().getColor(R.color.color_gray));
						holder.peerName.setTextColor(mContext.getResources().getColor(R.color.color_gray));
					} else {
						holder.peerName.setTextColor(mContext.getResources().getColor(
								R.color.color_gray));
						holder.stateTV.setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}

		/**
		 * Holds the cached child views of one row and the name's default colors.
		 */
		public final class ViewHolder {
			public TextView peerName;
			public TextView stateTV;
			public ImageView imgIcon;
			public ImageView imgSelectedIcon;
			public ColorStateList nameColors;
		}
	}
}

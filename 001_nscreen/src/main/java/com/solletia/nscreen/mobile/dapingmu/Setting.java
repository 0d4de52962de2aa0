package com.solletia.nscreen.mobile.dapingmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solletia.nscreen.client.IPeerListener;
import com.solletia.nscreen.client.Peer;
import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.DaPingMuDialog;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.PeerList;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;
import com.solletia.nscreen.mobile.dapingmu.view.ScrollLayout;

/**
 * The settings tab: TV boxes found and attach, the TV box's hotspot password, display position,
 * check for update, about, help.
 * Main creates it at start, so it also answers ConnectionTools' request to show the device list.
 */
public class Setting extends Activity {

	/** Set by Main when the settings tab opens on an app that is not configured yet. */
	public static boolean isShowNoviceWizard;

	/** The settings pages; Main's Back key returns it to the first page. */
	public static ScrollLayout mScrollLayout;

	private TextView connectStateTV;
	private DaPingMuDialog deviceDialog;
	private final PeerList peers = new PeerList();
	private final Handler mHandler = new Handler();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectionTools.ACTION_SHOW_DEVICE_LIST_DIALOG.equals(intent.getAction())) {
				showDeviceListDialog();
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				mHandler.post(showHotspots); // after ConnectionTools has taken the scan's hotspots
			} else {
				showConnectState();
			}
		}
	};

	private final Runnable showHotspots = new Runnable() {
		@Override
		public void run() {
			if (deviceDialog != null && deviceDialog.isShowing()) {
				ConnectionTools.getInstance(Main.mContext).addWifiDevices(peers);
				deviceDialog.notifyListView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		mScrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout_more);
		connectStateTV = (TextView) findViewById(R.id.setting_connect_state_tv);
		findViewById(R.id.devices_intent_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeviceListDialog();
			}
		});
		findViewById(R.id.password_setting_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConnectionTools.getInstance(Main.mContext).checkConnection(Main.mContext,
						Main.TAG_SETTING) == ConnectionTools.CONNECT_STATE_OK) {
					showPasswordDialog();
				}
			}
		});
		findViewById(R.id.display_setting_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConnectionTools.getInstance(Main.mContext).checkConnection(Main.mContext,
						Main.TAG_SETTING) == ConnectionTools.CONNECT_STATE_OK) {
					Main.showDisplay();
				}
			}
		});
		findViewById(R.id.check_update_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent(Main.APP_UPDATE));
			}
		});
		findViewById(R.id.show_about_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.showAbout();
			}
		});
		findViewById(R.id.layout_setting_soft_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Setting.this, Help.class).putExtra(Main.IS_SHOW_SET_BTN_KEY, false));
			}
		});
		IntentFilter filter = new IntentFilter(ConnectionTools.ACTION_SHOW_DEVICE_LIST_DIALOG);
		filter.addAction("QVOD.NSCREEN.ACTION.STATE_CHANGE");
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(receiver, filter, Peer.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showConnectState();
		// Main's tab listener sets the flag after this tab is resumed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isShowNoviceWizard) {
					isShowNoviceWizard = false;
					startActivity(new Intent(Setting.this, NoviceWizard.class));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		mScrollLayout = null;
		super.onDestroy();
	}

	private void showConnectState() {
		String aid = PeerClientAdapter.getInstance(getApplicationContext()).getAttachedPeerID();
		boolean attached = aid != null && !"".equals(aid);
		connectStateTV.setText(attached ? getString(R.string.setting_text_device_has_connected) + aid
				: getString(R.string.setting_text_no_connection));
		if (Main.m_tabHost != null && Main.m_tabHost.getTabWidget().getChildCount() > 4) {
			Main.changeSettingTabBackground(attached);
		}
	}

	/**
	 * Has the TV show a code; OK sends the new hotspot password with that code and, once the TV
	 * takes it, keeps it under the box's SSID for the next join of its hotspot.
	 */
	private void showPasswordDialog() {
		final PeerClientAdapter client = PeerClientAdapter.getInstance(getApplicationContext());
		new Thread() {
			@Override
			public void run() {
				client.requestRandomCode();
			}
		}.start();
		final View view = View.inflate(this, R.layout.password_set_dialog_layout, null);
		final AlertDialog dialog = new AlertDialog.Builder(getParent() != null ? getParent() : this)
				.setTitle(R.string.password_set_title)
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						new Thread() {
							@Override
							public void run() {
								client.cancelConfigAP();
							}
						}.start();
					}
				})
				.show();
		// the dialog stays open while the two passwords differ
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String password = text(view, R.id.set_password_et);
				final String code = text(view, R.id.set_code_et);
				if (!password.equals(text(view, R.id.set_password_confirm_et))) {
					Main.showGlobalToast(Setting.this, getString(R.string.password_diff));
					return;
				}
				dialog.dismiss();
				final String ssid = client.getAttachedPeerID();
				new Thread() {
					@Override
					public void run() {
						int result = client.configAP(code, password);
						if (result == 0) {
							Main.sp_config.edit().putString(ssid, password).commit();
						}
						Main.mHandler.obtainMessage(Main.MSG_SET_PASSWORD_RESULT, result).sendToTarget();
					}
				}.start();
			}
		});
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Lists the TV boxes that answer the peer search and the hotspots of TV boxes; a click attaches the chosen one. */
	private void showDeviceListDialog() {
		if (deviceDialog != null && deviceDialog.isShowing()) {
			return;
		}
		peers.clear();
		deviceDialog = new DaPingMuDialog(getParent() != null ? getParent() : this, peers);
		deviceDialog.show();
		deviceDialog.setDialogTitle(getString(R.string.setting_text_device_list_dialog_title));
		deviceDialog.setNoDataText(getString(R.string.text_scanning));
		showHotspots.run();
		deviceDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final PeerDevice pd = deviceDialog.getPeerDevice(position);
				deviceDialog.dismiss();
				if (pd != null) {
					ConnectionTools.getInstance(Main.mContext).attachDevice(pd);
				}
			}
		});
		deviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// hands the peer announcements back to ConnectionTools
				if (ConnectionTools.mConnectionTools != null) {
					ConnectionTools.mConnectionTools.checkAppConnection();
				}
			}
		});
		final String aid = PeerClientAdapter.getInstance(getApplicationContext()).getAttachedPeerID();
		PeerClientAdapter.getInstance(getApplicationContext()).setPeerListener(new IPeerListener() {
			@Override
			public int onMessage(int msgId, byte[] body, int arg) {
				final PeerDevice pd = NoviceWizard.toPeerDevice(body);
				if (pd != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pd.setConnected(pd.getDeviceId().equals(aid));
							peers.add(0, pd);
							deviceDialog.notifyListView();
						}
					});
				}
				return 0;
			}
		});
		PeerClientAdapter.getInstance(getApplicationContext()).searchPeer();
	}
}

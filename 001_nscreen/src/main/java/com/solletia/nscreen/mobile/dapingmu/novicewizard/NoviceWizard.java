package com.solletia.nscreen.mobile.dapingmu.novicewizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.client.IPeerListener;
import com.solletia.nscreen.client.Peer;
import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;
import com.solletia.nscreen.mobile.dapingmu.view.ScrollLayout;

/**
 * First-run wizard, opened by Main and ConnectionTools while the app is not configured: lists the
 * TV boxes that answer the peer search and the hotspots of TV boxes that ConnectionTools' Wi-Fi scans
 * find, attaches the chosen one (ConnectionTools joins a hotspot first) and marks the app configured.
 */
public class NoviceWizard extends Activity {

	private ScrollLayout mScrollLayout;
	private View scanLayout;
	private View hasDeviceLayout;
	private TextView finishTV;
	private final PeerList peers = new PeerList();
	private PeerDevice selected;
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return peers.size();
		}

		@Override
		public Object getItem(int position) {
			return peers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.config_device_item_style, parent, false);
			}
			PeerDevice pd = peers.get(position);
			((TextView) convertView.findViewById(R.id.device_id_tv)).setText(pd.getDeviceId());
			((TextView) convertView.findViewById(R.id.device_state_tv)).setText(pd.getConnId());
			convertView.findViewById(R.id.selected_imgbtn).setVisibility(pd == selected ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	};
	private final Handler mHandler = new Handler();
	private final Runnable showList = new Runnable() {
		@Override
		public void run() {
			ConnectionTools.getInstance(Main.mContext).addWifiDevices(peers);
			if (peers.size() > 0) {
				scanLayout.setVisibility(View.GONE);
				hasDeviceLayout.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		}
	};
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				mHandler.post(showList); // after ConnectionTools has taken the scan's hotspots
			} else if (selected != null && selected.getType() == 2
					&& "PEER_ATTACH".equals(intent.getStringExtra("QVOD_NSCREEN_EXTRA_PEER_STATE"))) {
				configured(intent.getStringExtra("PEER_INFO").split(";")[1]);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novicewizard);
		mScrollLayout = (ScrollLayout) findViewById(R.id.novicewizard_scrollview);
		mScrollLayout.removeScrollEvent();
		scanLayout = findViewById(R.id.scan_device_layout);
		hasDeviceLayout = findViewById(R.id.has_device_layout);
		finishTV = (TextView) findViewById(R.id.config_finish_tv);
		ListView deviceListView = (ListView) findViewById(R.id.device_listview);
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				attach(peers.get(position));
			}
		});
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.btn_cancel).setOnClickListener(close);
		findViewById(R.id.config_finish).setOnClickListener(close);

		PeerClientAdapter.getInstance(getApplicationContext()).setPeerListener(new IPeerListener() {
			@Override
			public int onMessage(int msgId, byte[] body, int arg) {
				final PeerDevice pd = toPeerDevice(body);
				if (pd != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							peers.add(0, pd);
							showList.run();
						}
					});
				}
				return 0;
			}
		});
		PeerClientAdapter.getInstance(getApplicationContext()).searchPeer();
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction("QVOD.NSCREEN.ACTION.STATE_CHANGE");
		registerReceiver(receiver, filter, Peer.BROADCAST_PERMISSION, null);
		showList.run();
	}

	/** The TV box of a peer announcement (36865, "connId;deviceId;name"); null for other messages. */
	public static PeerDevice toPeerDevice(byte[] body) {
		if (PeerMessage.Resolver.getHeader(body).getDataType() != 36865) {
			return null;
		}
		String[] attr = PeerMessage.Resolver.getPeerInfo(body).split(";");
		if (attr.length < 3) {
			return null;
		}
		PeerDevice pd = new PeerDevice();
		pd.setType(1);
		pd.setConnId(attr[0]);
		pd.setDeviceId(attr[1]);
		pd.setName(attr[2]);
		return pd;
	}

	private void attach(final PeerDevice pd) {
		selected = pd;
		adapter.notifyDataSetChanged();
		if (pd.getType() == 2) { // the attach broadcast tells when the box on that hotspot is attached
			ConnectionTools.getInstance(Main.mContext).attachDevice(pd);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final int result = PeerClientAdapter.getInstance(getApplicationContext()).attachPeer(
						pd.getConnId() + ";" + pd.getDeviceId() + ";" + pd.getName(), "", Build.MODEL);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result == 0) {
							configured(pd.getDeviceId());
						} else {
							selected = null;
							adapter.notifyDataSetChanged();
							Toast.makeText(NoviceWizard.this, R.string.config_text_config_filed_reconnect_device,
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	/** The box deviceId is attached: the app is configured and the wizard shows its last page. */
	private void configured(String deviceId) {
		// the attach broadcast saves the box in peer_config
		SharedPreferences sp = getSharedPreferences(Main.SP_WIFI_PASSWORD_CONFIG_KEY, Context.MODE_PRIVATE);
		sp.edit().putBoolean(Main.SP_WIFI_ISCONFIG_STATE_KEY, true)
				.putBoolean(Main.SP_IS_CONFIG_FINISH_KEY, true).commit();
		finishTV.setText(getString(R.string.config_text_connect_device_success) + deviceId);
		mScrollLayout.snapToScreen(1);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// hands the peer announcements back to ConnectionTools
		if (ConnectionTools.mConnectionTools != null) {
			ConnectionTools.mConnectionTools.checkAppConnection();
		}
		super.onDestroy();
	}
}

package com.solletia.nscreen.mobile.dapingmu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solletia.nscreen.client.PeerClientAdapter;

/**
 * Opened from the notification that the TV box has a system upgrade: asks, then tells the TV box
 * to upgrade and drops the notification.
 */
public class UpgradeSystem extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.upgrade_system_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							@Override
							public void run() {
								PeerClientAdapter.getInstance(getApplicationContext()).systemUpgrade();
							}
						}.start();
						Main.cancelNotification(UpgradeSystem.this);
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}

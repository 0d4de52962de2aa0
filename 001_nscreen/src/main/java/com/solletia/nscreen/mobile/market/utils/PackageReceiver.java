/*
 * Relays a system package broadcast as a package_changed broadcast. The "package" extra holds the
 * scheme-specific part of the intent's data URI, so package:a.b gives "a.b", or null when the
 * intent has no data.
 */
package com.solletia.nscreen.mobile.market.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackageReceiver extends BroadcastReceiver {
	public static final String PACKAGE_CHANGED = "package_changed";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent();
		i.setAction(PACKAGE_CHANGED);
		Uri uri = intent.getData();
		String pname = (uri != null) ? uri.getSchemeSpecificPart() : null;
		i.putExtra("package", pname);
		context.sendBroadcast(i);
	}
}

/*
 * Builds an intent carrying the URI, tag id and tag action as extras and has the peer client
 * adapter start it, returning the adapter's result; uri must be non-null, as toString is called on
 * it.
 */
package com.solletia.nscreen.mobile.navi.utils;

import android.content.Context;
import android.content.Intent;

import com.solletia.nscreen.client.PeerClientAdapter;

public class RemoteInstallUtils {
	public static int startRemoteApp(Context context, String tagid, String uri,
			String action) {
		Intent intent = new Intent(
				RemoteConstants.REMOTE_APP_ITVPLAYER_PACKAGE_NAME);
		intent.putExtra(RemoteConstants.REMOTE_URI, uri.toString());
		intent.putExtra("TAGID", tagid);
		intent.putExtra("TAGACTION", action);
		return PeerClientAdapter.getInstance(context).startApp(intent);
	}
}

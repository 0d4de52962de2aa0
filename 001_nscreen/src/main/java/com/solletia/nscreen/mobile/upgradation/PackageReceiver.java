/*
 * Receives broadcasts but ignores them, since onReceive has an empty body.
 */
package com.solletia.nscreen.mobile.upgradation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

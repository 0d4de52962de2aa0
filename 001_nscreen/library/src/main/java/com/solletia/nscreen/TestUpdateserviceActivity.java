/*
 * Activity that only sets the nscreen_commons layout as its content when it is created. It
 * implements a click listener, but the onClick body is empty.
 */
package com.solletia.nscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solletia.nscreen.mobile.upgradation.AppInfo;

public class TestUpdateserviceActivity extends Activity implements View.OnClickListener{
	private static final String TAG = null;
	private Button button;
	private AppInfo mAppInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nscreen_commons);
	}

	@Override
	public void onClick(View v) {
	}

}

package com.solletia.nscreen.mobile.market;

import android.app.Activity;
import android.os.Bundle;

import com.solletia.nscreen.mobile.utils.CloseUtils;

/**
 * 市场各界面的基类：登记到CloseUtils，closeAll()关闭整个应用的所有界面
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseUtils.add(this);
	}

	/**
	 * 退出应用
	 */
	protected void closeAll() {
		CloseUtils.close();
	}
}

package com.solletia.nscreen.mobile.dapingmu.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog drawn with the given theme (R.style.MyDialog).
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}
}

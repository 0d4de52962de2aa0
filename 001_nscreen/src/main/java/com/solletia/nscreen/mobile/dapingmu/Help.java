/*
 * Shows a swipeable help screen and leaves it for Main when the user reaches the last page, taps
 * the button, or sends a Back key event after the first one. The extra "is_show_set_btnt", which
 * defaults to true, hides the button when false. It also decides whether reaching the last page
 * opens Main or only finishes. Every resume sets the static Main.isFromSubpage flag.
 */
package com.solletia.nscreen.mobile.dapingmu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.solletia.nscreen.mobile.dapingmu.view.ScrollLayout;

public class Help extends Activity {

	private ScrollLayout mScrollLayout;
	private Button setBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helppage);
		mScrollLayout = (ScrollLayout) findViewById(R.id.help_scroll_layout);

		mScrollLayout
				.setOnScrollFinishListener(new ScrollLayout.OnScrollFinishListener() {

					@Override
					public void scrollFinish(int whichScreen) {
						// Fires only on the last child; with four pages, for example, that is
						// whichScreen 3.
						if (whichScreen == mScrollLayout.getChildCount() - 1) {
							if (getIntent().getBooleanExtra("is_show_set_btnt",
									true)) {
								startActivity(new Intent(Help.this, Main.class));
								// overridePendingTransition(0, 0) switches off the transition
								// animation for this jump to Main.
								overridePendingTransition(0, 0);
							}
							finish();
						}
					}
				});

		setBtn = (Button) findViewById(R.id.help_btn);
		setBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Help.this, Main.class));
				finish();
			}

		});

		if (!getIntent().getBooleanExtra("is_show_set_btnt", true)) {
			setBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Main.isFromSubpage = true;
	}

	boolean isFirst = true;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The key action is not checked, so the very first Back event of any kind is swallowed
			// without the default handling. Every later one starts Main and finishes this screen.
			if(isFirst){
				isFirst = false;
				return false;
			}
			startActivity(new Intent(Help.this, Main.class));
			overridePendingTransition(0, 0);
			finish();
		}
		return super.dispatchKeyEvent(event);
	}
}

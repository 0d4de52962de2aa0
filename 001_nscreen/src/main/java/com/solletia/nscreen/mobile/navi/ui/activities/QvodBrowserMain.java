/*
 * Shows the user's fast-link bookmarks in a grid whose final cell is a placeholder that opens
 * QvodBookMarksActivity. Tapping a bookmark, when a peer is attached, copies its title and URL
 * into TagMain.mOpenTabItem and switches to the website tab; with no peer it only shows a toast. A
 * long press enters a delete mode that shows the adapter's delete markers and slides in an OK bar;
 * the OK button or Back leaves it through onFastLinkButton. That mode is tracked by both mMode and
 * the static QvodGridView.mLongPress, and loadData reads mMode so a reload keeps the current
 * marker visibility. A RESULT_OK from the add screen triggers loadData again.
 */
package com.solletia.nscreen.mobile.navi.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.navi.adapter.component.BookItem;
import com.solletia.nscreen.mobile.navi.adapter.component.QvodGridView;
import com.solletia.nscreen.mobile.navi.adapter.component.QvodGridViewAdapter;
import com.solletia.nscreen.mobile.navi.providers.FastLinkProviderWrapper;
import com.solletia.nscreen.mobile.navi.titletags.TagMain;
import com.solletia.nscreen.mobile.navi.utils.AnimationManager;
import com.solletia.nscreen.mobile.navi.utils.RemoteNaviUtils;

import java.util.LinkedList;

public class QvodBrowserMain extends QVODBrowserCompositeActivity implements
		ViewSwitcher.ViewFactory {
	private static final String TAG = "QvodBrowserMain";
	/**
	 * Static, so it persists across instances; onResume clears it when exitBack was not set.
	 */
	public static  boolean isFromAppDetail=false;
	public static final int QVOD_BROWSER_BOOKMARK_REQUEST_CODE = 0;
	private int mMode = 0;
	public static final int QVOD_GRID_VIEW_MODE_NORMAL = 0;
	public static final int QVOD_GRID_VIEW_MODE_DELECTED = 1;
	private QvodGridView mQvodGridView;
	private QvodGridViewAdapter mQvodGridViewAdapter;

	private LinearLayout mOkBar;
	private Button mFastLinkOkBar;
	private RemoteNaviUtils mRemoteNaviUtils;

	private RelativeLayout mContainerLayout;

	public QvodBrowserMain() {
		// Registers this instance with the base class at construction, before onCreate runs.
		setCurrentActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qvod_browser_main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mRemoteNaviUtils = new RemoteNaviUtils(QvodBrowserMain.this);

		// dm is filled here only for the log lines that follow.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.v(TAG, "density:::====" + dm.density);
		Log.v(TAG, "densityDpi:::====" + dm.densityDpi);
		Log.v(TAG, "heightPixels:::====" + dm.heightPixels);
		Log.v(TAG, "scaledDensity:::====" + dm.scaledDensity);
		Log.v(TAG, "widthPixels:::====" + dm.widthPixels);
		Log.v(TAG, "xdpi:::====" + dm.xdpi);
		Log.v(TAG, "ydpi:::====" + dm.ydpi);

		initView();

	}

	private DisplayMetrics dm = new DisplayMetrics();

	private void initView() {

		mContainerLayout = (RelativeLayout) findViewById(R.id.container_layout);
		setNaviBarVisibility(View.VISIBLE);
		mContainerLayout.setVisibility(View.VISIBLE);

		mQvodGridView = (QvodGridView) findViewById(R.id.qvodGridView);
		// During onCreate the grid has not been laid out yet, so these sizes normally log as 0.
		Log.v(TAG, "qvodGridView.height::=" + mQvodGridView.getHeight()+ ";qvodGridView.width::="+ mQvodGridView.getWidth());

		loadData();
		mQvodGridView .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(
							AdapterView<?> parent,
							View view,final  int position, final long id) {

						Log.v("yy", "===========================id："+id + ";mLongPress::=" + QvodGridView.mLongPress);
						// Skips the placeholder cell (id -1) and ignores further long presses
						// while delete mode is already on.
						if (id != -1 && !QvodGridView.mLongPress) {
							// Hides the placeholder so it cannot be used during delete mode.
							setAddFastLinkVisible(View.GONE);
							setLongPass(position, id,view);
						}
						return false;
					}

				});

		mQvodGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,View view, int position, long id) {

						Log.v("yy", "===========================position："+ position + ";id::=" + id);
						// setLongPass sets mLongPress, so taps do nothing while delete mode is on.
						if(!QvodGridView.mLongPress) { 
						if (id==-1) {
							openQvodBookmarkHistoryActivity();
						} else if (position < mQvodGridViewAdapter.getCount() - 1) {

							BookItem item = (BookItem) ((Adapter) parent
									.getAdapter()).getItem(position);
							if(PeerClientAdapter.getInstance(QvodBrowserMain.this).getAttachedPeerID()!=null){
								if (item != null && mRemoteNaviUtils != null) {
									Log.v(TAG, "====onClick::=name::=" + item.getTitle()
											+ ";url::" + item.getUrl());
									TagMain.mOpenTabItem.setTabName(item
											.getTitle());
									TagMain.mOpenTabItem
											.setTabWebSiteUrl(validateUrl(item
													.getUrl()));

									Intent intent = new Intent();
									intent.setClass(QvodBrowserMain.this,
											TagMain.class);
									// SINGLE_TOP reuses an existing TagMain on top instead of
									// stacking a new one.
									intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									Main.changeControlTab(QvodBrowserMain.this,
											intent, "tag_website", true);
								}
							}else{
								Toast.makeText(getApplicationContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
							}
							
						}

					}
				}
				});

		mQvodGridView.setSelected(false);

		mOkBar = (LinearLayout) findViewById(R.id.OkLayout);
		mFastLinkOkBar = (Button) findViewById(R.id.FastLinkOKBtn);
		mFastLinkOkBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFastLinkButton();
			}
		});

	}

	private void setAddFastLinkVisible(int visible) {

		// Only when the final position is on screen is the last child view the placeholder; e.g.
		// with count 6 and last visible position 5, the last child is hidden or shown, while if
		// the grid is scrolled short of it nothing changes.
		if (mQvodGridView.getLastVisiblePosition() == mQvodGridView.getCount()-1) {
			View view = mQvodGridView.getChildAt(mQvodGridView.getChildCount()-1);
			if(view!=null){
				view.setVisibility(visible);
				}
		}
	}

	/**
	 * The adapter markers, OK bar, mMode and mLongPress are all switched together;
	 * onFastLinkButton reverses each of them.
	 */
	private void setLongPass(int position, long id,View view) {
			mQvodGridViewAdapter.setDelectVisbilty(android.view.View.VISIBLE);

			mOkBar.startAnimation(AnimationManager.getInstance().getBottomBarShowAnimation());

			mOkBar.setVisibility(View.VISIBLE);
			mMode = QVOD_GRID_VIEW_MODE_DELECTED;
			mQvodGridView.setGridViewItemLongClick(true, position, id,view);
			QvodGridView.mLongPress = true;
	}

	private void loadData() {
		LinkedList<BookItem> bookItems = FastLinkProviderWrapper.getFastLinkBookmarksWithLimit(QvodBrowserMain.this, getContentResolver());
		// Appending the placeholder after the loaded bookmarks keeps it last, which the position
		// checks in the click handler and setAddFastLinkVisible rely on.
		bookItems.add(initAddFastLink());

		mQvodGridViewAdapter = new QvodGridViewAdapter(bookItems, this);

		// A reload during delete mode keeps the delete markers visible.
		if (mMode == QVOD_GRID_VIEW_MODE_NORMAL) {
			mQvodGridViewAdapter.setDelectVisbilty(View.GONE);
		} else {
			mQvodGridViewAdapter.setDelectVisbilty(View.VISIBLE);
		}
		mQvodGridView.clearAnimation();
		mQvodGridView.setAdapter(mQvodGridViewAdapter);
	}
	
	// Trailing placeholder item (id -1) that opens the add-bookmark screen
	private BookItem initAddFastLink(){
		BookItem bi = new BookItem(-1L, "", "",
				R.drawable.fast_link_item_empty);
		return bi;
	}

	/**
	 * Leaves delete mode; notifyDataSetChanged redraws the cells so the hidden markers take
	 * effect.
	 */
	private void onFastLinkButton() {
		mQvodGridViewAdapter.setDelectVisbilty(android.view.View.GONE);
		QvodGridView.mLongPress = false;
		mOkBar.startAnimation(AnimationManager.getInstance().getBottomBarHideAnimation());
		mOkBar.setVisibility(View.GONE);
		setMenuVisibility(View.VISIBLE);
		mMode = QVOD_GRID_VIEW_MODE_NORMAL;
		mQvodGridView.setGridViewItemLongClick(false, 0, 0L, null);
		setAddFastLinkVisible(View.VISIBLE);
		mQvodGridViewAdapter.notifyDataSetChanged();
	}

	private void openQvodBookmarkHistoryActivity() {

		Intent intent = new Intent(this, QvodBookMarksActivity.class);
		startActivityForResult(intent, QVOD_BROWSER_BOOKMARK_REQUEST_CODE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Log.v(TAG, "onKeyDown...................keyCode::="+keyCode);
		
		boolean result=false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// In delete mode Back only leaves that mode and returns false.
			if(QvodGridView.mLongPress){
				onFastLinkButton();
			}else {
				
				// When the base class handles Back, the whole task is moved to the background
				// instead of finishing this activity.
				if (super.onKeyDown(keyCode, event)) {
					moveTaskToBack(true);
					result= true;
				}
			}
			break;
		
			
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
		

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.v(TAG, "onActivityResult:::::requestCode::=" + requestCode
				+ ";resultCode::=" + resultCode);

		// -1 is Activity.RESULT_OK, which QvodBookMarksActivity sets only after storing a
		// bookmark.
		if (resultCode == -1) {

			switch (requestCode) {
			case QVOD_BROWSER_BOOKMARK_REQUEST_CODE:
				loadData();
				break;

			default:
				break;
			}
		}

	}

	@Override
	public View makeView() {
		// Builds each ViewSwitcher child as a TextView with 30sp text anchored top-centre.
		TextView t = new TextView(this);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(30.0f);
		return t;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "==onResume::::=exitBack:::="+exitBack);
		// exitBack is a one-shot flag: it is reset on the next resume, and isFromAppDetail is
		// cleared only on resumes where exitBack was not set.
		if(exitBack){
			exitBack=false;
		}else {
			if(isFromAppDetail){
				isFromAppDetail=false;
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "==onDestroy()::::");
		if (mRemoteNaviUtils != null) {
			// Called while mRemoteNaviUtils still exists, before the base class tears the activity
			// down.
			mRemoteNaviUtils.remoteUserData("", "",
					261);
		}
		super.onDestroy();
	}
	

	/**
	 * Set through setExitBack and consumed by onResume.
	 */
	private boolean exitBack=false;
	public void setExitBack(boolean exitBack){
		this.exitBack=exitBack;
	}

}

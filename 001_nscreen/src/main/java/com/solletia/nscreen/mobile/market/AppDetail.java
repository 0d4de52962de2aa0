/*
 * Shows the detail page of one market app, whose package name arrives as the launching Intent's
 * data string. onCreate sends an HTTP GET for the detail JSON. The request callbacks post the
 * result to mhandler, so initAppInfo fills the text views, the related-app rows and the screenshot
 * grid on the UI thread. One action button moves through the integer app states read from
 * AppStateManager. While a download runs, a self-reposting handler message redraws the progress
 * from DownloadManager's map once a second, and onResume and a "package_changed" broadcast re-read
 * the state. The activity also acts as GridViewSpecial's listener and draw adapter.
 */
package com.solletia.nscreen.mobile.market;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.market.httpdownload.DownloadManager;
import com.solletia.nscreen.mobile.market.imageloader.ImageLoader;
import com.solletia.nscreen.mobile.market.model.AppItem;
import com.solletia.nscreen.mobile.market.request.BaseRequest;
import com.solletia.nscreen.mobile.market.request.HttpRequest;
import com.solletia.nscreen.mobile.market.utils.AppStateManager;
import com.solletia.nscreen.mobile.market.utils.DateUtils;
import com.solletia.nscreen.mobile.market.utils.DownUtils;
import com.solletia.nscreen.mobile.market.utils.FileUtils;
import com.solletia.nscreen.mobile.market.utils.JsonUtils;
import com.solletia.nscreen.mobile.market.utils.SyncImageLoader;
import com.solletia.nscreen.mobile.market.utils.Util;

import java.io.File;
import java.util.HashMap;

public class AppDetail extends BaseActivity implements GridViewSpecial.Listener, GridViewSpecial.DrawAdapter{
	protected static final String TAG = "AppDetail";
	private ScrollView mScrollView;
	private TextView appName;
	private TextView appVersionView;
	private TextView appSizeView;
	private TextView appDetailInfo;
	private TextView appCompanyInfo;
	private TextView appDateInfo;
	private TextView appRequestInfo;
	private TextView appDownloadText;
	private ImageView appImage;
	private ImageView appDownloadImage;
	private LinearLayout appDetail;
	private LinearLayout appStateView;
	private ImageLoader imageLoader;
	private LinearLayout relateAppLayout;
	private TextView noRelatedAppsView;
	private DownloadManager downloadManager;
	private AppItem appItem;
	private String packageName;
	private ProgressDialog loadingDialog;
	/**
	 * Message codes for mhandler: the two REQUEST codes are posted by the detail request
	 * callbacks, and MSG_UPDATE_DOWNLOAD_STATE drives the once-a-second progress poll.
	 */
	private static final int REQUEST_SUCCESS = 7;
	private static final int REQUEST_FAILED = 8;
	private static final int MSG_UPDATE_DOWNLOAD_STATE = 9;
	/**
	 * Static gallery sizes, assigned in onCreate from dimension resources and truncated to whole
	 * pixels.
	 */
	private static int GALLERY_ITEM_WIDTH;
    private static int GALLERY_ITEM_HEIGHT;
    private static int GALLERY_IMAGE_SPACE;
	// variables to maintain the state of gallery position when screen
	// orientation changes
	private static final float INVALID_POSITION = -1f;
    private int mSelectedIndex = -1;
    
    /**
     * Last scroll offset reported by onScroll; while it is INVALID_POSITION, onLayoutComplete has
     * nothing to restore.
     */
    private float mScrollPosition = INVALID_POSITION;

    private boolean mConfigurationChanged = false;
    
    private ImageView mGidViewBottomDivider;
    private ImageView mGidViewTopDivider;
	
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Window features must be requested before setContentView, or Android throws, so this
        // order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//不显示程序的标题栏
        setContentView(R.layout.app_detail);
        imageLoader = new ImageLoader(this);
        downloadManager = DownloadManager.getInstance(this);
        
        GALLERY_ITEM_HEIGHT = (int)getResources().getDimension(R.dimen.detail_gallery_item_height);
        GALLERY_ITEM_WIDTH = (int)getResources().getDimension(R.dimen.detail_gallery_item_width);
        GALLERY_IMAGE_SPACE = (int)getResources().getDimension(R.dimen.detail_gallery_item_spacing);
 
        mGidViewBottomDivider = (ImageView)findViewById(R.id.gridview_bottom_divider_line);
        mGidViewTopDivider = (ImageView)findViewById(R.id.gridview_top_divider_line);
        // Initialize Views		
        mScrollView = (ScrollView)findViewById(R.id.scroll_view);
        appDetail=(LinearLayout)findViewById(R.id.app_detail_content);
        appImage = (ImageView)findViewById(R.id.app_detail_image);	
        appName = (TextView) findViewById(R.id.detail_app_name);	
        appVersionView = (TextView) findViewById(R.id.detail_app_version);		        
        appSizeView = (TextView) findViewById(R.id.detail_app_size);	
        appStateView =(LinearLayout) findViewById(R.id.app_state);
        appDetailInfo = (TextView) findViewById(R.id.app_detail_desc);
        appCompanyInfo = (TextView)findViewById(R.id.appCompanyInfo);
        appDateInfo = (TextView)findViewById(R.id.appDateInfo);
        appRequestInfo = (TextView)findViewById(R.id.appRequestInfo);
        appDownloadImage = (ImageView)findViewById(R.id.app_download_img);
        appDownloadText = (TextView)findViewById(R.id.app_download_text);
        relateAppLayout = (LinearLayout)findViewById(R.id.related_app_group);
		noRelatedAppsView = (TextView)findViewById(R.id.no_related_apps);
		appStateView.setOnClickListener(clickListener);
        // The data string is used as the package name for the request, the download task and the
        // apk path, and the appState extra falls back to 256, which draws the free-download
        // button.
        Intent i = getIntent();
		if(i.getData() != null){
        	packageName = i.getDataString();
        	initAppDownloadButton(i.getIntExtra("appState", 256));
        	Log.d("yh","yh state get = "+i.getIntExtra("appState", 256));
        	downloadAppInfo(packageName);
        }else{
        	// Without data no request is made and the content stays hidden; appItem stays null, so
        	// button taps do nothing.
        	appDetail.setVisibility(View.INVISIBLE);		        	
        }
		
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		
		// Listens for the app's own "package_changed" broadcast; onDestroy unregisters it.
		IntentFilter cmdFilter = new IntentFilter();
		cmdFilter.addAction("package_changed");
		registerReceiver(stateReceiver, cmdFilter);
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(getText(R.string.loading));
        loadingDialog.setCanceledOnTouchOutside(false);
        // The spinner shows only when a request was started; mhandler dismisses it on success or
        // failure.
        if(i.getData() != null){
        	loadingDialog.show();
        }
        
     // creating the default bitmap
        mDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.market_app_default_snapshot);

        // Initialize the gridview.
        mGridViewSpecial = (GridViewSpecial)findViewById(R.id.gridview);
        // Only the listener is attached here; the image list, draw adapter and loader are set in
        // startLoadBitmap once detail data exists.
        mGridViewSpecial.setListener(this);
	}
	
	/**
	 * Runs from initAppInfo after parsing and expects a non-null image list. With no screenshots
	 * it hides the grid and its bottom divider. Otherwise it hands the grid the list, this
	 * activity as draw adapter and a new SyncImageLoader, then starts it; onDestroy stops it.
	 */
	private void startLoadBitmap(){
		int count = appItem.getImages().size();
		if(count == 0){
			mGidViewBottomDivider.setVisibility(View.GONE);
			mGridViewSpecial.setVisibility(View.GONE);
		}else{
			SyncImageLoader syncImageLoader = new SyncImageLoader();

	        mGridViewSpecial.setImageList(appItem.getImages());
	        mGridViewSpecial.setDrawAdapter(this);
	        mGridViewSpecial.setLoader(syncImageLoader);
	        
	        mGridViewSpecial.start();
		}
	}
	
	 @Override
	    protected void onResume() {
	        super.onResume();
		 	Main.isFromSubpage = true;
	        // Re-reads the state so changes made while the page was paused show up; does nothing
	        // until appItem is loaded.
	        initAppDownloadButton();
	    }
	
	
	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Taps are ignored until the detail JSON has been parsed into appItem.
			if(appItem !=null){
				switch (appItem.getState()) {
				// not downloaded, update available or downloaded but not installed: start download
				case 256:
				case 261:
				case 258:
				case 262:
					// A blank apk URL leaves the state and button untouched.
					if(appItem.getApkUrl() == null || appItem.getApkUrl().trim().length() == 0){
						return;
					}
					// Queues the download and starts the progress poll, then marks the state 257
					// locally so a second tap takes the cancel branch.
					downloadManager.addDownloadTask(packageName, appItem.getApkUrl());
					mhandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_STATE);
					appItem.setState(257);
					appDownloadImage.setBackgroundResource(R.drawable.icon_download0);
					appDownloadText.setText(R.string.puse);
					break;
				// downloading or paused: cancel and remove the partial apk
				case 257:
				case -2:
					// The partial apk is deleted only when the cancel reports true.
					boolean result = downloadManager.cancel(packageName);
					if(result){
						File file = new File(DownUtils.getApkPath(packageName));
						if(file.exists())
							file.delete();
					}
					// After cancelling, the real state is recomputed, pending poll messages are
					// cleared and the button is redrawn from that state.
					int oState = AppStateManager.getAppState(AppDetail.this, appItem.getPackageName(), appItem.getVersionCode());
					Log.d(TAG, "yh state on cancel = "+oState);
					mhandler.removeMessages(MSG_UPDATE_DOWNLOAD_STATE);
					appItem.setState(oState);
					initAppDownloadButton();
					break;
				// downloaded: install
				case 259:
				case 263:
					String appPath = DownUtils.getApkPath(packageName);
					// The installer is opened with the apk MIME type only when a non-blank path
					// comes back.
					if (appPath.trim().length() > 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(appPath)),
								"application/vnd.android.package-archive");
						startActivity(intent);
					}
					break;
				// installed: launch
				case 260:
					Util.startApp(packageName, AppDetail.this);
					break;
				default:
					break;
				}
			}
		}
	};	
	
	/**
	 * Created during construction on the main thread, so its messages are handled on the UI thread
	 * where views may be touched.
	 */
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS:
				String content = (String) msg.obj;
				initAppInfo(content);
				if(loadingDialog!=null && loadingDialog.isShowing())
        			loadingDialog.dismiss();
				break;
			// A failed request closes the page after the toast.
			case REQUEST_FAILED:
        			if(loadingDialog!=null && loadingDialog.isShowing())
            			loadingDialog.dismiss();
				Toast.makeText(AppDetail.this, R.string.failed_to_get_application_detail_information, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_UPDATE_DOWNLOAD_STATE:
				updateDownloadingView();
				// Re-posts itself one second later. It repeats until some removeMessages call
				// clears the pending message, as the cancel branch and onDestroy do.
				mhandler.sendEmptyMessageDelayed(MSG_UPDATE_DOWNLOAD_STATE, 1000);
				break;
			default:
				break;
			}
		}
	};

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any change reported by the broadcast just re-reads the state and redraws the button.
			if (intent.getAction().equals("package_changed")) {
				initAppDownloadButton();
			}
		}
	};

	/**
	 * Builds an anonymous GET request whose path inserts the package name into the query with
	 * String.format, unencoded. getData returns null, so no extra parameters are supplied. Both
	 * callbacks only post messages, leaving all view work to mhandler.
	 */
	public void downloadAppInfo(final String packageName) {
		BaseRequest request = new BaseRequest() {

			@Override
			public HashMap<String, String> getData() {
				return null;
			}

			@Override
			public void onFail(String result) {
				 Message msg = Message.obtain();
				 msg.obj = result;
				 msg.what = REQUEST_FAILED;
				 mhandler.sendMessage(msg);
			}

			@Override
			protected void onHttpComplete(HttpRequest request) {
				// The response is cast to String and sent as the message object for initAppInfo.
				String content = (String) getResponse();
				Message msg = Message.obtain();
				msg.obj = content;
				msg.what = REQUEST_SUCCESS;
				mhandler.sendMessage(msg);
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public String getPath() {
				return String.format("http://market.example/application/getappdetailinfo1?platform=android&packageName=%1$s",packageName);
			}
		};
		// Sends the request, passing 30000 as its limit.
		request.makeRequest(30000);
	}

	/**
	 * Parses the JSON into appItem; a null result leaves the views as they are, though the handler
	 * still dismisses the spinner.
	 */
	private void initAppInfo(String json) {
		appItem = JsonUtils.parseAppItem(json);
		if (appItem != null) {
			// An empty icon string skips the image load and leaves the layout's default image.
			if (!"".equals(appItem.getIcon())) {
				imageLoader.loadImage(appItem.getIcon(), appImage);
			}
			appName.setText(appItem.getDisplayName());
			// Selecting the name lets a marquee-ellipsized TextView scroll long names.
			appName.setSelected(true);
			appVersionView.setText(String.format(getString(R.string.version_info),appItem.getVersion()));
			String size = appItem.getPackageSize();
			// A null size fills the size template with an empty string.
			if(size == null){
				appSizeView.setText(String.format(getString(R.string.package_size_info), ""));
			}else{
				appSizeView.setText(String.format(getString(R.string.package_size_info), FileUtils.getFileSize(size)+""));
			}
			initAppDownloadButton();
			appDetailInfo.setText("\t\t"+appItem.getDescription());
			appCompanyInfo.setText(appItem.getReleaseCompany());
			// The release date is taken as seconds and multiplied by 1000 for milliseconds, e.g.
			// "1400" becomes 1,400,000 ms; a non-numeric value throws NumberFormatException.
			appDateInfo.setText(DateUtils.formatDate(Long.valueOf(appItem.getReleaseDate()) * 1000L));
			appRequestInfo.setText(appItem.getCompatibility());
			fillRelatedAppsView();
			startLoadBitmap();
		}
	}

	/**
	 * Adds one inflated row per related app, or shows the empty label when the list is null or
	 * empty. A row tap computes that app's state now, opens a new detail page for its package and
	 * finishes this one, so the page is replaced rather than stacked.
	 */
	private void fillRelatedAppsView() {
		if ((appItem.getRelatedApps() == null)|| appItem.getRelatedApps().isEmpty()) {
			noRelatedAppsView.setVisibility(View.VISIBLE);
		} else {
			noRelatedAppsView.setVisibility(View.GONE);
			LayoutInflater inflater = LayoutInflater.from(this);
			for (final AppItem item : appItem.getRelatedApps()) {
				View view = inflater.inflate(R.layout.related_app_item, null);
				// The item id must parse as an int, or Integer.valueOf throws.
				view.setId(Integer.valueOf(item.getId()));
				imageLoader.loadImage(item.getIcon(), (ImageView) view.findViewById(R.id.item_image));
				((TextView) view.findViewById(R.id.item_name)).setText(item.getDisplayName());	
				relateAppLayout.addView(view);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(AppDetail.this,AppDetail.class);
						int appState = AppStateManager.getAppState(AppDetail.this, item.getPackageName(), item.getVersionCode());
						intent.putExtra("appState", appState);
						intent.setData(Uri.parse(item.getPackageName()));
						startActivity(intent);
						finish();
					}
				});
			}
		}
	}
	
	/**
	 * Re-reads the state for the loaded package and version, stores it in appItem so the click
	 * switch sees it, and redraws the button.
	 */
	private void initAppDownloadButton(){
		if(appItem != null){
			int ds = AppStateManager.getAppState(AppDetail.this, appItem.getPackageName(), appItem.getVersionCode());
			appItem.setState(ds);
			initAppDownloadButton(ds);
		}
	}
	/**
	 * Maps a state to its icon and label; states not listed leave the button as it was.
	 */
	private void initAppDownloadButton(int ds){
		switch (ds) {
		case 256:
		case 258:
			appDownloadImage.setBackgroundResource(R.drawable.icon_download);
			appDownloadText.setText(R.string.free_download);
			break;
		case 257:
			// For a running download it draws the progress once, then removes any pending poll
			// message before sending a new one, so only one poll chain runs.
			updateDownloadingView();
			mhandler.removeMessages(MSG_UPDATE_DOWNLOAD_STATE);
			mhandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_STATE);
			appDownloadImage.setBackgroundResource(R.drawable.icon_download0);
			appDownloadText.setText(R.string.puse);
			break;
		case 259:
		case 263:
			appDownloadImage.setBackgroundResource(R.drawable.icon_install);
			appDownloadText.setText(R.string.install);
			break;
		case 260:
			appDownloadImage.setBackgroundResource(R.drawable.icon_start);
			appDownloadText.setText(R.string.app_item_start);
			break;
		case 261:
		case 262:
			appDownloadImage.setBackgroundResource(R.drawable.icon_update);
			appDownloadText.setText(R.string.app_detail_update);
			break;
		default:
			break;
		}
	}
	/**
	 * Looks up the package's percentage in DownloadManager's map; a missing entry changes nothing.
	 * The icon steps through eight frames in bands of about 12.5 percent, e.g. 30 falls in the
	 * 25-37 band and shows icon_download3. Exactly 100 shows the install icon and re-reads the
	 * state.
	 */
	private void updateDownloadingView(){
		Integer download = downloadManager.getDownloadAppMap().get(packageName); 
		if(download!=null){
			if(download>=0 && download <=100){
				appDownloadText.setText(download+"%");
			}
			if(download>=0 && download <=13){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download1);
			}else if(download>13 && download <=25){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download2);
			}else if(download>25 && download <=37){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download3);
			}else if(download>37 && download <=50){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download4);
			}else if(download>50 && download <=63){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download5);
			}else if(download>63 && download <=75){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download6);
			}else if(download>75 && download <=87){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download7);
			}else if(download>87 && download <100){
				appDownloadImage.setBackgroundResource(R.drawable.icon_download8);
			}else if(download == 100){
				appDownloadImage.setBackgroundResource(R.drawable.icon_install);
				initAppDownloadButton();
				// Clears poll messages pending at this moment.
				mhandler.removeMessages(MSG_UPDATE_DOWNLOAD_STATE);
			}
		}
	}
	
	/**
	 * Back finishes the page and Menu is consumed with nothing done; both return true, while other
	 * keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			flag = super.onKeyDown(keyCode, msg);
			break;
		}
		return flag;
		
	}
	@Override
	    protected void onDestroy() {
	    	// Cleanup order: drop the receiver, clear pending poll messages, stop the grid and
	    	// cancel icon loads, all before super.onDestroy.
	    	if(stateReceiver != null){
	    		unregisterReceiver(stateReceiver);
	    	}
	    	mhandler.removeMessages(MSG_UPDATE_DOWNLOAD_STATE);
	    	if(mGridViewSpecial != null){
	        	mGridViewSpecial.stop();
	        }
	    	imageLoader.cancel();
	    	super.onDestroy();
	    }

    private Bitmap mDefaultBitmap;
    /**
     * Rectangles and paint are reused on every drawImage call instead of being allocated per
     * frame.
     */
    private final Rect mSrcRect = new Rect();
    private final Rect mDstRect = new Rect();
    /**
     * The filter flag smooths bitmaps when they are scaled into a cell.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private boolean mLayoutComplete;


    private GridViewSpecial mGridViewSpecial;

    @Override
    public void onImageClicked(int index) {
       
    }

    @Override
    public void onImageTapped(int index) {
        
    }

    /**
     * Restores the last recorded scroll position after a layout pass. In the configuration-changed
     * case it also scrolls the selected index into view when the grid reports a selection.
     */
    @Override
    public void onLayoutComplete(boolean changed) {
        mLayoutComplete = true;

        if (mScrollPosition != INVALID_POSITION) {
            if (mConfigurationChanged) {
                mConfigurationChanged = false;
                mGridViewSpecial.scrollTo(mScrollPosition);

                if (mGridViewSpecial.getCurrentSelection() != INVALID_POSITION) {
                    mGridViewSpecial.scrollToVisible(mSelectedIndex);
                }
            } else {
                mGridViewSpecial.scrollTo(mScrollPosition);
            }
        }
    }

    @Override
    public void onScroll(float scrollPosition) {
        mScrollPosition = scrollPosition;
    }

    /**
     * If the bitmap exceeds the cell by 0 to 9 pixels in each direction, half the excess is
     * trimmed from each side and drawn without the filter paint. For a 105x100 bitmap in a 100x100
     * cell, half of 5 is 2, giving source (2,0,103,100), 101 pixels wide. Anything else is scaled
     * whole into the cell with the filtering paint.
     */
    @Override
    public void drawImage(Canvas canvas, Bitmap b, int xPos, int yPos, int w, int h) {
        if (b != null && !b.isRecycled()) {
            int bw = b.getWidth();
            int bh = b.getHeight();
            int deltaW = bw - w;
            int deltaH = bh - h;

            if (deltaW >= 0 && deltaW < 10 && deltaH >= 0 && deltaH < 10) {
                int halfDeltaW = deltaW / 2;
                int halfDeltaH = deltaH / 2;
                mSrcRect.set(0 + halfDeltaW, 0 + halfDeltaH, bw - halfDeltaW, bh
                        - halfDeltaH);
                mDstRect.set(xPos, yPos, xPos + w, yPos + h);
                canvas.drawBitmap(b, mSrcRect, mDstRect, null);
            } else {
                mSrcRect.set(0, 0, bw, bh);
                mDstRect.set(xPos, yPos, xPos + w, yPos + h);
                canvas.drawBitmap(b, mSrcRect, mDstRect, mPaint);
            }
        } else {
            // The fallback bitmap is centered at its own size: an 80x60 default in a 100x100 cell
            // at (0,0) gives left 10 and top 20.
            if (mDefaultBitmap == null) {
                throw new NullPointerException(" DefaultBitmap is null");
            }

            int width = mDefaultBitmap.getWidth();
            int height = mDefaultBitmap.getHeight();
            mSrcRect.set(0, 0, width, height);

            int left = xPos + (w - width) / 2;
            int top = yPos + (h - height) / 2;
            mDstRect.set(left, top, left + width, top + height);

            canvas.drawBitmap(mDefaultBitmap, mSrcRect, mDstRect, null);
        }
    }

 
    @Override
    public void drawDecoration(Canvas canvas, int xPos, int yPos, int w, int h) {    	
    }

    /**
     * Reports that no decoration is wanted; drawDecoration has an empty body.
     */
    @Override
    public boolean needsDecoration() {
        return false;
    }
    
    // 重写onTouchEvent，如果点击在上下divider之间完全交给GridView处理
	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		// A touch whose y lies strictly between the grid's top and bottom goes to the grid first.
		// If the grid does not handle it, or it lies outside, the ScrollView gets it. super's
		// result is returned in every case.
		boolean bOnTouchEventGridView = false;
		
		int top = mGridViewSpecial.getTop();
		int bottom = mGridViewSpecial.getBottom();
		float y = ev.getY();
		
		if ( y  < bottom && y > top )
		{
			bOnTouchEventGridView = mGridViewSpecial.onTouchEvent( ev );
		}
		
		if ( !bOnTouchEventGridView )
		{
			mScrollView.onTouchEvent( ev );
		}
		
		return super.onTouchEvent( ev );
	}

}

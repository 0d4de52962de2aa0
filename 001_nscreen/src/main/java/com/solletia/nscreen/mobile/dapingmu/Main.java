/*
 * Hosts the app's tab screen: image, media, market, website and setting tabs, plus a control tab
 * whose content other classes swap in through static methods. Static fields hold the activity
 * context, the tab host and shared flags, so every static entry point needs onCreate to have run
 * first. On create it opens two preference files and registers an upgrade receiver. When the
 * device is unconfigured it also opens the novice wizard and starts a thread that re-checks the
 * config about every ten seconds while resumed. Update checks call UpgrationUtils with this
 * activity as listener; its callbacks post to mUpdateHandler, which shows the dialogs and the
 * progress notification.
 */
package com.solletia.nscreen.mobile.dapingmu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.audio.utils.MusicPlayer;
import com.solletia.nscreen.mobile.audio.utils.MusicUtils;
import com.solletia.nscreen.mobile.audio.utils.VideoFinder;
import com.solletia.nscreen.mobile.dapingmu.net.WifiUtil;
import com.solletia.nscreen.mobile.dapingmu.novicewizard.NoviceWizard;
import com.solletia.nscreen.mobile.dapingmu.parcelable.PeerDevice;
import com.solletia.nscreen.mobile.dapingmu.view.MyDialog;
import com.solletia.nscreen.mobile.image.ImageGridActivity;
import com.solletia.nscreen.mobile.image.util.ImageUtils;
import com.solletia.nscreen.mobile.market.MarketActivity;
import com.solletia.nscreen.mobile.navi.titletags.TagMain;
import com.solletia.nscreen.mobile.navi.ui.activities.QVODBrowserCompositeActivity;
import com.solletia.nscreen.mobile.navi.ui.activities.QvodBrowserMain;
import com.solletia.nscreen.mobile.navi.utils.RemoteNaviUtils;
import com.solletia.nscreen.mobile.upgradation.AppInfo;
import com.solletia.nscreen.mobile.upgradation.AppStateManager;
import com.solletia.nscreen.mobile.upgradation.Constants;
import com.solletia.nscreen.mobile.upgradation.DownUtils;
import com.solletia.nscreen.mobile.upgradation.UpgrationListener;
import com.solletia.nscreen.mobile.upgradation.UpgrationUtils;
import com.solletia.nscreen.mobile.util.NetworkUtils;
import com.solletia.nscreen.mobile.utils.CloseUtils;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.utils.FileUtils;
import com.solletia.nscreen.mobile.utils.MediaNoticeUtils;
import com.solletia.nscreen.mobile.video.VideoRemoteControlActivity;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;

import java.io.File;

/**
 * Implements UpgrationListener so the upgrade download code can report back through updateAction,
 * progress, downloadResult and throwDownloadException, each of which hands off to mUpdateHandler.
 */
public class Main extends TabActivity implements UpgrationListener{
	private static final String TAG = "Main";
	/**
	 * Set to this activity in onCreate and again in registerContext; the static helpers inflate
	 * views, start activities and build dialogs through it.
	 */
	public static Context mContext;
    /**
     * tw is looked up in onCreate only after the first addTabs call, so that first build inflates
     * its indicators with a null parent.
     */
    public static TabHost m_tabHost;
    public static TabWidget tw;
	public static final String TAG_IMAGE = "tag_image";
	public static final String TAG_MEDIA = "tag_media";
	public static final String TAG_MEDIA_VIDEO = "tag_media_video";
	public static final String TAG_MEDIA_MUSIC = "tag_media_music";

	public static final String TAG_DEVICE = "tag_device";
	public static final String TAG_CONTROL = "tag_control";
	public static final String TAG_SETTING = "tag_setting";
	public static final String TAG_WEBSITE = "tag_website";
	public static final String TAG_APP_MARKET = "tag_app_market";
	public static final String TAG_MAIN = "tag_main";
	
	public static final String SETTINGS = "settings";
	
	public static final String IS_SHOW_SET_BTN_KEY = "is_show_set_btnt";
	
	/**
	 * Last non-control tab the user was on; the back key, setDefaultTab and changeControlTab
	 * return here, and it starts at the image tab.
	 */
	private static String lastTabTag = TAG_IMAGE;
	
	/**
	 * Intent extra key for peer type.
	 */
	public static final String PEERTYPE = "peerType";
	
	public static String app_Version = "";
	
	private static WifiManager wm;
	
	/**
	 * Raised by changeControlTab while it rebuilds the tabs, so the tab-change listener skips
	 * recording the tab 0 that the tab host selects on its own during the rebuild; the listener
	 * lowers it again.
	 */
	private static boolean isChangedTab = false;

	/**
	 * flag indicate that whether application has been started firstly.
	 */
	public static boolean isFirstStart = true;
	
	/**
	 * showTagMain and changCount track loads of TagMain into the control tab; once a different
	 * class replaces it after at least one TagMain load, changeControlTab broadcasts
	 * "tab_close_action" and zeroes the count.
	 */
	private static boolean showTagMain = false;
	private static int changCount = 0;
	/**
	 * Tag passed to the previous changeControlTab or goBack call; it stays empty until then, which
	 * is how the first call avoids the clear-top flags.
	 */
	private static String oldTag = "";
	
	/**
	 * Message codes in the what field; mHandler below has cases only for the config check, the
	 * version dialog pair, the password result, the global toast and the example image, and any
	 * other code reaching it falls through to default.
	 */
	public static final int MSG_FOUND_DEVICE = 0x1002; // update device list
	public static final int MSG_SHOW_WAITTING_PASSWORD_SETTING_DIALOG = 0x2105;
	public static final int MSG_CANCEL_WAITTING_PASSWORD_SETTING_DIALOG = 0x2106;
	public static final int MSG_SHOW_WAITTING_DEVICE_CONFIG_WIFI_DIALOG = 0x2107;
	public static final int MSG_CANCEL_WAITTING_DEVICE_CONFIG_WIFI_DIALOG = 0x2108;
	
	public static final int MSG_TO_SCAN_DEVICE = 0x1004; // start scan device
	public static final int MSG_START_SHOW_PREPARE_DIALOG = 0x1005;
	public static final int MSG_START_SHOW_DIALOG = 0x1006;
	public static final int MSG_END_SHOW_DIALOG = 0x1007; // close dialog
	public static final int MSG_WIFI_CONNECTED = 0x1009; // wifi connected
	public static final int MSG_WIFI_DISCONNECTED = 0x100A; // wifi disconnected
	public static final int MSG_TO_DISABLE_DIALOG = 0x100B;
	public static final int MSG_TO_CLEAR_DEVICES_lIST_DEVICE = 0x100C; // clear
																		// device
																		// list

	public static final int MSG_TO_CLEAR_DEVICES_lIST_WIFI = 0x100D; // clear
																		// wifi
																		// list
	public static final int MSG_ATTACH_RESULT = 0x100E;
	public static final int MSG_ATTACH_SUCCESS = 0x1010;
	public static final int MSG_NOTIFY_DEVICES_LIST = 0x1011;
	public static final int MSG_TO_CHECK_WIFI_CFG = 0x1012; // check the wifi in
															// both side
															
	public static final int MSG_TO_CLEAR_ALL_DEVICES= 0x1013;															
	public static final int MSG_SHOW_GETTING_VERSION_DIALOG = 0x2101;
	public static final int MSG_CANCEL_GETTING_VERSION_DIALOG = 0x2102;
	public static final int MSG_SET_PASSWORD_RESULT = 0x2109;
	public static final int MSG_SET_WIFI_STATE_BTN_STATE = 0x210A;
	public static final int MSG_SHOW_GLOBAL_TOAST = 0x210B;
	public static final int MSG_CHECK_CONFIG = 0x210C;
	
	
	
	public static ConnectionTools mConnectionTools;
	
	/**
	 * sp uses the SP_KEY file; sp_config uses the file named by SP_WIFI_PASSWORD_CONFIG_KEY and
	 * holds the first-use, more-app and config-finished flags that onResume reads.
	 */
	public static SharedPreferences sp;
	public static SharedPreferences sp_config;
	public static final String SAVED_VERSION_KEY = "saved_version";
	public static final String SP_WIFI_ISCONFIG_KEY = "wifi_isconfig";
	public static final String SP_WIFI_ISCONFIG_STATE_KEY = "wifi_isconfig_state";
	public static final String SP_WIFI_PASSWORD_CONFIG_KEY = "wifi_password";
	public static final String SP_KEY = "peer_config";
	/**
	 * The first-use and more-app flags default to true, so their overlays show until a click
	 * stores false; the config-finished flag defaults to false.
	 */
	public static final String SP_IS_FIRST_USE_KEY="is_first_use_key";
	public static final String SP_IS_SHOW_MORE_APP_IMAGE_KEY="is_show_more_app_image_key";
	public static final String SP_IS_CONFIG_FINISH_KEY="is_config_finish_key";
	/**
	 * 和电视端匹配到时，即提示首次使用引导
	 * **/
	public static final String REMOTE_EXAMPLE_VIDEO_PATH = "file:///system/media/dapingmu.mp4";
	public static final String REMOTE_EXAMPLE_VODEO_MIMETYPE = "mp4";
	public static final int REMOTE_EXAMPLE_VODEO_DUATION = 143;
	public static final long REMOTE_EXAMPLE_VODEO_SIZE = 14733303;
	/**
	 * Posted from onResume or the connection listener; the handler only acts on it when the remote
	 * soft version converts to 70 or more.
	 */
	public final static int MSG_SHOW_EXAMPLE_IMAGE=0x210D;
	
	public final static int MSG_TO_CHECK_CONNECTION = 0x5007;
	
	public static final int MSG_TO_CHECK_LIST = 0x5006;
	
	/**
	 * Created in onCreate only when the device is unconfigured; onResume and onDestroy notify on
	 * this object to wake it from its wait.
	 */
	private CheckConnectionThread checkThread;
	
	/**
	 * Compared with the remote hard model in showDisplaySetDialog to decide which controls the
	 * display dialog keeps.
	 */
	public static final String DPM_DEVICE_MODEL_A310="A-310";
	public static final String DPM_DEVICE_MODEL_A310_WIMO="A-310-Wimo";
	public static final String DPM_DEVICE_MODEL_A610="A-610";
	
	/**
	 * Found in onResume before any MSG_SHOW_EXAMPLE_IMAGE is sent from there, because the handler
	 * uses it without a null check.
	 */
	static ImageView firstIV;
	private LinearLayout moreParentLayout;
	
	/**
	 * Cleared by showAbout, filled by its polling thread and read by showAboutDialog to decide
	 * whether the device version line is shown.
	 */
	static String hardVersion="";
	static String softVersion="";
	
	/**
	 * True from onResume until onPause; it gates both the polling thread's counter and the wizard
	 * relaunch in the config check.
	 */
	public static boolean isMainResume=false;
	/**
	 * Loop flag of CheckConnectionThread; the config check clears it once the device is
	 * configured, and onDestroy clears it too.
	 */
	static boolean isChecking=true;
	
	/**
	 * Starts true and is not reassigned in this class, so the check thread starts whenever the
	 * device is unconfigured at create time.
	 */
	private boolean isCheckConfigFinigh=true;
	
	public static final int MSG_SET_CHANGE_LAYOUT = 0x2005;
	public static final int MSG_SET_CHANGE_LAYOUT_DELAY = 0x2006;
	public static final int MSG_SET_CHANGE_WIFI_LAYOUT_ENABLE = 0x2007;
	public static final int MSG_SET_NOTIFY_CONNECT_STATE_TV = 0x2008;
	public static final int MSG_SET_NOTIFY_WIFI_STATE_TV = 0x2009;

	public static final int MSG_SET_PROGRESS_STATE = 0x2003;
	public static final int MSG_SET_START_SHOW_PREPARE_DIALOG = 0x2004;
	public static final int MSG_SET_FOUND_WIFI = 0x2001;
	public static final int MSG_SET_CLEAR_WIFI = 0x2002;
	public static final int MSG_SET_START_CONFIG_THREAD = 0x200A;
	
	/**
	 * Returned by getAttachPeerDevice and cleared in onDestroy; nothing in this class assigns it.
	 */
	public static PeerDevice attachPeerDevice;
	private static WifiUtil mWifiUtil;
	

	/**
	 * Chosen by createInstallExistDialog from either the just-downloaded path or the
	 * already-present path, then read when Install is tapped.
	 */
	private String mInstallApkFilePath;
	/**
	 * Set to the layout id in showDownNotification and reused as the notification id, so
	 * cancelDownloadNotificaiton removes that same entry; it is zero before the first progress
	 * update.
	 */
	private int mUpgradeNotifyId;
    public static final String APP_UPDATE = "app_update_service";
	/**
	 * Stored by updateAction when a new version is reported; the update prompt text and the
	 * download button both read it.
	 */
	private AppInfo mAppInfo;
	private VideoUtils mVideoUtils;
	/**
	 * 下载更新通知栏标题
	 */
	private String mDownloadText;
	private BroadcastReceiver systemUpgradeReceiver;
	
    /**
     * The about and display dialogs are static so static methods can open and close them;
     * displaySetDialog is built once and reused across calls.
     */
    private static MyDialog aboutDialog;
    
    private static MyDialog displaySetDialog=null;
    
    /**
     * Shared by showProgressDialog and cancelProgressDialog.
     */
    private static ProgressDialog myProgressDialog;

	/**
	 * Action sent to the remote side by showDisplay to open its position setup screen.
	 */
	private static final String REMOTE_POSITIN_SET_ACTION = "com.solletia.display.position.SETUP";
	private static MusicUtils mMusicUtils;
	public static VideoFinder mVideoFinder;
	/**
	 * Broadcast by downloadResult and caught by this activity's own receiver, which turns it into
	 * the install dialog.
	 */
	private static final String DOWN_LOAD_FINISHED_ACTION = "DOWN_LOAD_FINISHED_ACTION";
	private static String mDownloadFinishedFilePath;
	/**
	 * Id of the single Exit menu item.
	 */
	private static final int MENU_ITEM_EXIT = 10;

	/**
	 * Used for the system-upgrade notification under NOTIFICATION_ID, which onDestroy and
	 * exitApplication cancel.
	 */
	public static NotificationManager mNotificationManager;
	public static Notification mNotification;

	public static Context appContext;
	
	/**
	 * One toast is reused so a new message replaces the text on screen instead of queuing another
	 * toast.
	 */
	private static Toast globalToast;
	
	/**
	 * 点击选项所在行时切换其中复选框的选中状态
	 */
	View.OnClickListener styleParentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view must be a RelativeLayout; every CheckBox among its direct children
			// is toggled, not just the first one.
			RelativeLayout r = (RelativeLayout) v;
			for (int i = 0; i < r.getChildCount(); i++) {
				if (r.getChildAt(i) instanceof CheckBox) {
					CheckBox c = (CheckBox) r.getChildAt(i);
					c.setChecked(!c.isChecked());
				}
			}
		}
	};
	
	/**
	 * A dialog that is already showing is cancelled and reused with the new message and cancelable
	 * flag; otherwise a new ProgressDialog is built on mContext, replacing any hidden one.
	 */
	public static void showProgressDialog(String res,boolean boo){
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.cancel();
		}else{
			myProgressDialog = new ProgressDialog(mContext);
		}
		myProgressDialog.setMessage(res);
		myProgressDialog.setCancelable(boo);
		myProgressDialog.show();
	}
	
	/**
	 * Does nothing when no dialog exists or it is already hidden.
	 */
	public static void cancelProgressDialog(){
		if(myProgressDialog!=null){
			if (myProgressDialog != null && myProgressDialog.isShowing()) {
				myProgressDialog.cancel();
			}
		}
	}
	
	/**
	 * Passes the trimmed edition padded with one space on each side as the format argument, or an
	 * empty string without app info; for example an edition of "2.1 " becomes " 2.1 ".
	 */
	private String getUpdateMessageString() {
		return String.format(getString(R.string.update), mAppInfo == null ? ""
				: " " + mAppInfo.getAppEdition().trim() + " ");
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs);
        
        // Assigned before anything else because the static helpers called below, including
        // addTabs, inflate through mContext.
        mContext=this;
        registerContext();
        appContext=getApplicationContext();
        
        sp = getSharedPreferences(SP_KEY, Activity.MODE_PRIVATE);
        sp_config=getSharedPreferences(SP_WIFI_PASSWORD_CONFIG_KEY, MODE_PRIVATE);
        mWifiUtil=new WifiUtil(mContext);
        // checkWifiState reads wm, so it has to be set here before onResume runs.
        wm=(WifiManager)getSystemService(WIFI_SERVICE);
        
        mNotificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // While this is true, selecting the control tab makes the listener jump back to
        // lastTabTag, so the placeholder control tab cannot be opened.
        isFirstStart = true;
        m_tabHost = getTabHost();
        // Every tab switch passes through this listener, including the automatic ones made by
        // addTab and by the rebuilds in changeControlTab and goBack.
        m_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				
				// Example: tapping the website tab records tag_website; the first switch after
				// changeControlTab raises isChangedTab is skipped and lowers the flag instead;
				// selecting control while isFirstStart is true bounces back.
				if (!tabId.equals(TAG_CONTROL)) {
					// 非控制面板
					if (!isChangedTab) {
						// 非按钮点击切换，记录当前选项卡
						lastTabTag=tabId;
					} else {
						// 切换程序触发的事件，需复位状态
						isChangedTab = false;
					}
				} else if (isFirstStart) {
					// 第一次启动程序时触发了此事件，切换回上次的选项卡
					m_tabHost.setCurrentTabByTag(lastTabTag);
				}
				
				/**
				 * 设置一个标记位标识新手引导
				 * 是否在点击设置时跳出
				 * **/
				if(TAG_SETTING.equals(tabId)){
					// The wizard flag is raised only when the setting tab becomes current while
					// unconfigured; switching to any other tab lowers it.
					if(!ConnectionTools.isConfig(mContext)){
						Setting.isShowNoviceWizard=true;
					}else{
						Setting.isShowNoviceWizard=false;
					}
				}else{
					Setting.isShowNoviceWizard=false;
				}
				
			}
		});
        // First build: all six tabs, with the control tab showing its disabled icon.
        addTabs(true ,true);
        
        mConnectionTools=ConnectionTools.getInstance(this);

		LinearLayout layout = (LinearLayout) m_tabHost.getChildAt(0);

		// Assumes the tabs layout puts the TabWidget as the second child of the tab host's first
		// LinearLayout; later rebuilds inflate against it.
		tw = (TabWidget) layout.getChildAt(1);
		CloseUtils.add(this);
		
        try {
			// If the package lookup fails, app_Version stays an empty string and the about text
			// gets that.
			app_Version = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "App_Version: "+app_Version+"");
        
        // 连接器初始化,传入application上下文，防止泄露
        PeerClientAdapter.getInstance(appContext);

		registerSystemUpgradeReceiver();
		// showProgressDialog creates a fresh dialog whenever this one is not showing, so this
		// prepared instance is replaced on the first call there.
		myProgressDialog=new ProgressDialog(mContext);
		myProgressDialog.setCancelable(false);
		myProgressDialog.setMessage(getString(R.string.getting_version_text));
		
		/**
		 * 未配置时显示新手引导，并启动配置检查线程
		 * **/
		if(!ConnectionTools.isConfig(mContext)){
			// Unconfigured: open the wizard and start the polling thread that reopens it;
			// configured: only checkAppConnection runs.
			Setting.isShowNoviceWizard=true;
			startActivity(new Intent(this,NoviceWizard.class));
			if(isCheckConfigFinigh)
			{
				checkThread=new CheckConnectionThread();
				checkThread.start();
				
			}
			
		}else{
			mConnectionTools.checkAppConnection();
		}
		// Selecting setting and then image makes the tab host start the setting tab's activity at
		// launch; the listener then records tag_image as lastTabTag.
		m_tabHost.setCurrentTabByTag(TAG_SETTING);
		m_tabHost.setCurrentTabByTag(TAG_IMAGE);
		// Online this asks the server for APK info; offline it only offers an APK that was already
		// downloaded.
		checkUpdateState();
    }
    
    private void registerContext() {
        mContext = this;
        
        CommonUtils.setContext(this);
        
        MediaNoticeUtils.setContext(this);
        
		// Kept in fields so showRemoteControlPanel can ask the music and video helpers about
		// third-party remote playback.
		mVideoUtils = VideoUtils.getInstance(this);
		
		mMusicUtils=MusicUtils.getInstance(this);
    }
    
    /**
     * Runs only when remote play notification is on; type 1 asks the music player and type 3 the
     * video helper, any other type leaves the flag false and the intent is not forwarded.
     */
    private void showRemoteControlPanel(Intent intent){
		if(isNotifyRemotePlay()){
			boolean isThirdRemote=false;
			int type=ConnectionTools.getInstance(this).getPendingIntentActivityType();
			if(type==1){
				isThirdRemote=mMusicUtils.getMediaPlayer().isThirdToRemote();
			}else if(type==3){
				isThirdRemote=mVideoUtils.isThirdToRemote();
			}
				if(isThirdRemote){
					ConnectionTools.getInstance(this).startIntent(intent);
				}	
		}
    }
    
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Relaunches of this activity carry their intent here, and it goes on to the remote
		// control panel check.
		showRemoteControlPanel(intent);
	}
    
    /**
     * 判断是否首次进入主页面
     * **/
    public static boolean isResume=false;
    
    /**
     * 当返回**到Main时，不做跳转媒体选项卡
     * **/
    public static boolean isFromSubpage = false;
    
    /**
     * Runs on every return to the tab screen, so each overlay and wake-up below repeats until its
     * own flag turns it off.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	isMainResume=true;
    	Log.d(TAG, "onResume");
    	// Tells the music, video and image helpers to accept incoming info again while this screen
    	// is in front.
    	MusicPlayer.getInstance().isReceiveInfo=true;
      VideoUtils.getInstance().isReceiveInfo=true;
      ImageUtils.getInstance(this).isReceiveInfo=true;
    	// isFromSubpage is consumed by one resume: that resume reports isResume false and clears
    	// the flag, and later ones report true.
    	if (!isFromSubpage) {
    		isResume = true;
    	}else{
    		isFromSubpage = false;
    		isResume = false;
    	}
    	
    	
    	/*如果是第一次使用，且设置已连接，则显示图片*/
    	if(sp_config.getBoolean(SP_IS_FIRST_USE_KEY, true)){
    		// The example image needs first use still pending and config finished; with no
    		// attached peer id it waits for a connection under TAG_MAIN, otherwise it posts the
    		// show message right away.
    		if(sp_config.getBoolean(SP_IS_CONFIG_FINISH_KEY, false)){
    			firstIV=(ImageView)findViewById(R.id.first_use_img);
    			String aid=PeerClientAdapter.getInstance(mContext).getAttachedPeerID();
    			if(aid==null||"".equals(aid)){
    				mConnectionTools.setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener(){

    					@Override
    					public void OnConnectResult(boolean result, String tag) {
    						if(result){
    							if(TAG_MAIN.equals(tag)){
    								mHandler.sendEmptyMessage(MSG_SHOW_EXAMPLE_IMAGE);
    							}
    						}
    						
    					}
    					
    				}, TAG_MAIN);
    				// A result of 0 shows the image now; any other result leaves it to the
    				// listener, which posts only for a true result carrying TAG_MAIN.
    				int result=mConnectionTools.checkConnection(mContext, TAG_MAIN);
    				if(result==0){
    					mHandler.sendEmptyMessage(MSG_SHOW_EXAMPLE_IMAGE);
    				}
    				
    			}else{
    				mHandler.sendEmptyMessage(MSG_SHOW_EXAMPLE_IMAGE);
    			}
    		}
    		
    	}
    	// The more-app hint stays on every resume until it is clicked, which stores false so it is
    	// never shown again.
    	if(sp_config.getBoolean(SP_IS_SHOW_MORE_APP_IMAGE_KEY, true)){
    		moreParentLayout=(LinearLayout)findViewById(R.id.more_app_parent_layout);
    		moreParentLayout.setVisibility(View.VISIBLE);
    		moreParentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					/**
					 * 此功能引导完成后不再显示第2张引导图
					 * **/
					sp_config.edit().putBoolean(SP_IS_SHOW_MORE_APP_IMAGE_KEY, false).commit();
					
					moreParentLayout.setVisibility(View.GONE);
				}
			});
    	}
    	
    	/**
    	 * 唤醒配置检查线程
    	 * **/
    	if(checkThread!=null){
    		// notify needs the monitor of the object the thread waits on, so this locks
    		// checkThread itself before waking it.
    		try{
    			synchronized (checkThread) {
    				checkThread.notify();
				}
    		}catch (Exception e) {
    			e.printStackTrace();
			}
    	}
    	
    	/**
    	 * 当手动检测wifi是否开启
    	 * **/
    	checkWifiState(mContext);
    	
    	/*开启http server*/
    	FileUtils.startHttpServer(this);
    	
    	// Called on every resume along with the wifi check and the HTTP server start above it.
    	MediaNoticeUtils.setMediaNotice();
    }
    /**
     * Builds the example-video intent and sends it through the peer adapter on a new thread,
     * keeping that call off the caller's thread. Path is REMOTE_EXAMPLE_VIDEO_PATH, play type "0",
     * position "0", and the name is the app name with its extension trimmed.
     */
    static void playExampleVideo(final Context context){
    	  
		new Thread(){
			@Override
			public void run() {
				Intent videoIntent = new Intent("com.solletia.nscreen.intent.action.remote_play_video");
				videoIntent = CommonUtils.addSRCMessage(videoIntent);
				videoIntent.putExtra("video_play_type","4354");			
				videoIntent.putExtra("REMOTE_VIDEO_PATH", REMOTE_EXAMPLE_VIDEO_PATH);
				videoIntent.putExtra("REMOTE_PLAY_TYPE", String.valueOf(0));
				videoIntent.putExtra("REMOTE_VIDEO_NAME", FileUtils.trimExtension(context.getString(R.string.app_name)));
				videoIntent.putExtra("REMOTE_VIDEO_POSITION", "0"); // 播放位置
				PeerClientAdapter.getInstance(mContext).startApp(videoIntent);
            }
		}.start();
    }
    
    /**
     * 检测wifi是否打开，如果关闭，自动将网络打开
     * **/
    public static boolean checkWifiState(Context context){
    	// Returns true when wifi is already on; when it is off it asks WifiUtil to turn it on and
    	// returns false at once without waiting for the result.
    	boolean isSuc=true;
    	if(!wm.isWifiEnabled()){
    		toOpenNetWork(context);
    		isSuc=false;
    	}
    	return isSuc;
    }
    
    private static void toOpenNetWork(Context context){
    	WifiUtil.openWifi(context);
    	WifiUtil.enableNetworks(context);
    }
    
    /**
     * Tabs go in a fixed order: image 0, media 1, market 2, website 3, setting 4, then control 5
     * when requested; changeSettingTabBackground relies on setting being index 4. Each addTab has
     * an empty catch, so one failing tab does not stop the rest.
     */
    private static void addTabs(boolean isAddControlTab ,boolean isFirst){
    	//image
          Intent intentImage = new Intent();
          intentImage.setClass(mContext, ImageGridActivity.class);
          RelativeLayout tabIndicatorImage = (RelativeLayout) LayoutInflater.from(mContext)
          .inflate(R.layout.tab_indicator_layout, tw, false);
          tabIndicatorImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_indicator_bg));
          TextView tvTab_image = (TextView) tabIndicatorImage.findViewById(R.id.tab_title);
          tvTab_image.setText(R.string.text_image_panel);
          ImageView ivTab_image=(ImageView)tabIndicatorImage.findViewById(R.id.tab_icon);
          ivTab_image.setImageResource(R.drawable.tab_image_icon);
          TabHost.TabSpec specImage = m_tabHost.newTabSpec(TAG_IMAGE).setIndicator(tabIndicatorImage).setContent(intentImage);
          try{
        	  m_tabHost.addTab(specImage); 
          }catch(Exception e){
          }
          
    	  //media
          Intent intentMedia = new Intent();
          intentMedia.setClass(mContext,Music_Video.class);
          RelativeLayout tabIndicatorMedia = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                  R.layout.tab_indicator_layout, tw, false);
          tabIndicatorMedia.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_indicator_bg));
          TextView tvTab_media = (TextView) tabIndicatorMedia.findViewById(R.id.tab_title);
          tvTab_media.setText(R.string.text_media_panel);
          ImageView ivTab_media=(ImageView)tabIndicatorMedia.findViewById(R.id.tab_icon);
          ivTab_media.setImageResource(R.drawable.tab_media_icon);
          TabHost.TabSpec specMedia = m_tabHost.newTabSpec(TAG_MEDIA)
                  .setIndicator(tabIndicatorMedia)
                  .setContent(intentMedia);
          try{
        	  m_tabHost.addTab(specMedia);
          }catch (Exception e) {
		}
          
          addMarketTab();
          addWebsiteTab();
        
         
          Intent intentSetting = new Intent();
          intentSetting.setClass(mContext, Setting.class);
          RelativeLayout tabIndicatorSetting = (RelativeLayout) LayoutInflater.from(mContext)
                  .inflate(R.layout.tab_indicator_layout, tw, false);
          tabIndicatorSetting.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_indicator_bg));
          TextView tvTab_setting = (TextView) tabIndicatorSetting.findViewById(R.id.tab_title);
          tvTab_setting.setText(R.string.setting_text_string);
          ImageView ivTab_setting=(ImageView)tabIndicatorSetting.findViewById(R.id.tab_icon);
          ivTab_setting.setImageResource(R.drawable.tab_setting_icon);
          TabHost.TabSpec specSetting = m_tabHost.newTabSpec(TAG_SETTING)
                  .setIndicator(tabIndicatorSetting)
                  .setContent(intentSetting);
          try{
        	  m_tabHost.addTab(specSetting);
          }catch (Exception e) {
		}

          if(isAddControlTab){
        	//contorl
              Intent intentControl = new Intent();
              // Until changeControlTab swaps in a real intent, the control tab holds the DoNothing
              // placeholder, and isFirst chooses its greyed icon.
              intentControl.setClass(mContext, DoNothing.class); 
              intentControl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              RelativeLayout tabIndicatorControl = (RelativeLayout) LayoutInflater.from(mContext)
                      .inflate(R.layout.tab_indicator_layout, tw, false);
              tabIndicatorControl.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_indicator_bg));
              TextView tvTab_control = (TextView) tabIndicatorControl.findViewById(R.id.tab_title);
              tvTab_control.setText(R.string.text_control_panel);
              ImageView ivTab_control=(ImageView)tabIndicatorControl.findViewById(R.id.tab_icon);
              if(isFirst){
            	  ivTab_control.setImageResource(R.drawable.tab_control_icon_no);  
              }else{
            	  ivTab_control.setImageResource(R.drawable.tab_control_icon);  
              }
              
              TabHost.TabSpec speccontrol = m_tabHost.newTabSpec(TAG_CONTROL)
                      .setIndicator(tabIndicatorControl)
                      .setContent(intentControl);
              try{
            	  m_tabHost.addTab(speccontrol);
              }catch (Exception e) {
    		}

          }
          
          
          
    }
    
    /**
     * Picks the setting indicator by widget index 4, which matches the addTabs order; the logged
     * count is the tab host's child count, not the tab count.
     */
    public static void changeSettingTabBackground(boolean connectState){
    	 
    	 int count=m_tabHost.getChildCount();
    	 Log.d(TAG, "yh count = "+count);
    	RelativeLayout setItem=(RelativeLayout)m_tabHost.getTabWidget().getChildAt(4);
 
    	ImageView ivTab_setting=(ImageView)setItem.findViewById(R.id.tab_icon);
    	if(connectState){
    		ivTab_setting.setImageResource(R.drawable.tab_setting_icon);
    	}else{
    		ivTab_setting.setImageResource(R.drawable.tab_setting_icon_disconnect);
    	}
    	
    }
    
    /**
     * Returns to the last non-control tab recorded by the listener or by changeControlTab.
     */
    public static void setDefaultTab()
    {
    	m_tabHost.setCurrentTabByTag(lastTabTag);
    }
    
    /**
     * Replaces the control tab's content: the whole tab set is cleared and rebuilt without
     * control, then a new control tab with this intent is appended. The intent needs an explicit
     * component because getComponent is dereferenced.
     */
    public static void changeControlTab(Context context, Intent intent, String tag, boolean isSkip){
    	String className=intent.getComponent().getClassName();
    	if(TagMain.class.getName().equals(className)){
    		showTagMain=true;
    		changCount++;
    	}else{
    		showTagMain=false;
    	}
    	// Example: two TagMain loads leave changCount at 2; the next intent for another class
    	// sends the close broadcast and resets it to 0.
    	if(!showTagMain&&changCount>0){
    		Intent ti=new Intent("tab_close_action");
    		mContext.sendBroadcast(ti);
    		changCount=0;
    	}
       // Raised before the rebuild so the listener skips the automatic select of tab 0;
       // isFirstStart goes false so selecting control no longer bounces back.
       isChangedTab = true;
       isFirstStart = false;
       // Captured before clearAllTabs wipes the current tab, and skipped when control is current
       // so lastTabTag always names a normal tab.
       if(!TAG_CONTROL.equalsIgnoreCase(m_tabHost.getCurrentTabTag())){
    	   lastTabTag = m_tabHost.getCurrentTabTag();
       }
       // Clear-top and single-top are added only when a previous tag exists and the new one
       // differs; example: oldTag "a" and tag "b" add both flags, while the first call or a
       // repeated tag leaves the intent unchanged.
       if(!"".equals(oldTag) && tag!=null && !(tag.equals(oldTag))){
    	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	   intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
       } 
      oldTag = tag;
       m_tabHost.clearAllTabs();
       addTabs(false ,false);
       
          // This local tw, looked up again after the rebuild, hides the static field of the same
          // name.
          LinearLayout layout = (LinearLayout) m_tabHost.getChildAt(0);
          TabWidget tw = (TabWidget) layout.getChildAt(1);
          
          RelativeLayout tabIndicatorControl = (RelativeLayout) LayoutInflater.from(mContext)
          .inflate(R.layout.tab_indicator_layout, tw, false);
          tabIndicatorControl.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_indicator_bg));
          TextView tvTab_control = (TextView) tabIndicatorControl.findViewById(R.id.tab_title);
          tvTab_control.setText(R.string.text_control_panel);
          ImageView ivTab_control=(ImageView)tabIndicatorControl.findViewById(R.id.tab_icon);
          ivTab_control.setImageResource(R.drawable.tab_control_icon);
          TabHost.TabSpec speccontrol = m_tabHost.newTabSpec(TAG_CONTROL)
                  .setIndicator(tabIndicatorControl)
                  .setContent(intent);
          try{
        	  m_tabHost.addTab(speccontrol);
        	 // isSkip opens the new control tab right away; otherwise the user stays on the tab
        	 // recorded above.
        	 if(isSkip){
        		 m_tabHost.setCurrentTabByTag(TAG_CONTROL);
        	 }else{
        		 m_tabHost.setCurrentTabByTag(lastTabTag);
        	 }
          }catch (Exception e) {

		}
          
       // Lowered here as well in case no listener event consumed the flag during the rebuild.
       isChangedTab = false;
    }
    
    /**
     * Market tab, with the same indicator layout and empty catch as the other tabs.
     */
    private static void addMarketTab(){
    	//App Market
        Intent intentMarket = new Intent();
        intentMarket.setClass(mContext,MarketActivity.class);
        RelativeLayout tabIndicatorMarket = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.tab_indicator_layout, tw, false);
        tabIndicatorMarket.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_indicator_bg));
        TextView tvTab_market = (TextView) tabIndicatorMarket.findViewById(R.id.tab_title);
        tvTab_market.setText(R.string.applicaton_market);
        ImageView ivTab_Market=(ImageView)tabIndicatorMarket.findViewById(R.id.tab_icon);
        ivTab_Market.setImageResource(R.drawable.tab_market_icon);
        TabHost.TabSpec specMarket = m_tabHost.newTabSpec(TAG_APP_MARKET)
                .setIndicator(tabIndicatorMarket)
                .setContent(intentMarket);
        try {
			m_tabHost.addTab(specMarket);
		} catch (Exception e) {
		}

    }
    
    /**
     * Website tab, whose content is the browser activity.
     */
    private static void addWebsiteTab(){
        Intent intentWebsite = new Intent();
        intentWebsite.setClass(mContext, QvodBrowserMain.class);
        RelativeLayout tabIndicatorWebsite = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                R.layout.tab_indicator_layout, tw, false);
        tabIndicatorWebsite.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tab_indicator_bg));
        ((TextView) tabIndicatorWebsite.findViewById(R.id.tab_title)).setText(R.string.text_website_panel);
        ((ImageView) tabIndicatorWebsite.findViewById(R.id.tab_icon)).setImageResource(R.drawable.tab_website_icon);
        try {
            m_tabHost.addTab(m_tabHost.newTabSpec(TAG_WEBSITE).setIndicator(tabIndicatorWebsite).setContent(intentWebsite));
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the full tab set with a greyed control tab and sets isFirstStart, so selecting
     * control bounces back again until the next changeControlTab; storing goToTag as oldTag means
     * a later call with another tag gets the clear-top flags.
     */
    public static void goBack(String goToTag){
    	isFirstStart = true;
        m_tabHost.clearAllTabs();
        addTabs(true ,true);
        m_tabHost.setCurrentTabByTag(goToTag);
        oldTag = goToTag;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Exit is the only item; onPrepareOptionsMenu clears and re-adds it on each open, so the
		// menu always holds exactly that one entry.
		menu.add(0, MENU_ITEM_EXIT, 10, getString(R.string.exit));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, MENU_ITEM_EXIT, 10, getString(R.string.exit));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit finishes the app through exitApplication but still falls through to the default
		// handling.
		if (item.getItemId() == MENU_ITEM_EXIT) {
			exitApplication(this);
		}
		return super.onOptionsItemSelected(item);
	}
    
    
    /**
     * The thread exits the remote apps, waits 500 ms and then asks the remote side to open
     * position setup; the flags and the dialog on the calling thread are set right away without
     * waiting for it.
     */
    public static void showDisplay(){
		MusicPlayer.getInstance().isAutoChange = false;
		Music_Video.clearRemotePlayRecord();
		new Thread(){
			@Override
			public void run() {
				//显示精灵退出
				exitRemoteApps();
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				PeerClientAdapter.getInstance(appContext).startApp(new Intent(REMOTE_POSITIN_SET_ACTION));
			}
		}.start();
		/** 通知连接后，需要重新获取列表
		 *  所以需要置空列表记录
		 */
		MusicPlayer.getInstance().isDiffSong = true;
		VideoRemoteControlActivity.isnewvideo = true;
    	showDisplaySetDialog() ;     
    }



	/**
	 * With an attached peer id it shows a progress dialog and polls both versions on a thread, and
	 * the cancel message then opens the about dialog; without one the dialog opens at once with no
	 * device line.
	 */
	public static void showAbout(){
		hardVersion="";
		softVersion="";
		if(PeerClientAdapter.getInstance(appContext).getAttachedPeerID()!=null){
			String attachPeerId= PeerClientAdapter.getInstance(appContext).getAttachedPeerID();
			Log.d(TAG, "yh attach pper id = "+attachPeerId);
			mHandler.sendEmptyMessage(MSG_SHOW_GETTING_VERSION_DIALOG);
			new Thread(){
				@Override
				public void run(){
					long startTime=System.currentTimeMillis();
					// 获取到版本号或超过3秒后结束
					while((hardVersion==null||"".equals(hardVersion)||softVersion==null||"".equals(softVersion))&&System.currentTimeMillis()-startTime<=3000){
						hardVersion=PeerClientAdapter.getInstance(appContext).getHardwareVersion();
						softVersion=PeerClientAdapter.getInstance(appContext).getSoftwareVersion();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mHandler.sendEmptyMessage(MSG_CANCEL_GETTING_VERSION_DIALOG);		
				}
			}.start();
		}else{
			showAboutDialog();
		}
	}
	
	/**
	 * The no-argument constructor binds this static handler to the looper of the thread that
	 * initializes Main, and overriding dispatchMessage means handleMessage and callbacks are not
	 * used.
	 */
	public static Handler mHandler=new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {

			// While unconfigured, each check reopens the wizard if the screen is resumed; once
			// configured it stops the thread loop and drops any pending checks.
			case MSG_CHECK_CONFIG:
				if(!ConnectionTools.isConfig(mContext))
				{
					if(isMainResume){
						mContext.startActivity(new Intent(mContext,NoviceWizard.class));
					}
				}
				else{
					isChecking=false;
					removeMessages(MSG_CHECK_CONFIG);
				}
				
				break;
			case MSG_SHOW_GETTING_VERSION_DIALOG:
				showProgressDialog(mContext.getString(R.string.getting_version_text), false);
				break;
				
			case MSG_CANCEL_GETTING_VERSION_DIALOG:
				cancelProgressDialog();
				showAboutDialog();
				break;
				
			// obj must be an integer string: 0 gives the sent text, -1 the failed text, -2 the
			// code-error text; any other value leaves id 0, getString throws, the catch leaves
			// msgStr null and no toast appears.
			case MSG_SET_PASSWORD_RESULT:
				if (msg.obj != null) {
					int result = Integer.parseInt(msg.obj.toString());
			
					int msgResourceId = 0;
					switch (result) {
					case 0:
						msgResourceId = R.string.password_send_ok;
						break;
					case -1:
						msgResourceId = R.string.password_send_faild;
						break;
						case -2:
							msgResourceId=R.string.text_vcode_error;
							break;
					}
					String msgStr=null;
					try{
						msgStr=mContext.getString(msgResourceId);
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					if(msgStr!=null)
					{
						showGlobalToast(mContext, msgStr);
						
					}
				}
				
				break;
			case MSG_SHOW_GLOBAL_TOAST:
				if(msg.obj!=null){
					String msgStr=msg.obj.toString();
					showGlobalToast(mContext, msgStr);
				}
				break;
			// The remote soft version is converted to an int and the image is shown only for 70 or
			// more; a click stores first use as done, hides the image and plays the example video.
			case MSG_SHOW_EXAMPLE_IMAGE:
				int version=mConnectionTools.changeVersionStrToInt(mConnectionTools.getRemoteSystemSoftVersion());
				Log.d(TAG, "yh main show img version = "+version);
				if(version>=70){
					firstIV.setVisibility(View.VISIBLE);
					firstIV.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sp_config.edit().putBoolean(SP_IS_FIRST_USE_KEY, false).commit();
							firstIV.setVisibility(View.GONE);
							playExampleVideo(mContext);
						}
					});
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Asks the remote side to exit three of its apps; showDisplay calls this before opening
	 * position setup.
	 */
	private static void exitRemoteApps() {
		PeerClientAdapter.getInstance(mContext).remoteExit(0, "com.solletia.nscreen.adapter.music");
		PeerClientAdapter.getInstance(appContext).remoteExit(0, "com.solletia.nscreen.adapter.media");
		PeerClientAdapter.getInstance(appContext).remoteExit(0, "com.solletia.nscreen.adapter.player");
	}
    
    
    /**
     * The device version line appears only when both versions are non-empty; OK cancels and drops
     * the dialog so the next call builds a fresh one, and errors while showing are swallowed.
     */
    public static void showAboutDialog(){
    	String versionInfo;
    	Log.d(TAG, "yh hsrdVersion = "+hardVersion+" softVersion = "+softVersion);
			versionInfo = mContext.getString(R.string.about_message,app_Version);
			View view = View.inflate(mContext, R.layout.alert_dialog_about, null);
			TextView tvAppVersion = ((TextView)view.findViewById(R.id.app_version_tv));
			tvAppVersion.setText(versionInfo);
			TextView deviceVersionTV=((TextView)view.findViewById(R.id.device_version_tv));
			if(hardVersion!=null&&!"".equals(hardVersion)&&softVersion!=null&&!"".equals(softVersion)){
				String deviceVersion = mContext.getString(R.string.device_version_text,hardVersion,softVersion); 
				deviceVersionTV.setVisibility(View.VISIBLE);
				deviceVersionTV.setText(deviceVersion);
			}else{
				deviceVersionTV.setText("");
				deviceVersionTV.setVisibility(View.GONE);
			}
			
			view.findViewById(R.id.about_ok_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (aboutDialog != null) {
						aboutDialog.cancel();
						aboutDialog = null;
					}
				}
			});
			
			try {
				aboutDialog = new MyDialog(mContext,R.style.MyDialog);
				aboutDialog.setCancelable(false);
				aboutDialog.setContentView(view);
				aboutDialog.show();
			} catch (Exception e) {
			}
    }
    
    
    private static void showDisplaySetDialog() {
    	
    	

		View view = View.inflate(mContext, R.layout.display_set_dialog_layout, null);
		// When the model is still null this asks for it again, but this call goes on with null and
		// keeps the full layout.
		String remoteHardModel=ConnectionTools.getInstance(mContext).getRemoteSystemHardVersion();
		if(remoteHardModel==null){
			ConnectionTools.getInstance(mContext).reGetRemoteSystemVersion();
		}
		
		// A-310 and its variant keep every control; A-610 hides the o layout and relabels the v
		// text as screen scale.
		if(DPM_DEVICE_MODEL_A310.equals(remoteHardModel)||DPM_DEVICE_MODEL_A310_WIMO.equals(remoteHardModel)){
			
		}else if(DPM_DEVICE_MODEL_A610.equals(remoteHardModel)){
			LinearLayout oLayout=(LinearLayout)view.findViewById(R.id.o_layout);
			TextView vTextView=(TextView)view.findViewById(R.id.v_textview);
			oLayout.setVisibility(View.GONE);
			vTextView.setText(R.string.screen_scale);
		}
		
		View.OnClickListener btnsOnClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button sends one ACTION_DOWN event: x plus right, y plus up, x minus left,
				// y minus down, OK center, cancel back, default menu; OK and cancel also close the
				// dialog.
				int keyCode=-1;
				switch (v.getId()) {
				case R.id.x_plus:// hor_upper
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					break;
				case R.id.y_plus:// up// ver_upper
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
					break;
				case R.id.x_minus:// hor_lower
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					break;
				case R.id.y_minus:// down// ver_lower
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					break;
				case R.id.ok_btn:
					keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
					if (displaySetDialog != null
							&& displaySetDialog.isShowing()) {
						displaySetDialog.cancel();
					}

					break;
				case R.id.cancel_btn:
					keyCode = KeyEvent.KEYCODE_BACK;
					if (displaySetDialog != null
							&& displaySetDialog.isShowing()) {
						displaySetDialog.cancel();
					}

					break;
				case R.id.default_btn:
					keyCode = KeyEvent.KEYCODE_MENU;
					break;
				default:
					break;
				}
				KeyEvent eventDown = new KeyEvent(0, 0,
						KeyEvent.ACTION_DOWN, keyCode, 0);
				PeerClientAdapter.getInstance(appContext).sendKeyEvent(eventDown);
			}
		};
		
		view.findViewById(R.id.x_plus).setOnClickListener(btnsOnClickListener);
		view.findViewById(R.id.y_plus).setOnClickListener(btnsOnClickListener);
		view.findViewById(R.id.x_minus).setOnClickListener(btnsOnClickListener);
		view.findViewById(R.id.y_minus).setOnClickListener(btnsOnClickListener);
		view.findViewById(R.id.ok_btn).setOnClickListener(btnsOnClickListener);
		view.findViewById(R.id.cancel_btn).setOnClickListener(btnsOnClickListener);
		view.findViewById(R.id.default_btn).setOnClickListener(btnsOnClickListener);
		// The dialog object is created once, gets the newly inflated view on each call, and is
		// shown only if it is not already up.
		if (displaySetDialog == null)
			displaySetDialog = new MyDialog(mContext, R.style.MyDialog);

		displaySetDialog.setCancelable(false);
		displaySetDialog.setContentView(view);
		if(!displaySetDialog.isShowing())
		{
			displaySetDialog.show();
		}

    }

    public static PeerDevice getAttachPeerDevice() {
        return attachPeerDevice;
    }
    
    /**
     * 判断sd卡是否存在,存在则返回绝对路径,反之,返回空
     */
    public static String getSDPath() {
    	//判断sd卡是否存在
    	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   
    	// Returns the external storage path only when the state is MEDIA_MOUNTED, and an empty
    	// string otherwise.
    	if(sdCardExist)
    	{      
    		return Environment.getExternalStorageDirectory().getAbsolutePath();   
    	} 
    	return "";   
    }

    /**
     * Teardown order: release the finder and detach the peer, stop and wake the check thread,
     * unregister the receiver, release connection tools, cancel the upgrade notification, then
     * call super.
     */
    @Override
    protected void onDestroy() {
    	if (mVideoFinder != null) {
    		mVideoFinder.release();
    	}
    	attachPeerDevice = null;
    	try {
    		PeerClientAdapter.getInstance(appContext).detachPeer();
    		PeerClientAdapter.getInstance(appContext).setPeerListener(null);
    		PeerClientAdapter.getInstance(appContext).release(appContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// The thread waits while paused, so besides clearing the loop flag it must be notified or
    	// it would never see the flag.
    	isChecking=false;
    	if(checkThread!=null){
    		try {
    			synchronized (checkThread) {
    				checkThread.notify();
    			}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}
    
    	try{
    		unregisterReceiver(systemUpgradeReceiver);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	/*释放连接资源*/
    	if(mConnectionTools!=null)
    	{
    		mConnectionTools.release();
    	}
    	
    	
    	try{
    		mNotificationManager.cancel(NOTIFICATION_ID);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	super.onDestroy();
    	try {
			if(mUpdateHandler!=null){
				// mUpdateHandler is assigned at construction and never cleared in this class, so
				// exit goes through CANCEL_NITIFICATION with 1, whose case cancels the download
				// notification and kills the process.
				sendMsg(CANCEL_NITIFICATION,1);
			}else{
				// 完全退出程序
	            android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (Exception e) {
		}
    	
    }

    
	/**
	 * 退出应用程序
	 * 
	 * @param context
	 */
	public static void exitApplication(Context context) {
		// context must be an Activity because it is cast for finish; the steps stop music, tell
		// remote apps to exit, stop the HTTP server, cancel the notification and release wifi
		// before CloseUtils.close.
		new RemoteNaviUtils(context).remoteUserData("", "",261);
		mMusicUtils.exitCompletely();
		PeerClientAdapter.getInstance(mContext).remoteExit(0, "com.solletia.nscreen.adapter.music");
		PeerClientAdapter.getInstance(appContext).remoteExit(0, "com.solletia.nscreen.adapter.media");
		FileUtils.stopHttpServer();
		mNotificationManager.cancel(NOTIFICATION_ID);
		if(mWifiUtil!=null){
			mWifiUtil.release(context, true);;
		}
		CloseUtils.close();
		
		((Activity) context).finish();
	}
	
	// 返回键事件每两次只处理一次
	boolean isFirstEvent=false;
	
	/**
	 * Each back press arrives as a down and an up event; the toggle returns false for the first of
	 * each pair without calling super, and acts only on the second.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    isFirstEvent = !isFirstEvent;
		    if(isFirstEvent){
		    	return false;
		    } else {
		    	// From control, back goes to lastTabTag; on the device tab it is consumed with no
		    	// action.
		    	if (TAG_CONTROL.equalsIgnoreCase(m_tabHost.getCurrentTabTag())) {
				    m_tabHost.setCurrentTabByTag(lastTabTag);
				    return false;
				} else if (TAG_DEVICE.equalsIgnoreCase(m_tabHost.getCurrentTabTag())) {
					return true;
				} else if (TAG_SETTING.equalsIgnoreCase(m_tabHost.getCurrentTabTag())) {
					// On the setting tab back first scrolls the layout to screen 0, and only a
					// press on screen 0 sends the task to the background.
					if(Setting.mScrollLayout != null && Setting.mScrollLayout.getCurScreen()!=0)
					{
						Setting.mScrollLayout.snapToScreen(0);
						return false;
					}
					else 
					{
						moveTaskToBack(true); 
						return true;
					}
				} else if (TAG_MEDIA.equalsIgnoreCase(m_tabHost.getCurrentTabTag())) {
					// On the media tab, page 1 swallows the press; any other page sends the task
					// to the background.
					int pageNum = Music_Video.getCurrenListPosition();
					if(pageNum != 1)
					{
						moveTaskToBack(true); 
						return true;
					} else {
						return false;
					}
				} else {
					// Elsewhere, while the browser activity's mInputId is not -1 the event goes to
					// the normal dispatch, otherwise the task goes to the background.
					if(QVODBrowserCompositeActivity.mInputId != -1){//在输入时，点击返回键，退出输入状态
						return super.dispatchKeyEvent(event);
					} else {
						moveTaskToBack(true);
						return true;
					}
				}
		    } 
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	

	private boolean isNotifyRemotePlay() {
		return ConnectionTools.getInstance(mContext).getRemotePlay();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. A finished download opens the install
	 * dialog, APP_UPDATE starts a user-requested check, and the remaining action stores the
	 * upgrade version extra and posts the system-upgrade notification.
	 */
	private void registerSystemUpgradeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("QVOD.NSCREEN.ACTION.SYSTEM_UPGRADE_EVENT");
		filter.addAction(DOWN_LOAD_FINISHED_ACTION);
		filter.addAction(APP_UPDATE);
		systemUpgradeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DOWN_LOAD_FINISHED_ACTION.equals(intent.getAction())) {
					sendMsg(SHOW_FINISHED_DOWNLOAD_INSTALL, 0);
				} else if (APP_UPDATE.equals(intent.getAction())) {
					// Marking the check as user-requested makes an up-to-date or offline result
					// show a dialog instead of passing silently.
					isUserUpdate = true;
					checkUpdateState();
				} else {	
					//TV端系统升级
					systemNewVersion = intent.getStringExtra("SYSTEM_UPGRADE_VERSION");
					Log.d(TAG,"yh system version = "+systemNewVersion);
					createNotification(Main.this);
				}
			}
		};
		registerReceiver(systemUpgradeReceiver, filter);
	}
	/**
	 * Version text from the last system upgrade broadcast, shown in the notification's state line.
	 */
	private static String systemNewVersion="";
	/**
	 * Auto-cancels when tapped, and the tap opens UpgradeSystem in a new task; needs mContext and
	 * mNotificationManager, which onCreate sets.
	 */
	public static void createNotification(Context context){
		mNotification = new Notification();
		mNotification.icon = R.drawable.n_icon;
		mNotification.tickerText = context.getString(R.string.upgrade_system_message);
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		intent.setClass(mContext, UpgradeSystem.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi=PendingIntent.getActivity(context, 0,intent, 0);
		RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.notification);
		mNotification.contentView = rv;
		mNotification.contentView.setTextViewText(R.id.app_title_tv, context
				.getString(R.string.upgrade_system_message));
		mNotification.contentView.setTextViewText(R.id.state_tv, systemNewVersion);
		mNotification.contentIntent = pi;
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	/**
	 * Gets the notification manager itself when it is missing, so it also works before onCreate
	 * has run.
	 */
	public static void cancelNotification(Context context){
		if(mNotificationManager==null){
			mNotificationManager=(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		}
		try{
			mNotificationManager.cancel(NOTIFICATION_ID);
		}catch(Exception e){
			
		}
	}
	
	
	
	 
	/**
	 * Values for createInstallExistDialog's flag argument, not handler message codes.
	 */
	private static final int INSTALL_DIALOG = 0X1002;
	private static final int INSTALL_DIALOG_EXIST_APK = 0X1003;
	// 加载DIALOG
	private MyDialog mUpgradeDownloadDialog;
	private MyDialog mInstallDialog;
	private MyDialog mInstalledNewVersionDialog;

	/**
	 * 发现TV端系统升级提示界面
	 */
	protected static final int NOTIFICATION_ID = 0x4321;
	/** 更新 */
	private static final int NEW_VERSION = 0X102;
	/** 显示通知栏 */
	private static final int SHOW_NITIFICATION = 0X103;
	/** 取消通知栏， 这个时候直接跟apk 退出放到一块， 所以多处都直接用 */
	private static final int CANCEL_NITIFICATION = 0X104;
	/**
	 * What codes for mUpdateHandler; only CANCEL_NITIFICATION reads the message's obj.
	 */
	private static final int SHOW_INSTALL_DIALOG_EXIST_APK = 0X105;
	private static final int DELETE_SD_DISCARD_FILE = 0X106;
	private static final int CANCEL_NOTIFICATION_WITH_EXCEPTION = 0X107;
	private static final int SHOW_FINISHED_DOWNLOAD_INSTALL = 0X108;
	private static final int SHOW_INSTALLED_NEW_VERSION = 0X109;

	/**
	 * Set by the APP_UPDATE broadcast and cleared once the result dialog for that check is shown.
	 */
	private  boolean isUserUpdate = false;
	private String mExistFilePath;



	/**
	 * Created with the activity, so the download callbacks can post here and have the dialog and
	 * notification work run on this handler's looper.
	 */
	private Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_VERSION:
				createDownloadUpdateDialog();
				break;
			case SHOW_NITIFICATION:
				showDownNotification(msg.arg1);
				break;
			case CANCEL_NITIFICATION:// 取消通知
				cancelDownloadNotificaiton();
				// obj 1 comes from onDestroy and ends the process after cancelling; obj 0 from
				// downloadResult only cancels the notification.
				if((Integer)msg.obj == 1){
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				break;
			case SHOW_INSTALL_DIALOG_EXIST_APK:
				createInstallExistDialog(INSTALL_DIALOG_EXIST_APK);
				break;
			case DELETE_SD_DISCARD_FILE:
				deleteDiscardFile();
				break;
			case CANCEL_NOTIFICATION_WITH_EXCEPTION:
				cancelDownloadNotificaiton();
				break;
			case SHOW_FINISHED_DOWNLOAD_INSTALL:
				createInstallExistDialog(INSTALL_DIALOG);
				break;
			case SHOW_INSTALLED_NEW_VERSION:
				createInstalledNewVersionDialog(false);
				break;

			}
		}
	};
	
	private void checkUpdateState() {
		if (isNetworkAvaible()) {
			updateClient();
		} else {
			installFinishedDownloadApk();
		}
	}

	/**
	 * Offline path: when compareLocalAndDownloadVersion returns true the stored APK is offered for
	 * install; otherwise a user-requested check shows the installed-version dialog with the
	 * network error text.
	 */
	private void installFinishedDownloadApk() {
		if (AppStateManager.compareLocalAndDownloadVersion(this,getPackageName())) {
			mExistFilePath = DownUtils.getApkPath(getPackageName());
			sendMsg(SHOW_INSTALL_DIALOG_EXIST_APK,getApplicationContext());
		} else if(isUserUpdate){
			isUserUpdate =  false;
			createInstalledNewVersionDialog(true);
		}
	}

	/**
	 * The downloaded APK is deleted when compareVersionName returns false for its version against
	 * the installed one; the .tmp file next to it is always deleted.
	 */
	private void deleteDiscardFile() {
		String ApkName = DownUtils.getApkPath(getPackageName());    
		if(ApkName != null){
			if (!DownUtils.compareVersionName(
					DownUtils.getDownloadedApkVersionName(this, ApkName),
					DownUtils.getInstalledApkVersionName(this, getPackageName()))) {
				deleteDownloadFile(ApkName);
				}
			deleteDownloadFile(ApkName+".tmp");		
		}
	}
 
	/**
	 * Deletes only existing regular files, and ignores the result of delete.
	 */
	private void deleteDownloadFile(String fileName) {
		if(fileName != null){
			File file = new File(fileName);
			if(file.exists() && file.isFile()){
				file.delete();
			} 
		}
	}

	/*
	 * 发消息
	 */
	private void sendMsg(int what,Object data){
		// Callers put an Integer, a Context, AppInfo or null in obj; only the CANCEL_NITIFICATION
		// case reads it.
		Message msg = new Message();
		msg.what = what;
		msg.obj = data;
		mUpdateHandler.sendMessage(msg);
	}

	private boolean isNetworkAvaible() {
		return NetworkUtils.isNetworkValid(this);
	}

	/** 需要更新客户端 */
	private void updateClient() {
		// Requests APK info with this activity as listener; the answer comes back through
		// updateAction.
		String packageName = getPackageName();
		String apkUrl = DownUtils.getApkUrl(this, packageName);
		Log.i("Main", apkUrl);
		UpgrationUtils.downloadData(this, Constants.DownLoadDataType.APKINFO, apkUrl,
				packageName, this);
	}

	/**
	 * Only APK downloads matter: the path is kept, the progress notification is cancelled without
	 * killing, and the broadcast comes back through the receiver as the install dialog; isFinished
	 * is not read.
	 */
	@Override
	public void downloadResult(String url, String path, String packagename,
			boolean isFinished, Constants.DownLoadDataType type) {
		if (Constants.DownLoadDataType.APK.equals(type)) {
			mDownloadFinishedFilePath = path;
			sendMsg(CANCEL_NITIFICATION,0);	
			Intent intent = new Intent(DOWN_LOAD_FINISHED_ACTION);
			sendBroadcast(intent);
		}

	}

	@Override
	public void progress(String url, String path, String packagename,
			long currentSize, long totalSize, int progress, Constants.DownLoadDataType type) {
		// Values above 100 are clamped, so 103 shows as 100%; only APK downloads post to the
		// notification, with progress in arg1.
		if (progress >= 100) {
			progress = 100;
		}
		if(Constants.DownLoadDataType.APK.equals(type)){
				Message msg = mUpdateHandler.obtainMessage(SHOW_NITIFICATION,
						progress, 0);
				msg.sendToTarget();
		}
	}

	@Override
	public void throwDownloadException(String url, String path,
			String packagename, Constants.ExceptionType exceptionType, Constants.DownLoadDataType downLoadDataType) {
		// Any download exception just removes the progress notification.
		sendMsg(CANCEL_NOTIFICATION_WITH_EXCEPTION,0);
	}

	// 安装apk的实现方法中的第三个参数mAppInfo会在后面的更新客户端提示参数中使用到
	/** 当已安装新的版本需要提示用户版本已是新的，通过isUserUpdate和INSTALLED_NEWVERSION来判断 **/
	@Override
	public void updateAction(String url, String apkPath, AppInfo info,
			Constants.AppState appState) {
		// Newest already installed shows a dialog only for a user-requested check; a downloaded
		// newer APK is offered for install; any other state except DOWNLOADING clears stale files
		// and prompts to download.
		if(Constants.AppState.INSTALLED_NEWVERSION.equals(appState)){
			if(isUserUpdate){
				isUserUpdate = false;
				sendMsg(SHOW_INSTALLED_NEW_VERSION, null);
			}
		}else if (Constants.AppState.UNINSTALLED_DOWNLOADED_NEWVERSION.equals(appState)
				|| Constants.AppState.INSTALLED_OLDVERSION_DOWNLOADED_NEWVERSION
						.equals(appState)) {
			mExistFilePath = apkPath;
			if(mExistFilePath == null){
				// A null path means no APK file is available, so the static handler shows the SD
				// card missing message.
				mHandler.obtainMessage(MSG_SHOW_GLOBAL_TOAST, getResources().getString(R.string.sdcard_missing_message)).sendToTarget();
			}else{
				sendMsg(SHOW_INSTALL_DIALOG_EXIST_APK,getApplicationContext());
			} 
		}else  if (!Constants.AppState.DOWNLOADING.equals(appState)
				&& !Constants.AppState.INSTALLED_NEWVERSION.equals(appState)) {
			Log.i("HXH", "del apk");
			// The cleanup message is queued before NEW_VERSION on the same handler, so the files
			// are removed before the download prompt appears.
			mUpdateHandler.sendEmptyMessage(DELETE_SD_DISCARD_FILE);	
			mAppInfo = info;
			sendMsg(NEW_VERSION,info);
		} 
	}

	/**
	 * isNetWorkError picks the network error text over the up-to-date text; an existing dialog is
	 * only re-shown with the view it was built with, so the new view is used only on first
	 * creation.
	 */
	private void createInstalledNewVersionDialog(boolean isNetWorkError) {
		View view = View.inflate(this, R.layout.alert_dialog_installed_newest_app, null);
		int rsId = R.string.installed_new_version;
		if(isNetWorkError){
			rsId = R.string.network_connect_exception;
		}
		((TextView)view.findViewById(R.id.prompt_message_newest)).setText(rsId);
		view.findViewById(R.id.installed_new_version_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mInstalledNewVersionDialog != null) {
					mInstalledNewVersionDialog.cancel();
					mInstalledNewVersionDialog = null;
				}	
			}
		});
		try {
			if(mInstalledNewVersionDialog != null){
				if(!mInstalledNewVersionDialog.isShowing()){
					mInstalledNewVersionDialog.show();
				}
			}else {
				mInstalledNewVersionDialog = new MyDialog(this, R.style.MyDialog);
				mInstalledNewVersionDialog.setContentView(view);
				mInstalledNewVersionDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Does nothing without app info; Download starts the APK download from getAppPackage with this
	 * activity as listener, and progress then appears in the notification.
	 */
	private void createDownloadUpdateDialog() {
		if (mAppInfo != null) {
			View view = View.inflate(this,R.layout.alert_dialog_is_to_download_app, null);
			((TextView)view.findViewById(R.id.prompt_message)).setText(getUpdateMessageString());
			// 添加下载按钮监听
			view.findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAppInfo != null) {
						String apkUrl = mAppInfo.getAppPackage();
						Log.i("Main", apkUrl);
						UpgrationUtils.downloadData(Main.this,
								Constants.DownLoadDataType.APK, apkUrl, getPackageName(),
								Main.this);
					}
					if (mUpgradeDownloadDialog != null) {
						mUpgradeDownloadDialog.cancel();
						mUpgradeDownloadDialog = null;
					}
				}
			});
			// 添加取消按钮监听
			view.findViewById(R.id.cancel_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mUpgradeDownloadDialog != null) {
								mUpgradeDownloadDialog.cancel();
								mUpgradeDownloadDialog = null;
							}

						}
					});

			try {
				if(mUpgradeDownloadDialog != null){
					if(!mUpgradeDownloadDialog.isShowing()){
						mUpgradeDownloadDialog.show();
					}
				}else {
					mUpgradeDownloadDialog = new MyDialog(this, R.style.MyDialog);
					mUpgradeDownloadDialog.setContentView(view);
					mUpgradeDownloadDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private Notification notification;
	private NotificationManager notificationManager;

	/**
	 * The first call builds the notification and later calls only update it; example: progress 40
	 * shows the bar at 40 of 100 and the download label, app name and "40%".
	 */
	private void showDownNotification(int progress) {
		if (notification == null) {
			mDownloadText = getString(R.string.app_down)
					+ getString(R.string.app_name);
			notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			Intent intent = new Intent();
			PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
					intent, 0);
			mUpgradeNotifyId = R.layout.downnotification;
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = mDownloadText;
			notification.contentIntent = pendIntent;
			notification.contentView = new RemoteViews(getPackageName(),
					mUpgradeNotifyId);

			notification.contentView.setProgressBar(R.id.task_progress, 100,
					progress, false);
			notification.contentView.setImageViewResource(R.id.downImage,
					R.drawable.icon);
			notification.contentView.setTextViewText(R.id.appname,
					mDownloadText + progress + "%");
			notificationManager.notify(mUpgradeNotifyId, notification);
		} else {
			updateNotification(progress);
		}
	}

	/**
	 * The notification object is kept after cancel, so a later download updates it instead of
	 * building a new one.
	 */
	private void cancelDownloadNotificaiton() {
		if (notificationManager != null) {
			notificationManager.cancel(mUpgradeNotifyId);
		}
	}

	private void updateNotification(int progress) {
		notification.contentView.setProgressBar(R.id.task_progress, 100,
				progress, false);
		notification.contentView.setTextViewText(R.id.appname, mDownloadText
				+ progress + "%");
		notificationManager.notify(mUpgradeNotifyId, notification);
	}

	/**
	 * INSTALL_DIALOG uses the just-downloaded path and the finished text; INSTALL_DIALOG_EXIST_APK
	 * uses the existing path and the local-new-app text.
	 */
	private void createInstallExistDialog(int installFlag) {
		int installMsg = 0;
		if(installFlag == INSTALL_DIALOG){
			installMsg = R.string.finisheddownloadandinstall;
			mInstallApkFilePath = mDownloadFinishedFilePath;
		}else if (installFlag == INSTALL_DIALOG_EXIST_APK) {
			installMsg = R.string.have_local_new_app;
			mInstallApkFilePath = mExistFilePath;
		}
		
		View view = View.inflate(this, R.layout.alert_dialog_is_to_install_app, null);
		((TextView)view.findViewById(R.id.prompt_message)).setText(installMsg);
		// 添加安装按钮监听
		view.findViewById(R.id.install_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileVersion = DownUtils.getDownloadedApkVersionName(
						Main.this, mInstallApkFilePath);
				String version = DownUtils.getInstalledApkVersionName(Main.this,
						getPackageName());
				// Installs only when the file's version is known and differs from the installed
				// one; example: installed 1.0 with file 1.1 installs, while equal versions just
				// close the dialog.
				if (fileVersion != null && !version.equals(fileVersion)) {
					installApp(mInstallApkFilePath);
				}
				if (mInstallDialog != null) {
					mInstallDialog.cancel();
					mInstallDialog = null;
				}
			}
		});
		// 添加取消按钮监听
		view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mInstallDialog != null) {
							mInstallDialog.cancel();
							mInstallDialog = null;
						}

					}
				});

		try {
			if (mInstallDialog != null) {
				if (!mInstallDialog.isShowing()) {
					mInstallDialog.show();
				}
			} else {
				mInstallDialog = new MyDialog(this, R.style.MyDialog);
				mInstallDialog.setContentView(view);
				mInstallDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Starts the system installer through an ACTION_VIEW intent with a file Uri and the Android
	 * package archive MIME type.
	 */
	private void installApp(String filePath) {
		if (filePath != null) {
			Uri uri = Uri.fromFile(new File(filePath));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	
	/**
	 * Null or empty input is ignored; the first call's context creates the toast, and later calls
	 * reuse it with new text.
	 */
	public static void showGlobalToast(Context context,String msg){
		if((context==null||msg==null)||"".equals(msg)){
			return;
		}
		if(globalToast==null){
			globalToast=Toast.makeText(context, msg, Toast.LENGTH_LONG);
		}
			globalToast.setText(msg);
			globalToast.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isMainResume=false;
		// Leaving the screen with the display dialog open also sends BACK to the remote side, just
		// as the dialog's cancel button does.
		if(displaySetDialog!=null&&displaySetDialog.isShowing()){
			displaySetDialog.cancel();
			int keyCode = KeyEvent.KEYCODE_BACK;
			KeyEvent eventDown = new KeyEvent(0, 0,
					KeyEvent.ACTION_DOWN, keyCode, 0);
			PeerClientAdapter.getInstance(appContext).sendKeyEvent(eventDown);
		}
		Log.d(TAG,"yh Main onPause()");
	}
	
	/**
	 * Counts resumed seconds for the check thread; it is reset at each trigger and at each pause.
	 */
	private int checkTime=0;

	
	/**
	 * Ticks about once a second; while resumed it counts and at 10 posts MSG_CHECK_CONFIG, so the
	 * check fires after about ten resumed seconds. While paused it zeroes the count and waits on
	 * its own monitor until notified.
	 */
	class CheckConnectionThread extends Thread{
		@Override
		public void run() {
			isChecking=true;
			// Exits when isChecking goes false, set by the configured branch of MSG_CHECK_CONFIG
			// or by onDestroy, after at most one more sleep.
			while (isChecking) {
				Log.d(TAG , "yh isMainResume = "+isMainResume+";checkTime = "+checkTime);
				if(isMainResume){
					checkTime++;
					if(checkTime==10){
						checkTime=0;
						mHandler.sendEmptyMessage(MSG_CHECK_CONFIG);
					}
					
				}else{
					checkTime=0;
					try {
						synchronized (checkThread) {
							// Both flags are checked again under the lock; onResume and onDestroy
							// set their flag before taking the same lock to notify, so an earlier
							// resume or destroy keeps the thread from waiting.
							if(!isMainResume&&isChecking){
								checkThread.wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
		}
	}

}

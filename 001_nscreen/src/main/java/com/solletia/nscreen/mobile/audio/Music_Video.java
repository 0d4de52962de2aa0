/*
 * Shows three swipeable screens: a grid of local music, a grid of local videos, and a browser for
 * folders and media on an attached remote device. The local grids are filled from the media
 * content provider and drawn through this class's GridViewSpecial callbacks. A tap on a grid item
 * or a remote item first asks ConnectionTools for the device connection; if that is still pending,
 * the item is recorded so the reconnection listener can replay it. Remote browsing starts when a
 * peer-attach broadcast supplies a host: a timer polls the device state, and HttpUtils results
 * update static folder and media lists that two adapters render. All view changes go through
 * mHandler, and static fields share the playback position and remote play records with other
 * activities.
 */
package com.solletia.nscreen.mobile.audio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solletia.nscreen.client.Peer;
import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.ui.RemotePlayActivity;
import com.solletia.nscreen.mobile.audio.utils.GBUtils;
import com.solletia.nscreen.mobile.audio.utils.HttpUtils;
import com.solletia.nscreen.mobile.audio.utils.MusicPlayer;
import com.solletia.nscreen.mobile.audio.utils.MusicUtils;
import com.solletia.nscreen.mobile.audio.utils.VideoFinder;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.Audio;
import com.solletia.nscreen.mobile.dapingmu.bean.AudioList;
import com.solletia.nscreen.mobile.dapingmu.bean.RemoteMedia;
import com.solletia.nscreen.mobile.dapingmu.view.MyDialog;
import com.solletia.nscreen.mobile.dapingmu.view.ScrollLayout;
import com.solletia.nscreen.mobile.image.component.BaseImage;
import com.solletia.nscreen.mobile.image.component.GridViewSpecial;
import com.solletia.nscreen.mobile.image.component.IImage;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.ImageLoader;
import com.solletia.nscreen.mobile.image.component.ImageManager;
import com.solletia.nscreen.mobile.image.component.VideoObject;
import com.solletia.nscreen.mobile.utils.CloseUtils;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.utils.FileUtils;
import com.solletia.nscreen.mobile.video.VideoRemoteControlActivity;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as listener and draw adapter for both the audio grid and the video grid, so most
 * callbacks branch on which tab is selected or on whether the item is an Audio.
 */
public class Music_Video extends Activity implements GridViewSpecial.Listener,
        GridViewSpecial.DrawAdapter, AdapterView.OnItemClickListener {

    private static final String TAG = "Music_Video";

    private GridViewSpecial mGridVideoView = null;
    private GridViewSpecial mGridAudioView = null;
    /**
     * Display size in pixels, read once in onCreate; drawImage and drawDecoration use width as the
     * right edge of each audio row.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Row height for the audio grid, one eighth of the display height; for example a height of 800
     * gives 100-pixel rows.
     */
    private int musicGridHeight = -1;
    private BroadcastReceiver mReceiver = null;
    private boolean isFirstOnResume = true;
    private final Rect mSrcRect = new Rect();
    private final Rect mDstRect = new Rect();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Marker for "no saved scroll offset"; onScroll stores a real offset per tab and
     * onLayoutComplete restores it only when the value differs from this marker.
     */
    private static final float INVALID_POSITION = -1f;
    private boolean mPausing = true;
    private float mVideoScrollViewPosition = INVALID_POSITION;
    private float mAudioScrollViewPosition = INVALID_POSITION;
    private boolean mLayoutComplete;
    private int mSelectedIndex = -1;
    public static Context mContext;
    /**
     * True until the first video bake or layout, whichever comes first; it makes the first video
     * bake start drawing from the last item and makes the first video layout skip restoring a
     * scroll offset.
     */
    boolean bFirsrInvalidate = true;
    private long mSelectedId;
    private String mArtistId;
    private String mAlbumId;
    private String mPlaylist;
    private String mGenre;
    private TextView tab_music, tab_video, tab_M_Device;
    /**
     * Static so the static getCurrenListPosition can flip the remote lists back without an
     * activity instance; child 0 holds the folder list and child 1 the file list.
     */
    private static ViewFlipper listViewFlipper;
    private LinearLayout noMusicLayout;
    private RelativeLayout haveRemoteMediaLayout;
    private LinearLayout noMediaLayout;
    private TextView noMediaMsgTV;
    private ScrollLayout scrollMusicVideo;
    /**
     * Number of consecutive failed state requests after which the remote device is treated as
     * unmounted.
     */
    public static final int CHECK_COUNT = 2;
    /**
     * SQL selection on the audio provider: it lower-cases the last 4, 3 or 5 characters of _data
     * and matches them against extension lists, so a file ending in ".MP3" matches through ".mp3".
     * The duration clause maps a null duration to 4000, which passes the 3000 test, and also
     * admits 0; a 2000 ms clip fails.
     */
    private final static String AUDIO_SELECTION = " (LOWER(SUBSTR( _data, LENGTH(_data) - 3, 4))  IN "
            + "('.mp3','.aac','.wma','.wav','.m4a','.aif','.mp1','.mp2','.mpa','.oga','.ogx','.ogg', "
            + "'.spx','.mid','.amr','.ape','.vqf','.mpc','.ac3','.mmf','.m4r','.cda','.ram','.snd','.voc',"
            + " '.cmf','.s3m','.mtm','.far','.kar') OR " + " LOWER(SUBSTR(_data, LENGTH(_data) - 2, 3))  IN "
            + "('.au','.ra','.rm','.xm') OR "
            + " LOWER(SUBSTR(_data, LENGTH(_data) - 4, 5))  IN "
            + "('.aiff','.aifc','.mpga','.flac','.midi')) "
            + " AND ( IFNULL(duration,4000) > 3000 OR duration = 0)";
    private String mUnknownArtist = null;
    private String mUnknownAlbum = null;
    /**
     * Index of the video grid item that drawDecoration marks with the playing indicator.
     */
    public static int currentPlayId = -1;

    /**
     * Static lists start as empty placeholders; getImageAudioList uses the placeholder type to
     * tell when the audio list still has to be built.
     */
    public static IImageList mImageVideoList = ImageManager.makeEmptyImageList();
    private static IImageList mImageAudioList = ImageManager.makeEmptyImageList();
    private ImageLoader mGridVideoViewLoader;
    private ImageLoader mGridAudioLoader;
    private Bitmap dbmp;
    private Bitmap mMissingAudioThumbnailBitmap;
    private Bitmap mMissingImageThumbnailBitmap;
    public static MusicUtils mMusicUtils;
    private VideoUtils mVideoUtils;
    private LinearLayout mEmptyLayout;
    private ImageView mEmptyMedia;
    private TextView mEmptyText;
    /**
     * Message codes handled by mHandler; threads and listeners send these instead of touching
     * views directly.
     */
    public static final int MSG_CHANGE_UI_BY_MOUNT_STATE = 0x6001;
    public static final int MSG_SHOW_FILE_LIST = 0x6002;
    public static final int MSG_SHOW_FOLDER_LIST = 0x6003;
    public static final int MSG_SHOW_PROGRESS_DIALOG = 0x6004;
    public static final int MSG_CANCEL_PROGRESS_DIALOG = 0x6005;
    public static final int MSG_REQUEST_FINISH = 0x6006;
    public static final int MSG_REBAKE_VIDEO = 0x6007;
    public static final int MSG_REQUEST_ERROR = 0x6008;
    public static final int MSG_SHOW_NO_MEDIA_TEXT = 0x6009;
    public static final int MSG_EXIT_REMOTE_PLAY = 0x600A;
    public static final int MSG_SHOW_SCANNING_LAYOUT = 0x600B;
    public static final int MSG_SET_REQUESTING_TEXT = 0x600D;
    public static final int MSG_NOTIFY_REMOTE_MEDIA_LIST = 0x3030;
    /**
     * Broadcast action whose receiver only redraws the remote media adapter; the static helpers
     * send it after changing the remote play record.
     */
    public static final String REHRESH_REMOTE_MEDIA_LIST_ACTION = "rehresh_remote_media_list_action";
    public static final String REQUEST_PORT = "10101";

    private static TextView titleTextView;
    private static ImageButton refreshBtn, backBtn;
    private String currentPlayingFolder;
    private ProgressDialog progressDialog;
    private MyDialog longPressDialog;
    private static FloderListAdapter remoteFolderAdapter;
    private static RemoteMediaListAdapter remoteMediaAdapter;
    /**
     * Path of the remote item marked with the play icon; an empty string means no item is marked.
     */
    private static String currentPlayPath = "";
    /**
     * Folder whose files were requested last, and which the file list currently shows.
     */
    private static String currentRequestPath = "";
    private static ArrayList<RemoteMedia> remoteFolderList = new ArrayList<RemoteMedia>();
    private static ArrayList<RemoteMedia> remoteMediaList = new ArrayList<RemoteMedia>();
    /**
     * Copy of remoteMediaList made when a remote item is tapped; the static prev/next lookups walk
     * this copy, so browsing another folder does not change the playback order.
     */
    private static ArrayList<RemoteMedia> remotePlayingMediaList = new ArrayList<RemoteMedia>();
    private static RemoteMedia currRemotePlayVideo = null;
    private static RemoteMedia currRemotePlayMusic = null;
    /**
     * Remote item indexes; -1 means none, and the prev/next lookups treat a music index of -1 as
     * "scan the whole list once".
     */
    private static int lastRemotePlayIndex = -1;
    private static int lastRemotePlayMusicIndex = -1;
    private static int lastRemotePlayVideoIndex = -1;
    private ListView mMediaListView;
    private ListView mFolderListView;
    /**
     * Host of the attached peer, taken from the broadcast extra; an empty string means no peer,
     * and every request thread checks it before sending.
     */
    private static String host = "";
    private HttpUtils mHttpUtils;
	/**
	 * Action types held while a connection is pending; the reconnection listeners read them to
	 * decide what to replay and then reset them to DEFAULT.
	 */
	public enum MUSIC_PLAY_TYPE{PLAY,NORMAL,REMOTE,STOP,DEFAULT};
	public static MUSIC_PLAY_TYPE mLastMusicPlayType = MUSIC_PLAY_TYPE.DEFAULT;
	public enum VIDEO_PLAY_TYPE{NORMAL,REMOTE,LOOP,DEFAULT};
    public static VIDEO_PLAY_TYPE mLastVideoPlayType = VIDEO_PLAY_TYPE.DEFAULT;
    /**
     * When true, the next rebakeVideo rebuilds the grid without comparing lists and clears the
     * flag.
     */
    public static boolean isMandatory = false;
    /**
     * Position of the local track to play; set before MusicUtils.playAction and read by the music
     * reconnection listener.
     */
    public static volatile int musicNowplayingPos = -1;
    /**
     * Remote item index pending on the video connection; the video reconnection listener passes it
     * to playRemoteMuisc.
     */
    private volatile int mIndexRemoteMuisc;
    /**
     * Remote item index pending on the music connection; the music reconnection listener passes it
     * to playRemoteVideo.
     */
    private volatile int mIndexRemoteVideo;
    /**
     * Set to 4353 by playMedia for local items and to 4354 by the remote media list click.
     */
    public static int playType = 4353;
    /**
     * Seconds between state polls; the timer is scheduled with this value times 1000 ms after an
     * initial 2000 ms delay.
     */
    public static final int REQUEST_INTERVAL_TIME = 5;
    private RequestTimerTask mRequestTimerTask;
    private Timer mTimer;

    /**
     * Builds the audio list lazily for callers that may run before this activity exists, falling
     * back to Main.mContext. After clearStaticVariables the field is null, and since instanceof is
     * false for null, the method then returns null without rebuilding.
     */
    public static AudioList getImageAudioList() {
        if (mImageAudioList instanceof ImageManager.EmptyImageList) {
            if (mMusicUtils == null) mMusicUtils = MusicUtils.getInstance();
            if (mContext == null) mContext = Main.mContext;
            mImageAudioList = mMusicUtils.makeAudioList(
                    mContext.getContentResolver(), null, AUDIO_SELECTION, null);
        }
        return (AudioList) mImageAudioList;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The static context is set first because the adapters, dialogs and static helpers below
        // inflate views and send broadcasts through it.
        mContext = this;

        mMusicUtils = MusicUtils.getInstance();
        mVideoUtils = VideoUtils.getInstance();
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.media_scroll_activity);

        Main.mVideoFinder = VideoFinder.getInstance(mContext);
        // VideoFinder reports scan progress through this listener; full rebuilds are posted
        // through mHandler so rebakeVideo runs on the handler's thread.
        Main.mVideoFinder.setmScanVideoListener(new VideoFinder.ScanVideoListener() {

            @Override
            public void onScanFinish(boolean beginDrawFromLast) {
                mGridVideoView.setBeginDrawFromLast(beginDrawFromLast);
                mHandler.sendEmptyMessage(MSG_REBAKE_VIDEO);
            }

            @Override
            public void onScanInvalidate() {
                if (mGridVideoView != null) {
                    int count = mImageVideoList.getCount();
                    // With an empty list there is nothing to invalidate in place, so the whole
                    // video list is rebuilt; otherwise the grid only redraws.
                    if(count<=0){
                        mHandler.sendEmptyMessage(MSG_REBAKE_VIDEO);
                    }else {
                        mGridVideoView.invalidateImageList();
                    }
                }
            }

            @Override
            public void onInvalidateImage(int index) {
                if (mGridVideoView != null) {
                    mGridVideoView.invalidateImage(index);
                }
            }
        });
        mUnknownArtist = getString(R.string.unknown_artist_name);
        mUnknownAlbum = getString(R.string.unknown_album_name);

        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        musicGridHeight = height / 8;
        // Both view initializers run before the grids are set up; init also creates the adapters
        // and the progress dialog that later handler messages use.
        initMediaView();
        init();

        // Playing indicator bitmap; drawDecoration draws it, and drawImage uses its width to size
        // video titles.
        dbmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.indicator_ic_mp_playing_large);
        mEmptyLayout = (LinearLayout) findViewById(R.id.video_empty_layout);
        mEmptyMedia = (ImageView) findViewById(R.id.video_empty_image);
        mEmptyText = (TextView) findViewById(R.id.video_empty_text);
        mGridVideoViewLoader = new ImageLoader(this.getContentResolver(), null);
        mGridAudioLoader = new ImageLoader(this.getContentResolver(), null);
        mGridVideoView = (GridViewSpecial) findViewById(R.id.video_grid);
        mGridVideoView.setListener(this);
        mGridVideoView.setEmptyBitmapResId(R.drawable.video_list_bg);
        mGridVideoView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Acts only on the video screen and only when a remote version string is known.
                // Dots are removed before parsing, so "7.0" becomes 70 and "1.2.3" becomes 123. At
                // 70 or more the dialog is skipped for the grid item at index 0; below 70 it opens
                // for any item.
                if (scrollMusicVideo != null && scrollMusicVideo.getCurScreen() == 1) {
                    String versions = ConnectionTools.getInstance(mContext).getRemoteSystemSoftVersion();
                    if (versions != null && !"".equals(versions)) {
                        versions = versions.replace(".", "");
                        int version = 0;
                        if (versions != null) {
                            version = Integer.parseInt(versions);
                        }
                        if (version >= 70) {
                            if (mGridVideoView.index != 0) {
                                showVideoLongPressDialog();
                            }
                        } else {
                            showVideoLongPressDialog();
                        }
                    }
                }
            }
        });
        // VideoFinder gets the grid so it can update it while scanning.
        Main.mVideoFinder.setGridViewSpecial(mGridVideoView);

        mGridAudioView = (GridViewSpecial) findViewById(R.id.musiclist);
        mGridAudioView.setGridItemBackGroup(R.drawable.gridview_item_music_bg);
        // Each audio cell spans the full display width at one eighth of its height, giving one
        // track per row.
        mGridAudioView.setLayoutSpec(width, musicGridHeight);
        mGridAudioView.setListener(this);
        mGridAudioView.setEmptyBitmapResId(R.drawable.music_default);

        IntentFilter f = new IntentFilter();
        f.addAction("com.solletia.music.metachanged");
        // The track-change broadcast redraws the audio grid and moves its selection to the playing
        // track.
        registerReceiver(mAudioListListener, new IntentFilter(f));

        CloseUtils.add(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs last because it bakes both lists, which needs the grids, loaders and empty-state
        // views set up above.
        initialization();
    }

    /**
     * Registers for storage mount events and builds both lists for the first time.
     */
    private void initialization() {
        // Register intent receiver for potential SD eject, etc.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media mount broadcasts carry file: URIs, so without this scheme the filter would not
        // match them.
        intentFilter.addDataScheme("file");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // SD卡已安装

                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    // SD卡不存在或被拔出
                    Main.mVideoFinder.setStopScan(true);
                    // With storage gone, the video scan is stopped and both grids are rebuilt from
                    // the provider.
                    rebakeAllList();
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                	// Once the system scanner finishes, the video scan is run again on the
                	// external storage path.
                	Main.mVideoFinder.startScanVideo(FileUtils.getExternalPath());
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
        rebakeAllList();
        if (isFirstOnResume == true) {
            isFirstOnResume = false;
        }

    }

    /**
     * Looks up the tab views and starts on the music screen; the scroll listener keeps tab
     * selection in step with the visible screen.
     */
    private void initMediaView() {
        noMusicLayout = (LinearLayout) findViewById(R.id.music_empty_layout);
        noMusicLayout.setVisibility(View.GONE);

        tab_music = (TextView) findViewById(R.id.tab_music);
        tab_video = (TextView) findViewById(R.id.tab_video);
        tab_M_Device = (TextView) findViewById(R.id.tab_m_device);
        scrollMusicVideo = (ScrollLayout) findViewById(R.id.scroll_music_video);
		scrollMusicVideo.removeScrollEvent();
        tab_M_Device.setSelected(false);
        tab_music.setSelected(true);
        tab_video.setSelected(false);
        scrollMusicVideo.snapToScreen(0);
        scrollMusicVideo.setOnScrollFinishListener(new ScrollLayout.OnScrollFinishListener() {

            // 滚动页发生变化，TAB变化
            @Override
            public void scrollFinish(int whichScreen) {

                // Screens are numbered 0 music, 1 video, 2 remote device; the same numbers are
                // passed to snapToScreen.
                if (whichScreen == 0) {
                    tab_music.setSelected(true);
                    tab_video.setSelected(false);
                    tab_M_Device.setSelected(false);
                } else if (whichScreen == 1) {
                    tab_video.setSelected(true);
                    tab_music.setSelected(false);
                    tab_M_Device.setSelected(false);
                } else if (whichScreen == 2) {
                    tab_video.setSelected(false);
                    tab_music.setSelected(false);
                    tab_M_Device.setSelected(true);
                }
            }
        });

        tab_music.setOnClickListener(mTabOnClickListener);
        tab_video.setOnClickListener(mTabOnClickListener);
        tab_M_Device.setOnClickListener(mTabOnClickListener);
    }

    // 标签栏点击事件
    View.OnClickListener mTabOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tab_music:

                    scrollMusicVideo.snapToScreen(0);
                    tab_video.setSelected(false);
                    tab_M_Device.setSelected(false);
                    if (mapIsEmpty(0)) {
                        rebakeMusic();
                    }
                    break;
                case R.id.tab_video:

                    scrollMusicVideo.snapToScreen(1);
                    tab_music.setSelected(false);
                    tab_M_Device.setSelected(false);
                    if (mapIsEmpty(1)) {
                        rebakeVideo();
                    }
                    break;
                case R.id.tab_m_device:
                    scrollMusicVideo.snapToScreen(2);
                    tab_music.setSelected(false);
                    tab_video.setSelected(false);
                    // Moves focus to whichever remote list the flipper is showing.
                    requestFocus();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // Static lists are released first; from here on mapIsEmpty and getImageAudioList see null
        // lists.
        clearStaticVariables();
        unregisterReceiverSafe(mAudioListListener);
        mMusicUtils.releaseRemoteAdapter();
        mMusicUtils.resetView();
        // Both unregistrations share one try block, so if unRegister throws, the refresh receiver
        // stays registered.
        try {
            mVideoUtils.unRegister();
            unregisterReceiver(refreshRemoteMediaListBroadCastRecever);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (longPressDialog != null) {
            longPressDialog.cancel();
            longPressDialog = null;
        }
        // Cancelling the timer stops the state polls, which would otherwise keep calling HttpUtils
        // from its thread.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        finish();
        super.onDestroy();
    }

    /**
     * Releases the static lists so they do not leak the activity.
     */
    private void clearStaticVariables() {
        VideoRemoteControlActivity.mPosition = -1;
        mImageAudioList = null;
        mImageVideoList = null;
    }

    /**
     * Refreshes the audio grid when the playing track changes.
     */
    private BroadcastReceiver mAudioListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mGridAudioView.invalidate();
            mGridAudioView.setSelectedIndex(mMusicUtils.getPlayingPos());
        }
    };

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered; that case is ignored here.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {
            // the receiver was not registered
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // Marks the video that VideoRemoteControlActivity reports as current, selects the playing
        // audio row, refocuses the remote list when the device tab is selected, and scrolls the
        // file list to the playing item.
        updateItemPlayingState(VideoRemoteControlActivity.mPosition);
        int pos = mMusicUtils.getPlayingPos();
        mGridAudioView.setSelectedIndex(pos);
        super.onResume();
        if (tab_M_Device != null && tab_M_Device.isSelected()) {
            requestFocus();
        }
        updateSelection();

    }

    /**
     * A negative position leaves currentPlayId unchanged, so a -1 from the video screen does not
     * clear the marker.
     */
    private void updateItemPlayingState(int position) {
        if (position >= 0) {
            currentPlayId = position;
        }
    }

    /**
     * Only screens 0 and 1 have local lists; any other screen number reports empty.
     */
    private boolean mapIsEmpty(int whichScreen) {
        boolean isEmpty = true;

        switch (whichScreen) {
            case 0:
                isEmpty = (mImageAudioList.getCount() > 0) ? false : true;
                break;
            case 1:
                isEmpty = (mImageVideoList.getCount() > 0) ? false : true;

                break;

            default:
                break;
        }

        return isEmpty;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        outcicle.putLong("selectedtrack", mSelectedId);
        outcicle.putString("artist", mArtistId);
        outcicle.putString("album", mAlbumId);
        outcicle.putString("playlist", mPlaylist);
        outcicle.putString("genre", mGenre);
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp  keyCode   " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    boolean canHandleEvent() {
        return !mPausing && mLayoutComplete;
    }

    /**
     * A click keeps the current loop flag, which loopPlayVideo may have set just before; a tap
     * clears it so the video plays once.
     */
    @Override
    public void onImageClicked(int index) {
        playMedia(index);
    }

    @Override
    public void onImageTapped(int index) {
        mVideoUtils.isDownloadLoopPlay = false;
        playMedia(index);
    }

    /**
     * Clears the remote play record first, so the remote list drops its play icon. The
     * reconnection listener is registered before the connection check so a deferred result finds
     * it. A state of 0 plays at once; -1 records the index and type for the listener to replay;
     * any other value does nothing.
     */
    private void playMedia(int index) {
        clearRemotePlayRecord();
        playType = 4353;
        if (tab_music.isSelected()) {
            registerMuiscReConnection();
            int connectState = connectionMusicState();
		if (connectState == 0){
                playMusic(index);
            }else if (connectState == -1){
                musicNowplayingPos = index;
                mLastMusicPlayType = MUSIC_PLAY_TYPE.NORMAL;
            }
        } else if (tab_video.isSelected()) {
            registerVideoReConnection();
            int connectState = connectionVideoState();
            if (connectState == 0){
                playVideo(index);
            } else if(connectState == -1){
                VideoRemoteControlActivity.mPosition = index;
                mLastVideoPlayType = VIDEO_PLAY_TYPE.NORMAL;
            }
        }
    }

    /**
     * Plays when the file still exists on disk or the item is a third-list entry. Otherwise the
     * item is removed from the provider, and the toast appears only when deleteImage did not
     * return -1; for example a missing file whose delete returns -1 shows nothing and triggers no
     * rebuild.
     */
    private void playVideo(int index) {
        VideoObject vo1 = (VideoObject) mImageVideoList.getImageAt(index);
        if (vo1 != null && ((vo1.getDataPath() != null && new File(vo1.getDataPath()).exists())
                || vo1.isThridList())) {
            mMusicUtils.getMediaPlayer().isDiffSong = true;
            VideoRemoteControlActivity.isnewvideo = true;
            VideoRemoteControlActivity.mChangByUserClickControlTab = false;
            VideoRemoteControlActivity.mPosition = index;
            Intent intent = new Intent();
            intent.setClass(this, VideoRemoteControlActivity.class);
            updateItemPlayingState(index);
            // Hands the intent to Main, which switches its control tab to the video controller
            // under this tag.
            Main.changeControlTab(this, intent, "tag_media_video", true);
        } else{
		int value = deleteVideo(vo1);
		if (value != -1){
			Main.showGlobalToast(mContext, getString(R.string.text_file_not_found));
		}
	}
    }

    /**
     * Does nothing with an empty list. The static position is stored before playAction, and the
     * remote adapter is redrawn because playMedia cleared the remote play path.
     */
    private void playMusic(int index) {
        if (mImageAudioList.getCount() != 0) {
            musicNowplayingPos = index;
            mMusicUtils.playAction(this);
            mHandler.sendEmptyMessage(MSG_NOTIFY_REMOTE_MEDIA_LIST);
        }
    }

    /**
     * The listener is keyed by tag and acts only on "tag_media_music". On success it replays the
     * pending local track or the pending remote music item; on failure it shows a toast. The type
     * is reset to DEFAULT in both cases, so a later connection does not replay the same item
     * again.
     */
    private void registerMuiscReConnection() {
        ConnectionTools.getInstance(this).setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener() {

            @Override
            public void OnConnectResult(boolean result, String tag) {
                Log.d(TAG, " OnConnectResult result = " + result + " tag " + tag);
                if ("tag_media_music".equals(tag)){
                    if (result) {
                        if (mLastMusicPlayType == MUSIC_PLAY_TYPE.NORMAL) {
                            playMusic(musicNowplayingPos);
                        } else if (mLastMusicPlayType == MUSIC_PLAY_TYPE.REMOTE) {
                            RemoteMedia rm = remoteMediaList.get(mIndexRemoteVideo);
                            playRemoteVideo(mIndexRemoteVideo, rm);
                        }
                    } else {
                        Main.showGlobalToast(Music_Video.this, Music_Video.this.getString(R.string.no_connection));
                    }
                    mLastMusicPlayType = MUSIC_PLAY_TYPE.DEFAULT;
                }
            }
        }, "tag_media_music");
    }

    /**
     * Same pattern for "tag_media_video": NORMAL replays the local video, REMOTE replays the
     * pending remote video item, and LOOP replays the loop play request.
     */
    private void registerVideoReConnection() {
        ConnectionTools.getInstance(this).setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener() {

            @Override
            public void OnConnectResult(boolean result, String tag) {
                Log.d(TAG, " OnConnectResult result = " + result + " tag " + tag);
                if ("tag_media_video".equals(tag)){
                    if (result) {
                        if (mLastVideoPlayType == VIDEO_PLAY_TYPE.NORMAL) {
                            playVideo(VideoRemoteControlActivity.mPosition);
                        }else if(mLastVideoPlayType == VIDEO_PLAY_TYPE.REMOTE){
                            RemoteMedia rm = remoteMediaList.get(mIndexRemoteMuisc);
                            playRemoteMuisc(mIndexRemoteMuisc, rm);
                        }else if (mLastVideoPlayType == VIDEO_PLAY_TYPE.LOOP) {
                            loopPlayVideo(VideoRemoteControlActivity.mPosition);
                        }
                    } else {
                        Main.showGlobalToast(Music_Video.this, Music_Video.this.getString(R.string.no_connection));
                    }
                    mLastVideoPlayType = VIDEO_PLAY_TYPE.DEFAULT;
                }
            }
        }, "tag_media_video");
    }

    /**
     * Callers play at once when this returns 0 and defer to the reconnection listener when it
     * returns -1.
     */
    private int connectionMusicState(){
        return ConnectionTools.getInstance(getApplicationContext()).checkConnection(this, "tag_media_music");
    }

    private int connectionVideoState(){
        return ConnectionTools.getInstance(getApplicationContext()).checkConnection(this, "tag_media_video");
    }

    /**
     * Returns -1 for a null item; the video grid is rebuilt only when deleteImage reports
     * something other than -1.
     */
    private int deleteVideo(final VideoObject vo1) {
        int result = -1;
        if (vo1 != null && vo1 != null) {
            result = ImageManager.deleteImage(getContentResolver(),
                    vo1);
            if(result != -1){
                rebakeVideo();
            }
        }
        return result;
    }

    /**
     * Restores the selection and scroll offset of the visible grid after the grid lays out; the
     * first video layout skips the scroll restore and only clears bFirsrInvalidate.
     */
    @Override
    public void onLayoutComplete(boolean changed) {
        mLayoutComplete = true;
        if (tab_music.isSelected()) {
            if (mSelectedIndex != -1) {
                mGridAudioView.setSelectedIndex(mSelectedIndex);
            }
            if (mAudioScrollViewPosition != INVALID_POSITION) {
                mGridAudioView.scrollTo(mAudioScrollViewPosition);
            }
        } else {
            if (mSelectedIndex != -1) {
                mGridVideoView.setSelectedIndex(mSelectedIndex);
            }
            if(bFirsrInvalidate){
                bFirsrInvalidate = false;
            }else if (mVideoScrollViewPosition != INVALID_POSITION) {
                mGridVideoView.scrollTo(mVideoScrollViewPosition);
            }
        }
    }

    /**
     * Offsets are stored per tab so switching screens does not carry one grid's scroll over to the
     * other.
     */
    @Override
    public void onScroll(float scrollPosition) {
        if (tab_music.isSelected()) {
            mAudioScrollViewPosition = scrollPosition;
        } else {
            mVideoScrollViewPosition = scrollPosition;
        }
    }

    private void rebakeAllList() {
        rebakeMusic();
        rebakeVideo();
    }

    /**
     * The grid is stopped before its old list is closed, then the provider is queried again.
     * ImageManager.isVideo is a shared static flag, set here before building the list. The empty
     * layout is shown when the query has no rows. The list, draw adapter and loader are attached
     * before start so the grid draws the new data.
     */
    private void rebakeMusic() {
        ImageManager.isVideo = false;
        mGridAudioView.stop();
        IImageList mAllAudio = mImageAudioList;
        if (mAllAudio != null) mAllAudio.close();
        mAllAudio = mMusicUtils.makeAudioList(this.getContentResolver(),
                null, AUDIO_SELECTION, null);
        Log.d(TAG, " mAllImages.getCount() = " + mAllAudio.getCount());
        if (mAllAudio.getCount() <= 0) {
            noMusicLayout.setVisibility(View.VISIBLE);
            mGridAudioView.setVisibility(View.GONE);
        } else {
            noMusicLayout.setVisibility(View.GONE);
            mGridAudioView.setVisibility(View.VISIBLE);
        }
        mImageAudioList = mAllAudio;
        mGridAudioView.setImageList(mImageAudioList);
        mGridAudioView.setDrawAdapter(this);
        mGridAudioView.setLoader(mGridAudioLoader);
        mGridAudioView.start();
    }

    /**
     * Queries the provider for videos oldest first and compares the result with the current list.
     * When the counts match and every pair has the same data and thumbnail paths, it returns
     * without touching the grid; for example three items matching three returns early. isMandatory
     * skips the comparison and is cleared.
     */
    private void rebakeVideo() {

        if (VideoFinder.isScanning) {
            mEmptyText.setText(R.string.scanning_video);
        } else {
            mEmptyText.setText(R.string.empty_video);
        }
        ImageManager.isVideo = true;
        IImageList newAllImages = ImageManager.makeImageList(this
                .getContentResolver(), null, null, "datetaken ASC");
        boolean isRefresh = false;
        if (!isMandatory){
            if (mImageVideoList == null || newAllImages == null || mImageVideoList.getCount() != newAllImages.getCount()
                || isMandatory) {
                isRefresh = true;
            } else {
                for (int i = 0; i < mImageVideoList.getCount(); i++) {
                    IImage imagelocal = mImageVideoList.getImageAt(i);
                    IImage imageremote = newAllImages.getImageAt(i);
                    VideoObject vol = (VideoObject) imagelocal;
                    VideoObject vor = (VideoObject) imageremote;
                    if (!isTheSameVideoAndThumb(vol, vor)) {
                        isRefresh = true;
                        break;
                    }
                }
                if (!isRefresh) {
                    return;
                }
            }
        }else{
            isMandatory = false;
        }
        // Past this point the grid is rebuilt: it is stopped and the old list is closed before the
        // new list is attached.
        mGridVideoView.stop();
        IImageList mAllImages = mImageVideoList;
        if (mAllImages != null) mAllImages.close();
        ImageManager.isVideo = true;
        mAllImages = newAllImages;
        if (mAllImages.getCount() <= 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.VISIBLE);
            mEmptyMedia.setVisibility(View.VISIBLE);
            mGridVideoView.setVisibility(View.GONE);
            
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.GONE);
            mEmptyMedia.setVisibility(View.GONE);
            mGridVideoView.setVisibility(View.VISIBLE);
            mImageVideoList = mAllImages;
            // Remote versions of 70 or more (after removing dots) add one extra entry through
            // setThirdDataList.
            String versions = ConnectionTools.getInstance(mContext).getRemoteSystemSoftVersion();
            if (versions != null && !"".equals(versions)) {
                versions = versions.replace(".", "");
                int version = 0;
                if (versions != null) {
                    version = Integer.parseInt(versions);
                }
                if (version >= 70) {
                    mImageVideoList.setThirdDataList(generateDapingmuVideoEntity());
                }
            }
            mGridVideoView.setImageList(mAllImages);
            mGridVideoView.setDrawAdapter(this);
            mGridVideoView.setLoader(mGridVideoViewLoader);
            // Only the first bake starts drawing from the last item, which is the newest video
            // because of the ascending sort.
            if (bFirsrInvalidate) {
                mGridVideoView.setBeginDrawFromLast(true);
                bFirsrInvalidate = false;
            }
            mGridVideoView.start();
        }
    }
    
    /**
     * Builds a one-element list holding a VideoObject for a fixed media file on the system
     * partition, flagged as a third-list entry and drawn from a drawable resource, so playVideo
     * accepts it without checking the file.
     */
    private List<IImage> generateDapingmuVideoEntity() {
        LinkedList<IImage> dapingmuList = new LinkedList<IImage>();
        VideoObject dapingmu = new VideoObject(null, null, 0, 0, null,
                "file:///system/media/dapingmu.mp4", "mp4", 0,
                getString(R.string.app_name), 143, "");
        dapingmu.setThridList(true);
        dapingmu.setContext(this);
        dapingmu.setResourId(R.drawable.dapingmu_proganda);
        dapingmuList.add(dapingmu);
        return dapingmuList;
        
    }
    /**
     * True when vo1 has non-null data and thumbnail paths equal to vo2's, or when all four paths
     * are null. A video with a data path but a null thumbnail therefore never matches, so
     * rebakeVideo treats it as changed.
     */
    public boolean isTheSameVideoAndThumb(VideoObject vo1, VideoObject vo2) {
        if (vo1 == null || vo2 == null) {
            return false;
        }
        if ((vo1.getDataPath() != null && vo1.getDataPath().equals(
                vo2.getDataPath())
                && vo1.getmThumbPath() != null && vo1.getmThumbPath().equals(
                vo2.getmThumbPath()))
                || vo1.getDataPath() == null && vo1.getmThumbPath() == null
                && (vo2.getDataPath() == null)
                && vo2.getmThumbPath() == null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Scales the source to cover the target and crops the overflow evenly on both sides; note the
     * height-then-width parameter order. For a 200×100 source into 100×100, xScale is 0.5 and
     * yScale 1, so scale 1 gives a 200×100 image at left -50, cutting 50 pixels off each side. Out
     * of memory returns null, and drawImage then draws the error bitmap.
     */
    private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width,
        // respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);
        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        // will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top
                + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our
        // new,
        // scaled bitmap onto it.
        Bitmap dest;
        try {
            dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        } catch (OutOfMemoryError e) {
            System.gc();
            return null;
        }
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    @Override
    public void drawImage(Canvas canvas, IImage image, Bitmap b, int xPos,
            int yPos, int w, int h, int cellSpacing, int column) {
        // Audio thumbnails are drawn as a square of the row height, with text to the right; video
        // thumbnails are center-cropped to fill the cell.
        if (isMusicBean(image)) {
            w = h;
        } else {
            Bitmap dst = scaleCenterCrop(b, h, w);
            b = dst;
        }
        if (b != null) {
            int bw = b.getWidth();
            int bh = b.getHeight();
            mSrcRect.set(0, 0, bw, bh);
            if (isMusicBean(image)) {
                mDstRect.set(xPos + cellSpacing, yPos, xPos + w, yPos + h);
            } else {
                // The first column gets a left inset of cellSpacing and every column a right
                // inset, so neighbouring cells are separated.
                mDstRect.set(column == 0 ? xPos + cellSpacing : xPos, yPos, xPos
                        + w - cellSpacing, h);
            }
            canvas.drawBitmap(b, mSrcRect, mDstRect, mPaint);
        } else {
            // The error bitmap is cached per media type at the size of the first cell that needed
            // it.
            Bitmap error = getErrorBitmap(image, w, h);
            int width = error.getWidth();
            int height = error.getHeight();
            mSrcRect.set(0, 0, width, height);
            if (isMusicBean(image)) {
                mDstRect.set(xPos + cellSpacing, yPos, xPos + w, yPos + h);
            } else {
                mDstRect.set(column == 0 ? xPos + cellSpacing : xPos, yPos, xPos
                        + w - cellSpacing, h);
            }
            canvas.drawBitmap(error, mSrcRect, mDstRect, mPaint);
        }

        if (isMusicBean(image)) {
            Audio tem_audio = (Audio) image;
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            // Fills the row from the end of the thumbnail to the display's right edge in black
            // before the text is drawn.
            canvas.drawRect(xPos + w, yPos, width, yPos + h, p);
            Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            p1.setARGB(0xFF, 0x96, 0x96, 0x96);
            p1.setTextSize(20);
            String s = null;
            int textwidth = 0;
            int timeX = 0;
            int timeY = 0;
            // Audio durations are in milliseconds and shown in seconds. When the stored value is 0
            // or less, a MediaPlayer is prepared on the file here, on the drawing path, to read
            // the duration; if that also gives 0 or fails, no time is shown.
            long time = tem_audio.getDuration() / 1000;
            if (time > 0) {
                s = CommonUtils.makeTimeString(time);
                textwidth = Math.round(p1.measureText(s));
            } else {
                s = "";
                String path = tem_audio.getDataPath();
                Log.d(TAG, "duration path  = " + path + " time   " + time);
                if (path != null && !"".equals(path.trim())) {
                    MediaPlayer mp = null;
                    try {
                        mp = new MediaPlayer();
                        mp.setDataSource(path);
                        mp.prepare();
                        time = mp.getDuration() / 1000;
                        Log.d(TAG, "mp.getDuration() =  " + time);
                        if (time == 0) {
                            s = "";
                        } else {
                            s = CommonUtils.makeTimeString(time);
                            textwidth = Math.round(p1.measureText(s));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mp.reset(); //attention gc
                        mp.release();
                    }
                }
            }
            // The time starts 70 pixels from the right edge. Names get the width between the
            // thumbnail and the time: for width 480 and w 100, maxtextwidth is 480-100-20-70-30 =
            // 260 pixels.
            timeX = width - 70;
            timeY = yPos + h / 2;
            canvas.drawText(s, timeX, timeY, p1);
            int maxtextwidth = width - w - 20 - 70 - 30;
            Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            p2.setARGB(0xFF, 0x64, 0x64, 0x64);
            p2.setTextSize(28);
            s = tem_audio.getDisplayName(true);
            s = cutStingLength(p2, s, maxtextwidth);
            s = GBUtils
                    .setGB2312Code(s, s.toCharArray(), (int) (s.length()));
            int nameX = xPos + w + 20;
            // The title baseline sits h/10 above the row's middle and the artist baseline h/5
            // below it; with h = 100 these are yPos+40 and yPos+70.
            int nameY = h / 2 + yPos - h / 10;
            canvas.drawText(s, nameX, nameY, p2);

            p2.setTextSize(22);
            p2.setFakeBoldText(false);
            s = tem_audio.getArtist();
            // The provider's "<unknown>" artist is replaced by the localized unknown-artist
            // string.
            if(s.equals("<unknown>")){
                s = mUnknownArtist;
            }
            s = cutStingLength(p2, s, maxtextwidth);
            s = GBUtils
                    .setGB2312Code(s, s.toCharArray(), (int) (s.length()));
            int artistX = xPos + w + 20;
            int artistY = h / 2 + yPos + h / 5;
            canvas.drawText(s, artistX, artistY, p2);
        } else if(image instanceof BaseImage){
            BaseImage i = (BaseImage) image;
            Paint pbg = new Paint();
            pbg.setARGB(0x37, 0x00, 0x00, 0x00);
            canvas.drawRect(xPos, yPos+h-41, xPos+w, yPos+h, pbg);
            
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
            p.setTextSize(18);
            String s = null;
            int textwidth = 0;
            long time = i.getDuration();
            if (time > 0) {
                s = CommonUtils.makeTimeString(time);
                textwidth = Math.round(p.measureText(s));
            } else {
                s = i.getTitle();
                String[] ss = s.split("/");
                if(ss.length > 0){
                    s = ss[ss.length-1];
                }
                // Leaves room for two indicator widths plus 60 pixels of margin, so the centered
                // title does not run under the playing indicator.
                int maxtextwidth = w - dbmp.getWidth() * 2 - 30 - 30;
                s = cutStingLength(p, s, maxtextwidth);
                textwidth = Math.round(p.measureText(s));
            }
            int textX = xPos + (w - textwidth) / 2;
            int textY = yPos + h - 20;
            canvas.drawText(s, textX, textY, p);
        }
    }
    
    /**
     * Shortens text to fit a pixel width and appends "...". The cut point is first estimated in
     * proportion: text 300 px wide, limit 150, length 21 gives f 0.5 and end 10; then characters
     * are dropped until it fits. When the estimate is 0, as for a one-character string, the whole
     * string is kept and "..." is still appended.
     */
    private String cutStingLength(Paint p, String s, int maxtextwidth){
        int textwidth = Math.round(p.measureText(s));
        if (textwidth > maxtextwidth) {
            float f = (float) maxtextwidth / textwidth;
            int end = (int) ((s.length() - 1) * f);
            String tems = s;
            if (end > 0 && end <= s.length() - 1) {
                tems = s.substring(0, end);
                // shorten until the text fits
                while (Math.round(p.measureText(tems)) > maxtextwidth) {
                    tems = s.substring(0, end--);
                }
            }
            s = tems + "...";
        }
        return s;
    }

    @Override
    public void drawDecoration(Canvas canvas, IImage image, int xPos, int yPos,
            int w, int h) {
        // Audio rows get the indicator 50 pixels from the right edge when their position equals
        // MusicUtils' playing position; video cells get it at the bottom-left when their index
        // equals currentPlayId.
        if(image != null){
            if (isMusicBean(image)) {
                Audio i = (Audio) image;
                int index = i.getPos();
                if (MusicPlayer.getInstance() != null && index == mMusicUtils.getPlayingPos()) {
                    canvas.drawBitmap(dbmp, width - 50, h / 2 + yPos + dbmp.getHeight() / 2,
                            new Paint());
                }
            } else {
                BaseImage i = (BaseImage) image;
                int index = i.getIndex();
                if (index == currentPlayId) {
                    canvas.drawBitmap(dbmp, xPos + 15,
                            yPos + h - dbmp.getHeight() - 10 , new Paint());
                }
            }
        }
    }

    @Override
    public boolean needsDecoration() {
        // Returns true so the grid is told that drawDecoration should be called for items.
        return true;
    }

    /**
     * Decodes the default drawable once per type, scales it to the first requested size, and
     * recycles the decoded original; later calls return the cached bitmap whatever size they pass.
     */
    public Bitmap getErrorBitmap(IImage image, int width, int height) {
        if (isMusicBean(image)) {
            if (mMissingAudioThumbnailBitmap == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.music_default);
                mMissingAudioThumbnailBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
                        false);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            return mMissingAudioThumbnailBitmap;
        } else {
            if (mMissingImageThumbnailBitmap == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.video_list_bg);
                mMissingImageThumbnailBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
                        false);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            return mMissingImageThumbnailBitmap;
        }
    }

    public boolean isMusicBean(IImage image) {
        if (image instanceof Audio) {
            return true;
        }
        return false;
    }

    /**
     * Full-width cells, which are audio rows, are filled black across the row; other cells draw
     * the given bitmap unscaled at the cell origin.
     */
    @Override
    public void drawDefaultImage(Canvas canvas, IImage image, Bitmap b,
            int xPos, int yPos, int w, int h, int cellSpacing, int column) {
        if (w == width) {
            p.setColor(Color.BLACK);
            canvas.drawRect(xPos, yPos, width, yPos + h, p);
        } else {
            canvas.drawBitmap(b, xPos, yPos, null);
        }

    }
    Paint p = new Paint();

    /**
     * Set while a folder request is in flight; the refresh button and the state poll both skip new
     * folder requests while it is true, and the folder result clears it.
     */
    private boolean isRequestingFolders = false;
    private boolean isRequestingFiles = false;
    /**
     * Last mount and scan state reported by the device; the UI is changed only when the reported
     * mount state differs from this one.
     */
    private boolean mountState = false;
    private boolean scanFinish = false;
    /**
     * Folder count reported by the device after its scan; compared with the local folder list to
     * decide whether to request folders again.
     */
    private int folderSize = 0;
    /**
     * Request templates indexed by use: 0 polls the state, 1 lists folders, 2 lists a folder's
     * files; each takes the host, and the last also takes the encoded folder path.
     */
    private String[] mUrl = {"http://%s:10101/nplus?m=get_state", "http://%s:10101/nplus?m=get_folders",
            "http://%s:10101/nplus?m=get_folder_files&path=%s"};
    /**
     * Consecutive failed state requests; reset to 0 by any successful reply.
     */
    private int currentCheckCount = 0;

    /**
     * Runs every remote-list and dialog change; HttpUtils callbacks, timer tasks and worker
     * threads send messages here rather than touching views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_CHANGE_UI_BY_MOUNT_STATE:
                    // Mounted: the device tab appears with three-tab backgrounds and a waiting
                    // text until the folder list arrives. Unmounted: the tab is hidden with
                    // two-tab backgrounds, the view returns to the music screen, both remote lists
                    // are emptied, and the flipper goes back to the folder page.
                    if (mountState) {
                        if (tab_M_Device.getVisibility() != View.VISIBLE) {
                            tab_M_Device.setVisibility(View.VISIBLE);
                        }
                        tab_M_Device.setBackgroundResource(R.drawable.scroll_tab_title_new_bg_right);
                        tab_music.setBackgroundResource(R.drawable.scroll_tab_title_new_bg_left);
                        tab_video.setBackgroundResource(R.drawable.scroll_tab_title_new_bg_middle);
                        refreshBtn.setVisibility(View.VISIBLE);
                        backBtn.setVisibility(View.GONE);
                        haveRemoteMediaLayout.setVisibility(View.GONE);
                        noMediaLayout.setVisibility(View.VISIBLE);
                        noMediaMsgTV.setText(R.string.text_wait_scan);
                        listViewFlipper.setVisibility(View.GONE);
                    } else {
                        if (tab_M_Device.getVisibility() != View.GONE) {
                            tab_M_Device.setVisibility(View.GONE);
                            tab_music.setBackgroundResource(R.drawable.scroll_tab_title_bg_left);
                            tab_video.setBackgroundResource(R.drawable.scroll_tab_title_bg_right);
                            scrollMusicVideo.snapToScreen(0);
                        }
                        remoteFolderList.clear();
                        remoteFolderAdapter.notifyDataSetChanged();
                        remoteMediaList.clear();
                        remoteMediaAdapter.notifyDataSetChanged();
                        haveRemoteMediaLayout.setVisibility(View.GONE);
                        refreshBtn.setVisibility(View.GONE);
                        backBtn.setVisibility(View.VISIBLE);
                        noMediaLayout.setVisibility(View.VISIBLE);
                        if (listViewFlipper.getDisplayedChild() == 1) {
                            listViewFlipper.showPrevious();
                            titleTextView.setText(getString(R.string.remote_folder_list));
                        }
                        listViewFlipper.setVisibility(View.GONE);

                    }
                    break;
                // Shows the file page for the requested folder, titled with its path, scrolls to
                // the playing item, and closes the progress dialog after 500 ms.
                case MSG_SHOW_FILE_LIST:
                    remoteMediaAdapter.notifyDataSetChanged();
                    mMediaListView.setSelection(0);
                    haveRemoteMediaLayout.setVisibility(View.VISIBLE);
                    noMediaLayout.setVisibility(View.GONE);
                    listViewFlipper.setVisibility(View.VISIBLE);
                    refreshBtn.setVisibility(View.GONE);
                    backBtn.setVisibility(View.VISIBLE);
                    if (currentRequestPath != null && !"".equals(currentRequestPath)) {
                        titleTextView.setText(currentRequestPath);
                        Log.d(TAG, "yh currentPlayPath = " + currentPlayPath);
                    }
                    updateSelection();
                    if (listViewFlipper.getDisplayedChild() == 0) {
                        listViewFlipper.showNext();
                    }
                    sendEmptyMessageDelayed(MSG_CANCEL_PROGRESS_DIALOG, 500);
                    break;
                // Shows the folder page with the refresh button and closes the progress dialog;
                // the adapter is notified after the flip so the folder list redraws.
                case MSG_SHOW_FOLDER_LIST:
                    if (tab_M_Device.getVisibility() != View.VISIBLE) {
                        tab_M_Device.setVisibility(View.VISIBLE);
                    }
                    tab_M_Device.setBackgroundResource(R.drawable.scroll_tab_title_new_bg_right);
                    tab_music.setBackgroundResource(R.drawable.scroll_tab_title_new_bg_left);
                    tab_video.setBackgroundResource(R.drawable.scroll_tab_title_new_bg_middle);
                    Log.d(TAG, "yh folder list size = " + remoteFolderList.size());
                    haveRemoteMediaLayout.setVisibility(View.VISIBLE);
                    noMediaLayout.setVisibility(View.GONE);
                    listViewFlipper.setVisibility(View.VISIBLE);
                    refreshBtn.setVisibility(View.VISIBLE);
                    backBtn.setVisibility(View.GONE);
                    if (listViewFlipper.getDisplayedChild() == 1) {
                        listViewFlipper.showPrevious();
                        titleTextView.setText(getString(R.string.remote_folder_list));
                    }
                    remoteFolderAdapter.notifyDataSetChanged();
                    Log.d(TAG, "yh remoteFolderAdapter.notifyDataSetChanged();");
                    sendEmptyMessage(MSG_CANCEL_PROGRESS_DIALOG);
                    break;
                case MSG_SHOW_NO_MEDIA_TEXT:
                    haveRemoteMediaLayout.setVisibility(View.GONE);
                    noMediaLayout.setVisibility(View.VISIBLE);

                    noMediaMsgTV.setText(R.string.remote_no_media_file);
                    break;
                case MSG_SHOW_PROGRESS_DIALOG:
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    break;
                case MSG_NOTIFY_REMOTE_MEDIA_LIST:
                    if (remoteMediaAdapter != null) {
                        Log.d(TAG, "yh >>> remoteMediaAdapter.notifyDataSetChanged()");
                        remoteMediaAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_CANCEL_PROGRESS_DIALOG:
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case MSG_REBAKE_VIDEO:
                    rebakeVideo();
                    break;
                case MSG_REQUEST_ERROR:
                    // The dialog is closed through a separate message so the close runs after any
                    // show message already queued.
                    sendEmptyMessage(MSG_CANCEL_PROGRESS_DIALOG);
                    Main.showGlobalToast(mContext, getString(R.string.remote_request_failed));
                    break;
                case MSG_SHOW_SCANNING_LAYOUT:
                    refreshBtn.setVisibility(View.VISIBLE);
                    backBtn.setVisibility(View.GONE);
                    haveRemoteMediaLayout.setVisibility(View.GONE);
                    noMediaLayout.setVisibility(View.VISIBLE);
                    noMediaMsgTV.setText(R.string.text_wait_scan);
                    listViewFlipper.setVisibility(View.GONE);

                    break;
                case MSG_SET_REQUESTING_TEXT:
                    noMediaMsgTV.setText(R.string.remote_requesting);
                    break;
                // Leaves the remote play screens and asks the peer to exit both remote player
                // adapters.
                case MSG_EXIT_REMOTE_PLAY:
                    Main.goBack("tag_media");
                    PeerClientAdapter.getInstance(mContext).remoteExit(0,
                            "com.solletia.nscreen.adapter.player");
                    PeerClientAdapter.getInstance(mContext).remoteExit(0,
                            "com.solletia.nscreen.adapter.music");
                    break;
            }
        }
    };

    /**
     * Opens only while a peer is attached, replacing any dialog already showing; the title shows
     * the peer ID, and item clicks go to this activity's onItemClick.
     */
    private void showVideoLongPressDialog() {
        if (PeerClientAdapter.getInstance(this).getAttachedPeerID() != null) {
            if (longPressDialog != null && longPressDialog.isShowing()) {
                longPressDialog.cancel();
            }
            String deviceId = PeerClientAdapter.getInstance(mContext).getAttachedPeerID();
            longPressDialog = new MyDialog(mContext, R.style.MyDialog);
            longPressDialog.setCancelable(true);
            View view = View.inflate(mContext, R.layout.alert_dialog_video_long_click_item, null);
            TextView titleTV = (TextView) view.findViewById(R.id.video_title_tv);
            titleTV.setText(deviceId);
            ListView lsItem = (ListView) view.findViewById(R.id.video_longpress_item);
            lsItem.setCacheColorHint(0);
            lsItem.setAdapter(new MyBaseAdapter());
            lsItem.setOnItemClickListener(this);
            longPressDialog.setContentView(view);
            try {
                longPressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the strings of R.array.video_repeat, read when the adapter is created; position 0
     * starts loop play.
     */
    class MyBaseAdapter extends BaseAdapter {
        String[] res = getResources().getStringArray(R.array.video_repeat);

        public MyBaseAdapter() {

        }

        public int getCount() {
            return res.length;
        }

        public Object getItem(int position) {
            return res[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = View.inflate(mContext, R.layout.alertdialog_list_item_style, null);
            } else {
                view = convertView;
            }
            TextView tvTitle = (TextView) view.findViewById(R.id.item_tv);
            tvTitle.setText(res[position]);
            return view;
        }
    }

    // Remote
    private void init() {
        haveRemoteMediaLayout = (RelativeLayout) findViewById(R.id.have_remote_media_layout);
        noMediaLayout = (LinearLayout) findViewById(R.id.no_remote_media_layout);
        noMediaMsgTV = (TextView) findViewById(R.id.no_remote_media_textview);
        listViewFlipper = (ViewFlipper) findViewById(R.id.list_scroll_layout);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setSelected(true);// 设置跑马灯
        refreshBtn = (ImageButton) findViewById(R.id.remote_refresh_btn);
        backBtn = (ImageButton) findViewById(R.id.remote_back_btn);
        refreshBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.GONE);
        // Ignored while a folder request is pending; otherwise it empties the folder list, shows
        // the progress dialog, waits 500 ms on a new thread, and requests the folder list if a
        // host is known.
        refreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isRequestingFolders) {
                    isRequestingFolders = true;
                    remoteFolderList.clear();
                    remoteFolderAdapter.notifyDataSetChanged();
                    mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG).sendToTarget();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (host != null && !"".equals(host)) {
                                mHttpUtils.getRemoteData(20482,
                                        String.format(mUrl[1], host));
                            }
                        }
                    }.start();

                }
            }
        });
        // Returns from the file page to the folder page and restores the folder-list title.
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backBtn.setVisibility(View.GONE);
                refreshBtn.setVisibility(View.VISIBLE);
                listViewFlipper.showPrevious();
                titleTextView.setText(getString(R.string.remote_folder_list));
            }
        });

        mHttpUtils = new HttpUtils(this);
        // Results arrive tagged by request: 20481 is the state poll, 20482 the folder list, 20483
        // a folder's files. An error is reported as "request_error".
        mHttpUtils.setHttpResultListener(new HttpUtils.HttpResultListener() {

            @Override
            public void HttpResult(int tag, String data) {
                switch (tag) {
                    case 20481:
                        if ("request_error".equals(data)) {
                            ++currentCheckCount;
                            // The check is for equality, so the unmounted state is sent once, when
                            // the second consecutive failure arrives; later failures do not send
                            // it again until a success resets the count.
                            if (currentCheckCount == CHECK_COUNT) {
                                mountState = false;
                                scanFinish = false;
                                mHandler.sendEmptyMessage(MSG_CHANGE_UI_BY_MOUNT_STATE);
                            }
                        } else {
                            currentCheckCount = 0;
                            // A state reply has the form mount;scanFinish;folderCount, for example
                            // "true;true;5". parseBoolean yields false for anything but "true",
                            // and a reply with fewer fields fails on the index and is caught
                            // below.
                            String[] args = data.split(";");
                            if (args != null && args.length > 0) {
                                try {
                                    boolean newMountState = Boolean.parseBoolean(args[0]);
                                    scanFinish = Boolean.parseBoolean(args[1]);
                                    if (scanFinish) {
                                        folderSize = Integer.parseInt(args[2]);
                                    }
                                    // A mount change updates the UI; on unmount the remote play
                                    // record and folder count are also reset, so a remounted
                                    // device starts without a playing item.
                                    if (mountState != newMountState) {
                                        mountState = newMountState;
                                        mHandler.sendEmptyMessage(MSG_CHANGE_UI_BY_MOUNT_STATE);
                                        if (!mountState) {
                                            currentPlayPath = "";// 重置播放
                                            lastRemotePlayIndex = -1;
                                            lastRemotePlayMusicIndex = -1;
                                            lastRemotePlayVideoIndex = -1;
                                            folderSize = 0;
                                        }

                                    }
                                    if (tab_M_Device.getVisibility() == View.GONE) {
                                        mHandler.sendEmptyMessage(MSG_CHANGE_UI_BY_MOUNT_STATE);
                                    }
                                    if (mountState && !scanFinish) {
                                        mHandler.sendEmptyMessage(MSG_SHOW_SCANNING_LAYOUT);
                                    }
                                    // Folders are requested when the local count differs from the
                                    // reported one or when both are 0; for example 3 local against
                                    // 5 reported requests again, while 5 against 5 does not.
                                    if (mountState && scanFinish && !isRequestingFolders) {
                                        mHandler.sendEmptyMessage(MSG_SET_REQUESTING_TEXT);
                                        boolean needRequest = false;
                                        if (remoteFolderList.size() != folderSize) {
                                            needRequest = true;
                                        } else if (folderSize == 0) {
                                            needRequest = true;
                                        }
                                        if (needRequest) {

                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    Log.d(TAG, "yh reuqest folders ");
                                                    if (host != null && !"".equals(host)) {
                                                        isRequestingFolders = true;
                                                        mHttpUtils.getRemoteData(
                                                                20482,
                                                                String.format(mUrl[1], host));
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                    Log.d(TAG, "yh mountState = " + mountState + ", scanFinish = " + scanFinish
                                            + ", folder size = " + folderSize);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        break;
                    case 20482:
                        // Cleared before the result is checked, so a failed folder request does
                        // not block the next refresh or poll.
                        isRequestingFolders = false;
                        if ("request_error".equals(data) || "".equals(data)) {
                            // request failed: keep the current list
                        } else if ("0".equals(data)) {
                            if(mountState && scanFinish){
                                Log.e(TAG, "yh folder data = 0");
                                mHandler.sendEmptyMessage(MSG_SHOW_NO_MEDIA_TEXT);
                            }
                        } else {
                            // The lists back the ListViews' adapters, so they change on the UI
                            // thread only.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    parseFolderList(data);
                                    mHandler.sendEmptyMessage(MSG_SHOW_FOLDER_LIST);
                                }
                            });
                        }
                        break;
                    case 20483:
                        if ("request_error".equals(data) || "".equals(data)) {
                            mHandler.sendEmptyMessage(MSG_REQUEST_ERROR);
                        } else {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    parseMediaList(data);
                                    mHandler.sendEmptyMessage(MSG_SHOW_FILE_LIST);
                                    // When the returned folder is the one playing, the adapter is
                                    // notified again so the play icon is redrawn on the refreshed
                                    // items.
                                    if(currentPlayingFolder != null && currentPlayingFolder.equals(currentRequestPath)){
                                        mHandler.sendEmptyMessage(MSG_NOTIFY_REMOTE_MEDIA_LIST);
                                    }
                                }
                            });
                        }
                        isRequestingFiles = false;
                        break;

                    default:
                        break;
                }

            }
        });
        mFolderListView = (ListView) findViewById(R.id.remote_folder_listview);
        mMediaListView = (ListView) findViewById(R.id.remote_media_listview);
        // Remembers the folder, empties the file list at once, then shows the progress dialog and
        // requests the folder's files after 500 ms. URLEncoder.encode uses the platform default
        // charset and encodes "/a b" as "%2Fa+b".
        mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                final String path = remoteFolderList.get(arg2).getPath();
                currentRequestPath = path;
                remoteMediaList.clear();
                remoteMediaAdapter.notifyDataSetChanged();
                new Thread() {
                    @Override
                    public void run() {
                        mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG).sendToTarget();
                        new Thread() {
                            @Override
                            public void run() {
                                isRequestingFiles = true;
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (host != null && !"".equals(host)) {
                                    String requestURL = String.format(mUrl[2], host,
                                            URLEncoder.encode(path));
                                    Log.d(TAG, "yh reques file url = " + requestURL);
                                    mHttpUtils.getRemoteData(20483, requestURL);
                                }
                            }
                        }.start();
                    }
                }.start();
            }
        });
        mMediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The tapped folder's list is copied for the prev/next lookups, and its path is
                // remembered so updateSelection and the file result know which folder is playing.
                remotePlayingMediaList.clear();
                remotePlayingMediaList.addAll(remoteMediaList);

                currentPlayingFolder = currentRequestPath;// 记录当前媒体文件所在的目录
                RemoteMedia rm = remoteMediaList.get(arg2);
                if (rm != null) {
                    playType = 4354;
                    // Music items go through the music connection and RemotePlayActivity; video
                    // items go through the video connection and VideoRemoteControlActivity. With a
                    // pending connection only the index and type are stored; the list index is
                    // remembered either way.
                    if ("music".equals(rm.getType())){
                        registerMuiscReConnection();
                        int connState = connectionMusicState();
                        if (connState == 0){
                            playRemoteVideo(arg2, rm);
                        } else if(connState == -1){
                            mIndexRemoteVideo = arg2;
                            mLastMusicPlayType = MUSIC_PLAY_TYPE.REMOTE;
                        }
                    }else if("video".equals(rm.getType())){
                        registerVideoReConnection();
                        int connState = connectionVideoState();
                        if (connState == 0){
                            playRemoteMuisc(arg2, rm);
                        } else if(connState == -1){
                            mIndexRemoteMuisc = arg2;
                            mLastVideoPlayType = VIDEO_PLAY_TYPE.REMOTE;
                        }
                    }
                    lastRemotePlayIndex = arg2;
                    mHandler.sendEmptyMessage(MSG_NOTIFY_REMOTE_MEDIA_LIST);

                }

            }
        });
        // The adapters are attached after both click listeners are set.
        remoteMediaAdapter = new RemoteMediaListAdapter();
        remoteFolderAdapter = new FloderListAdapter();
        mFolderListView.setAdapter(remoteFolderAdapter);
        mMediaListView.setAdapter(remoteMediaAdapter);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.remote_requesting));
        progressDialog.setCancelable(true);
        registerClientReceiver();
    }

    /** 远程播放音乐 */
    private void playRemoteVideo(int arg2,RemoteMedia rm) {
        VideoRemoteControlActivity.isnewvideo = true;
        setCurrRemotePlayMusic(rm);
        currentPlayPath = rm.getPath();
        Intent musicIntent = new Intent(Music_Video.this, RemotePlayActivity.class);
        if (lastRemotePlayMusicIndex != arg2) {
            MusicPlayer.getInstance().isDiffSong = true;
        }
        RemotePlayActivity.IS_NEW_MUSIC = true;
        lastRemotePlayVideoIndex = -1;
        Main.changeControlTab(this, musicIntent, "tag_media", true);
        lastRemotePlayMusicIndex = arg2;
    }

    /** 远程播放视频 */
    private void playRemoteMuisc(int arg2, RemoteMedia rm) {
        if (PeerClientAdapter.getInstance(this).getAttachedPeerID() != null) {
            RemotePlayActivity.IS_NEW_MUSIC = true;
            mMusicUtils.getMediaPlayer().isDiffSong = true;
            setCurrRemotePlayVideo(rm);
            currentPlayPath = rm.getPath();
            Intent videoIntent = new Intent(Music_Video.this, VideoRemoteControlActivity.class);
            VideoRemoteControlActivity.mChangByUserClickControlTab = false;
            VideoRemoteControlActivity.isnewvideo = true;
            lastRemotePlayMusicIndex = -1;
            Main.changeControlTab(this, videoIntent, "tag_media", true);
            lastRemotePlayVideoIndex = arg2;
        }
    }
    /**
     * Called for the long-press dialog items; only item 0 has an action, loop play of the grid's
     * current item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
    	switch (index) {
    		case 0:
    			loopPlayVideo(mGridVideoView.index);
    			break;
    		default:
    			break;
    	}
    }

    /**
     * Sets the loop and prepare flags before playMedia; since playMedia is called directly rather
     * than through onImageTapped, the loop flag stays set. The dialog is dismissed whether the
     * video plays now or waits for the connection.
     */
    private void loopPlayVideo(int index){
    	registerVideoReConnection();
        int connectState = connectionVideoState();
		if (connectState == 0){
		    mVideoUtils.isDownloadLoopPlay = true;
		    mVideoUtils.isPrepareUnableControlButton = true;
		    playMedia(index);
		}else if(connectState == -1){
		    VideoRemoteControlActivity.mPosition = index;
		    mLastVideoPlayType = VIDEO_PLAY_TYPE.LOOP;
		}
		if (longPressDialog != null) {
			longPressDialog.dismiss();
		}
    }

    /**
     * Acts only while the file page shows the playing folder, and scrolls only when the played
     * index lies at or beyond the visible edges. With items 3 to 9 visible, index 12 or 3 is
     * scrolled to, and index 5 is left as is.
     */
    private void updateSelection() {
        try {
            if (currentPlayingFolder != null && currentPlayingFolder.equals(currentRequestPath)) {
                if (remoteMediaList.size() > 0) {
                    if (lastRemotePlayIndex >= 0 && lastRemotePlayIndex < remoteMediaList.size()) {
                        int firstVisiblePos = mMediaListView.getFirstVisiblePosition();
                        int lastVisiblePos = mMediaListView.getLastVisiblePosition();
                        if (lastRemotePlayIndex <= firstVisiblePos
                                || lastRemotePlayIndex >= lastVisiblePos) {
                            mMediaListView.setSelection(lastRemotePlayIndex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static final String ACTION_STATE_CHANGE = "QVOD.NSCREEN.ACTION.STATE_CHANGE";
    private BroadcastReceiver mClientReceiver = null;

    /**
     * Tracks peer attach and detach. The receiver is registered with Peer.BROADCAST_PERMISSION, so
     * only senders holding that permission reach it. The same method also registers the
     * remote-list refresh receiver.
     */
    private void registerClientReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STATE_CHANGE);
        mClientReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_STATE_CHANGE.equals(action)) {
                    String peerState = intent.getStringExtra("QVOD_NSCREEN_EXTRA_PEER_STATE");
                    // On detach the host is cleared and polling stops; the remote state and play
                    // record are reset, and the UI returns to the unmounted layout.
                    if ("PEER_DETACH".equals(peerState)) {
                        Log.e(TAG, "yh detached !!!!!");
                        host = "";
                        if(mTimer != null){
                            mTimer.cancel();
                            mTimer = null;
                        }
                        mountState = false;
                        currentPlayPath = "";// 重置播放
                        lastRemotePlayIndex = -1;
                        lastRemotePlayMusicIndex = -1;
                        lastRemotePlayVideoIndex = -1;
                        mHandler.sendEmptyMessage(MSG_CHANGE_UI_BY_MOUNT_STATE);
                    } else if ("PEER_ATTACH".equals(peerState)) {
                        // On attach the remote lists are emptied and the host is taken from the
                        // first ';' field of the peer info, so "h;x" gives "h". A daemon timer is
                        // created once, any previous task is cancelled, and a new task polls after
                        // 2 s and then every REQUEST_INTERVAL_TIME seconds.
                        remoteFolderList.clear();
                        remoteMediaList.clear();
                        remotePlayingMediaList.clear();
                        String peerInfo = intent.getStringExtra("PEER_INFO");
                        if(peerInfo != null && !"".equals(peerInfo)){
                            String[] temp = peerInfo.split(";");
                            host = temp[0];
                            Log.d(TAG, "yh host = " + host);
                        }
                        if(mTimer == null){
                            mTimer = new Timer(true);
                        }
                        if(mRequestTimerTask != null){
                            mRequestTimerTask.cancel();
                        }
                        mTimer.schedule(mRequestTimerTask = new RequestTimerTask(), 2000, REQUEST_INTERVAL_TIME * 1000);
                    }
                }
            }
        };
        registerReceiver(mClientReceiver, intentFilter, Peer.BROADCAST_PERMISSION, null);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(REHRESH_REMOTE_MEDIA_LIST_ACTION);
        registerReceiver(refreshRemoteMediaListBroadCastRecever, intentFilter2);
    }

    /**
     * Rebuilds the folder list from a JSON array of path and name objects, skipping entries whose
     * path is already listed. A malformed entry is skipped on its own; a malformed array leaves
     * the list empty. Must run on the UI thread because the folder adapter reads this list.
     */
    private void parseFolderList(String folderStr) {
        remoteFolderList.clear();
        try {
            JSONTokener tokener = new JSONTokener(folderStr);
            JSONArray jokeArr = new JSONArray(tokener);

            JSONObject jo = null;
            for (int i = 0; i < jokeArr.length(); i++) {
                try {
                    jo = (JSONObject) jokeArr.get(i);
                    if (jo != null) {
                        RemoteMedia rm = new RemoteMedia();
                        String path = jo.getString("path");
                        rm.setPath(jo.getString("path"));
                        rm.setName(jo.getString("name"));
                        boolean isExists = false;
                        for (RemoteMedia r : remoteFolderList) {
                            if (r.getPath().equals(path)) {
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists) {
                            Log.d(TAG, "yh folder path = " + rm.getPath());
                            remoteFolderList.add(rm);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean hasPlay = false;
            for (RemoteMedia rm : remoteFolderList) {
                // Remote play is exited whenever the folder of currentPlayPath is none of the folder
                // paths. That includes the case where currentPlayPath is empty.
                if (rm.getPath().equals(new File(currentPlayPath).getParent())) {
                    hasPlay = true;
                    break;
                }
            }
            if(!hasPlay){
                mHandler.sendEmptyMessage(MSG_EXIT_REMOTE_PLAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends to the current list rather than clearing it; the folder click empties the list
     * before requesting. Entries whose path is already present are skipped, and each needs name,
     * path and type.
     */
    private synchronized void parseMediaList(String mediaStr) {
        try {
            JSONTokener tokener = new JSONTokener(mediaStr);
            JSONArray jokeArr = new JSONArray(tokener);
            JSONObject jo = null;
            for (int i = 0; i < jokeArr.length(); i++) {
                try {
                    jo = (JSONObject) jokeArr.get(i);
                    if (jo != null) {
                        boolean isAdd = true;
                        RemoteMedia rm = new RemoteMedia();

                        String path = jo.getString("path");
                        rm.setName(jo.getString("name"));
                        rm.setPath(path);
                        rm.setType(jo.getString("type"));
                        for (RemoteMedia r : remoteMediaList) {
                            if(r.getPath().equals(path)){
                                isAdd = false;
                                break;
                            }
                        }
                        if(isAdd){
                            remoteMediaList.add(rm);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the timer thread; it only sends the state request, and the reply is handled in the
     * 20481 branch.
     */
    class RequestTimerTask extends TimerTask {

        @Override
        public void run() {
            if (host != null && !"".equals(host)) {
                mHttpUtils.getRemoteData(20481,
                        String.format(mUrl[0], host));
            }
        }
    }

    /**
     * Shows each folder's name and the path up to its last slash, so "/mnt/usb/Music" shows
     * "/mnt/usb"; a path without a slash makes substring throw, and the caught exception leaves
     * the path text empty.
     */
    class FloderListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return remoteFolderList.size();
        }

        @Override
        public Object getItem(int position) {
            return remoteFolderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView mediaIcon = null;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.remote_media_item, null);
            }
            RemoteMedia rm = remoteFolderList.get(position);
            mediaIcon = (ImageView) convertView.findViewById(R.id.remote_icon);
            mediaIcon.setImageResource(R.drawable.remote_folder_default);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvPath = (TextView) convertView.findViewById(R.id.tv_path);
            tvName.setText(rm.getName());
            String path = "";
            try {
                path = rm.getPath().substring(0, rm.getPath().lastIndexOf("/"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvPath.setText(path);
            return convertView;
        }

    }

    /**
     * Chooses the icon by media type and shows the play icon only on the item whose path equals
     * currentPlayPath.
     */
    class RemoteMediaListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return remoteMediaList.size();
        }

        @Override
        public Object getItem(int position) {
            return remoteMediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView mediaIcon = null;

            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.remote_media_item, null);
            }
            RemoteMedia rm = remoteMediaList.get(position);
            mediaIcon = (ImageView) convertView.findViewById(R.id.remote_icon);
            if ("music".equals(rm.getType())) {
                mediaIcon.setImageResource(R.drawable.remote_music_default);
            } else if ("video".equals(rm.getType())) {
                mediaIcon.setImageResource(R.drawable.remote_video_default);
            }
            ImageView playIcon = (ImageView) convertView.findViewById(R.id.play_icon);
            if (currentPlayPath != null && !"".equals(currentPlayPath) && rm.getPath().equals(currentPlayPath)) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvPath = (TextView) convertView.findViewById(R.id.tv_path);
            tvPath.setVisibility(View.GONE);
            tvName.setText(rm.getName());
            return convertView;
        }

    }

    /**
     * Static accessors let the remote player screens read the item that was started from here.
     */
    public static RemoteMedia getCurrRemotePlayVideo() {
        return currRemotePlayVideo;
    }

    public void setCurrRemotePlayVideo(RemoteMedia currRemotePlayVideo) {
        Music_Video.currRemotePlayVideo = currRemotePlayVideo;
    }

    public static RemoteMedia getCurrRemotePlayMusic() {
        return currRemotePlayMusic;
    }

    public synchronized static void setCurrRemotePlayMusic(RemoteMedia currRemotePlayMusic) {
        Music_Video.currRemotePlayMusic = currRemotePlayMusic;
    }

    /**
     * Walks backward through remotePlayingMediaList, wrapping past index 0, from the last music
     * index to the previous entry of the given type. It updates the play path and indexes and
     * broadcasts a list refresh. For [video, music, music] from index 1 and type music, it checks
     * 0 and then wraps to 2. It returns null when it comes back to the start index without a
     * match.
     */
    public static RemoteMedia getPrevMediaByType(String type) {
        RemoteMedia m = null;
        if (remotePlayingMediaList != null && remotePlayingMediaList.size() > 0) {
            MusicPlayer.getInstance().isDiffSong = true;
            int tempIndex = lastRemotePlayMusicIndex;
            while (true) {
                // With no music index (-1), every entry is checked once, from the last to 0.
                if (tempIndex < 0 || (tempIndex == 0 && lastRemotePlayMusicIndex >= 0)) {
                    tempIndex = remotePlayingMediaList.size() - 1;
                } else {
                    tempIndex--;
                }

                if (tempIndex == lastRemotePlayMusicIndex) {
                    break;
                }
                if (remotePlayingMediaList.get(tempIndex).getType().equals(type)) {
                    m = remotePlayingMediaList.get(tempIndex);
                    currentPlayPath = m.getPath();
                    lastRemotePlayMusicIndex = tempIndex;
                    lastRemotePlayIndex = lastRemotePlayMusicIndex;
                }
                if (m != null) {
                    break;
                }
            }
        }
        if(mContext != null){
            mContext.sendBroadcast(new Intent(REHRESH_REMOTE_MEDIA_LIST_ACTION));
        }
        return m;
    }

    /**
     * Walks forward with wrap-around from the last music index to the next entry of the given
     * type, updating the play path and indexes. For [music, video, music] from index 2, it wraps
     * to 0 and returns it. For [video, video, music] from index 2, it checks 0 and 1 and returns
     * null on reaching 2 again.
     */
    public static RemoteMedia getNextMediaByType(String type) {
        RemoteMedia m = null;
        Log.d(TAG, "yh getNextMediaByType()>>>>>>>>>");
        if (remotePlayingMediaList != null && remotePlayingMediaList.size() > 0) {
            MusicPlayer.getInstance().isDiffSong = true;
            int tempIndex = lastRemotePlayMusicIndex;
            while (true) {
                if (tempIndex == remotePlayingMediaList.size() - 1) {
                    // With no music index (-1), the search ends after the last entry.
                    tempIndex = lastRemotePlayMusicIndex < 0 ? lastRemotePlayMusicIndex : 0;
                } else {
                    tempIndex++;
                }

                if (tempIndex == lastRemotePlayMusicIndex) {
                    break;
                }
                if (remotePlayingMediaList.get(tempIndex).getType().equals(type)) {
                    m = remotePlayingMediaList.get(tempIndex);
                    currentPlayPath = m.getPath();
                    lastRemotePlayMusicIndex = tempIndex;
                    lastRemotePlayIndex = lastRemotePlayMusicIndex;
                }

                if (m != null) {
                    break;
                }
            }
            if(mContext != null){
                mContext.sendBroadcast(new Intent(REHRESH_REMOTE_MEDIA_LIST_ACTION));
            }
            return m;
        } else {
            return null;
        }
    }

    private void requestFocus() {
        if (listViewFlipper.getDisplayedChild() == 0) {
            mFolderListView.requestFocus();
        } else {
            mMediaListView.requestFocus();
        }
    }

    /**
     * If the file page is showing, flips back to the folder page, clears the play path and returns
     * 1; otherwise returns 0. Relies on the static views set by onCreate.
     */
    public static int getCurrenListPosition() {
        int position = 0;
        if (listViewFlipper.getDisplayedChild() == 1) {
            backBtn.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
            listViewFlipper.showPrevious();
            currentPlayPath = "";// 重置播放
            titleTextView.setText(mContext.getString(R.string.remote_folder_list));
            return 1;
        }
        return position;
    }

    /**
     * Clears the play path and the per-type indexes but keeps lastRemotePlayIndex; the broadcast
     * redraws the remote list without the play icon.
     */
    public static void clearRemotePlayRecord() {
        currentPlayPath = "";// 重置播放
        lastRemotePlayMusicIndex = -1;
        lastRemotePlayVideoIndex = -1;
        if(mContext != null){
            mContext.sendBroadcast(new Intent(REHRESH_REMOTE_MEDIA_LIST_ACTION));
        }
    }
    /**
     * Turns the refresh broadcast into a handler message so the adapter is notified on the
     * handler's thread.
     */
    BroadcastReceiver refreshRemoteMediaListBroadCastRecever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_REMOTE_MEDIA_LIST);
        }
    };
}

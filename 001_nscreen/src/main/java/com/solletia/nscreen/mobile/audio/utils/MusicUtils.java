/*
 * Singleton helper that drives the mini player bar for music played on a remote peer device,
 * sending its controls through MusicPlayer. getInstance(Activity) builds the one shared instance,
 * which also obtains the MusicPlayer and decodes the default album bitmap. initMiNiView must bind
 * the bar's views before updateMiniData or the handler messages can refresh them, and resetView
 * unbinds them. View changes go through the Handler H, including results posted from the
 * background install thread. The shared state flag tracks play/pause and is mirrored to other
 * screens through ConnectionTools broadcasts, while other methods look up album art or ID3 genre
 * fallbacks, lyric paths, upgrade prompts and remote app installation.
 */
package com.solletia.nscreen.mobile.audio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.audio.ui.RemotePlayActivity;
import com.solletia.nscreen.mobile.audio.view.UpgradeDialog;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.Audio;
import com.solletia.nscreen.mobile.dapingmu.bean.AudioList;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.ImageListUber;
import com.solletia.nscreen.mobile.image.component.ImageManager;
import com.solletia.nscreen.mobile.upgradation.AppStateManager;
import com.solletia.nscreen.mobile.util.NetworkUtils;
import com.solletia.nscreen.mobile.util.NscreenUtils;
import com.solletia.nscreen.mobile.utils.CloseUtils;
import com.solletia.nscreen.mobile.utils.CommonUtils;
import com.solletia.nscreen.mobile.utils.FileUtils;
import com.solletia.nscreen.mobile.video.utils.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.farng.mp3.MP3File;
import org.farng.mp3.TagException;
import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.ID3v1;

/**
 * Holds both the remote playback controls and the mini bar view references; one instance is shared
 * through the static mMusicUtils field.
 */
public class MusicUtils {
    
    private static final String TAG = "MusicUtils";

    /**
     * True while the user drags the mini seek bar; set and cleared by miniSeekBarChangeListener
     * and public so callers can check it.
     */
    public boolean minibarIsSeeking = false;
    /**
     * Shared instance, created lazily by getInstance(Activity); it keeps the Activity passed at
     * creation until initMiNiView replaces mCurrUI.
     */
    private static MusicUtils mMusicUtils = null;
    /**
     * Obtained once in the constructor from MusicPlayer.getInstance, with this object passed as
     * the second argument.
     */
    private MusicPlayer mMusicPlayer = null;
    
    /* mini view */
    private View mini = null;
    /**
     * Mini bar views, looked up inside mini by initMiNiView; resetView nulls all of them except
     * ablumImage and trackName.
     */
    private ImageView ablumImage;
    private TextView  trackName;
    private TextView currenttime = null;
    private SeekBar play_pregress = null;
    private TextView totaltime = null;
    private ImageButton mini_vol_down = null;
    private ImageButton mini_mute = null;
    private ImageButton mini_vol_up = null;
    private ImageButton mini_prev = null;
    private ImageButton mini_play_pause = null;
    private ImageButton mini_next = null;
    /**
     * Last name written to trackName by the H_UPDATE_MINIBAR branch; a different name forces the
     * title and artwork to be rewritten.
     */
    public String lastPlayName ="";
    /**
     * Counts title refreshes; while it is 0 to 5 the title and art are rewritten even if the name
     * is unchanged, so the first six refreshes always repaint.
     */
    public int i;
    /**
     * Values for Message.what; each one selects a single branch of handleMessage.
     */
    public  static final int H_UPDATE_MINIBAR = 0;
    public  static final int H_SEND_INSTALL_MSG = 1;
    public  static final int H_UPDATE_MINI_NAME_PIC = 3;
    public  static final int H_UPDATE_MINI_PLAYICON = 4;
    public  static final int H_UPDATE_ISCHANGE = 5;
    /**
     * Created on the thread that constructs MusicUtils, so every branch touches views on that
     * thread's looper; the install thread and play() post here instead of touching views directly.
     */
    public Handler H = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == H_UPDATE_MINIBAR) {// H_UPDATE_MINIBAR
                if (mMusicPlayer != null) {
                    if (mini != null) {
                        try {
                            // Remote positions are in milliseconds and the seek bar works in
                            // seconds, so both are divided by 1000; for example, 95500 ms gives
                            // progress 95.
                            int progress = mMusicPlayer.getcurrPositionRemote() / 1000;
                            int duration = mMusicPlayer.getTotalPositionRemote() / 1000;
                            String currTime = CommonUtils.makeTimeString(progress);
                            String duraTime = CommonUtils.makeTimeString(duration);
                            String ss=getName();
                            // Rewrites title and artwork only for a non-null, non-empty name that
                            // differs from lastPlayName, or during the first six passes while i is
                            // at most 5.
                            if(ss!=null&&((!ss.equals(lastPlayName))||i<=5)&&!ss.equals("")){
                                trackName.setText(ss);
                                lastPlayName=ss;
                                i++;
                                // Third-party playback has no local queue entry, so it gets the
                                // default icon; otherwise the artwork comes from the audio list at
                                // the queue position, with dmico when the entry or its thumbnail
                                // is missing.
                                if(mMusicPlayer.isThirdToRemote()){
                                    ablumImage.setImageBitmap(dmico);
                                }else{
                                    Audio a=Music_Video.getImageAudioList().getImageAt(getPlayingPos());
                                    ablumImage.setImageBitmap((a==null||a.miniThumbBitmap()==null)?dmico:a.miniThumbBitmap());
                                }
                            }
                            // Prev and next are enabled for queue playback and disabled for
                            // third-party playback; the isEnabled checks skip setEnabled when both
                            // buttons already match.
                            if (!mMusicPlayer.isThirdToRemote()) {
                                if (!mini_prev.isEnabled() && !mini_next.isEnabled()) {
                                    mini_prev.setEnabled(true);
                                    mini_next.setEnabled(true);
                                }
                            } else {
                                if (mini_prev.isEnabled() &&mini_next.isEnabled()) {
                                    mini_prev.setEnabled(false);
                                    mini_next.setEnabled(false);
                                }
                            } 
                            // The max is set before the progress so that a progress above the old
                            // max is not clamped by the SeekBar.
                            totaltime.setText(duraTime);
                            play_pregress.setMax(duration);
                            currenttime.setText(currTime);
                            play_pregress.setProgress(progress);
                          
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (msg.what == H_SEND_INSTALL_MSG) {// H_SEND_INSTALL_MSG
                // arg1 carries the result of NscreenUtils.installRmoteApp, posted by
                // installCallBack: 0 means success and -1 failure, and only these two values
                // dismiss the dialog.
                int result = msg.arg1;
                // obj is the Context passed to installCallBack, used here for the toasts.
                Context cx = (Context) msg.obj;
                if (result == 0) {
                    // proD is created in startInstallApp before the install thread starts, and
                    // this message is only sent from that thread's callback.
                    proD.dismiss();
                    // 安装成功
                    Toast.makeText(cx, R.string.remote_install_success, 0).show();
                    if (mMusicPlayer != null) {
                        // After a successful install the remote app is started at once.
                        mMusicPlayer.startRemoteApp( null);
                    }
                } else if (result == -1) {
                    proD.dismiss();
                    Toast.makeText(cx, R.string.remote_install_fail, 0).show();
                }
            }else if(msg.what == H_UPDATE_MINI_NAME_PIC){
                // Rebuilds the title and artwork from the local audio list at the queue position;
                // any exception while reading the entry is swallowed and the bar keeps its
                // previous content.
                try{
                    Audio a=Music_Video.getImageAudioList().getImageAt(getPlayingPos());
                    // A TextView must be selected for a marquee-ellipsized title to scroll.
                    trackName.setSelected(true);
                    String name=a.getDisplayName(true);
                    String titleGB=GBUtils.setGB2312Code(name, name.toCharArray(), name.length());
                    trackName.setText(titleGB);
                    if(a.miniThumbBitmap()==null){
                        ablumImage.setImageBitmap(dmico);
                    }else{
                        ablumImage.setImageBitmap(a.miniThumbBitmap());
                    }
                    
                }catch(Exception e){
                   
                }
                }else if(msg.what == H_UPDATE_MINI_PLAYICON){
                    // Syncs the icon only while the button is bound; setPlayBtn then changes the
                    // image and broadcasts only if the state actually differs.
                    if (mini_play_pause != null) {
                        if (mMusicPlayer.isPlayingRemote()) {
                            setPlayBtn(true);
                        } else if (!mMusicPlayer.isPlayingRemote()) {
                            setPlayBtn(false);
                        }
                    }
            }else if(msg.what == H_UPDATE_ISCHANGE){
                // play() posts this with a 2 s delay to set isChange again after clearing it.
                isChange=true;
            }
        }
    };

    /**
     * play() sets this to PLAY when the connection check returns -1, so the reconnection listener
     * can call play() again; the listener resets it to DEFAULT after any result for the music tag.
     */
    public static Music_Video.MUSIC_PLAY_TYPE mLastMusicPlayType = Music_Video.MUSIC_PLAY_TYPE.DEFAULT;
    private Activity mCurrUI;
    /**
     * External media-store audio table that makeAudioList queries.
     */
    private final Uri STORAGE_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * True between the start and the stop of a touch drag on the mini seek bar.
     */
    private boolean mFromTouch = false;
    /**
     * Default artwork decoded from R.drawable.music_default in the constructor and used whenever a
     * track has no bitmap.
     */
    private Bitmap dmico;
    /**
     * Seek bar progress is in seconds; a drag only updates the local time label, and the remote
     * seek is sent once when the finger lifts.
     */
    private SeekBar.OnSeekBarChangeListener miniSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Positions in milliseconds at the start and end of a drag, used only to record which way
        // the user seeked.
        int startTrackingTime=0;
        int endTrackingTime=0;
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                bar.setProgress(progress);
                currenttime.setText(CommonUtils.makeTimeString(progress));
            }
        }
        public void onStartTrackingTouch(SeekBar bar) {
            // Zeroing the last seek time makes sure the 200 ms throttle in onStopTrackingTouch
            // lets this drag's seek through.
            mLastSeekEventTime = 0; 
            mFromTouch = true; 
            minibarIsSeeking = true;   
            // Progress is in seconds, so it is multiplied by 1000 to match the remote's
            // millisecond positions.
            startTrackingTime= bar.getProgress()*1000;
        }

        public void onStopTrackingTouch(SeekBar bar) { 
            mFromTouch = false;
            minibarIsSeeking = false;
            long now = SystemClock.elapsedRealtime(); 
            // A stop event that comes within 200 ms of the last accepted seek is ignored.
            if ((now - mLastSeekEventTime) > 200) { 
                mLastSeekEventTime = now; 
                try { 
                    endTrackingTime=bar.getProgress()*1000;
                    // Direction 1 means forward or no movement and 2 means backward; for example,
                    // dragging from 30 s to 10 s gives a diff of -20000 and direction 2.
                    int diff=endTrackingTime-startTrackingTime;
                    if (diff>=0) {
                       mMusicPlayer.lastSeekDirection =1;
                    } else {
                        mMusicPlayer.lastSeekDirection =2;
                    }
                    // seekRemote takes milliseconds, so progress 42 seeks to 42000.
                    mMusicPlayer.seekRemote(bar.getProgress() * 1000); 
                } catch (RemoteException ex) { 
                    ex.printStackTrace(); }
            } 
        }
    };
    
    /**
     * Timestamps from SystemClock.elapsedRealtime that throttle seeks, previous taps and next
     * taps.
     */
    private long mLastSeekEventTime;
    private long mLastPrevEventTime;
    private long mLastNextEventTime;
    /**
     * Shared scratch timestamp written by playPrev and playNext.
     */
    private long now;
    /**
     * Mini button play/pause flag: true means the pause icon is shown and false the play icon;
     * both setPlayBtn and updatePlayResId change it.
     */
    public  boolean state = true;
    /**
     * play() clears this and it is set again 2 s later through H_UPDATE_ISCHANGE, which marks a
     * short window after a play/pause tap.
     */
    public boolean isChange=true;
    
    /**
     * Sends each mini bar button tap to its action by view id; taps are ignored once resetView has
     * set mini to null.
     */
    private View.OnClickListener miniOnClickListener = new View.OnClickListener() {
        public void onClick(View v) { 
            if (mini != null) {
                try {
                    switch (v.getId()) {
                    // 音量--
                    case R.id.mini_vol_down:
                        mMusicPlayer.remoteVolumeDown();
                        break;
                    // 是否静音
                    case R.id.mini_mute:
                        // Flips the shared mute flag locally before sending the remote mute
                        // toggle, so the flag follows each tap.
                        if (CommonUtils.isMute) {
                            CommonUtils.isMute = false;
                        } else {
                            CommonUtils.isMute = true;
                        }
                        mMusicPlayer.remoteVolumeMute();
                        break;
                    // 音量++
                    case R.id.mini_vol_up:
                        mMusicPlayer.remoteVolumeUp();
                        break;
                    // 上一首
                    case R.id.mini_prev:
                        playPrev();
                        break;
                    // 播放|暂停
                    case R.id.mini_play_pause:
                        play();
                        break;
                    // 下一首
                    case R.id.mini_next:
                        playNext();
                        break;
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Base URI for album artwork; getThumbPath appends the album id to it.
     */
    private final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");    
    /**
     * Set by updateApp on the first call with way true in its second branch; after that, later
     * calls with way true skip the dialog.
     */
    public boolean isUpdate = false;
    /**
     * Spinner shown while the remote install runs; H dismisses it on result 0 or -1.
     */
    private ProgressDialog proD = null;
    
    /**
     * Private, so instances come only from getInstance(Activity).
     */
    private MusicUtils(Activity context) { 
        mCurrUI = context; 
        mMusicPlayer = MusicPlayer.getInstance(context, this);
        dmico = BitmapFactory.decodeResource(mCurrUI.getResources(), R.drawable.music_default);
    } 
    
    /**
     * Creates the shared instance lazily; later calls ignore the passed Activity and return the
     * existing one, so initMiNiView is what switches the current screen.
     */
    public static MusicUtils getInstance(Activity context) { 
        if (mMusicUtils == null) {
            mMusicUtils = new MusicUtils(context); 
        } 
        return mMusicUtils; 
    } 

    /**
     * Returns the shared instance without creating it; if getInstance(Activity) has not run yet,
     * it logs and returns null.
     */
    public static MusicUtils getInstance() {
        if(mMusicUtils == null){
            Log.d(TAG, "MusicUtils getInstance is null!!!");
        }
        return mMusicUtils;
    }

    public MusicPlayer getMediaPlayer() { 
        return mMusicPlayer; 
    }
        
    public void releaseRemoteAdapter(){
        mMusicPlayer.clean();
    }

    /**
     * Opens the remote play screen in the music control tab, after flagging RemotePlayActivity
     * that a new track was chosen and clearing VideoUtils' playFileRemote.
     */
    public void playAction(Activity context){
        RemotePlayActivity.IS_NEW_MUSIC = true;
        VideoUtils.getInstance().playFileRemote=null;
        Intent playIntent = new Intent(context, RemotePlayActivity.class);
        Main.changeControlTab(context, playIntent, "tag_media_music",true);
    }
    
    /**
     * Unbinds the mini bar by detaching listeners before dropping the references; once mini is
     * null, updateMiniData, the click listener and the H_UPDATE_MINIBAR branch stop touching the
     * views.
     */
    public void resetView(){ 
        if (mini != null) {
            mini = null;
        }

        if (currenttime != null) {
            currenttime = null;
        }

        if (play_pregress != null) {
            play_pregress.setOnSeekBarChangeListener(null);
            play_pregress = null;
        }

        if (totaltime != null) {
            totaltime = null;
        }

        if (mini_vol_down != null) {
            mini_vol_down.setOnClickListener(null);
            mini_vol_down = null;
        }

        if (mini_mute != null) {
            mini_mute.setOnClickListener(null);
            mini_mute = null;
        }

        if (mini_vol_up != null) {
            mini_vol_up.setOnClickListener(null);
            mini_vol_up = null;
        }

        if (mini_prev != null) {
            mini_prev.setOnClickListener(null);
            mini_prev = null;
        }

        if (mini_play_pause != null) {
            mini_play_pause.setOnClickListener(null);
            mini_play_pause = null;
        }

        if (mini_next != null) {
            mini_next.setOnClickListener(null);
            mini_next = null;
        }
    }

    /**
     * Asks H for a refresh instead of updating directly, so it can be called from any thread;
     * nothing is posted while the bar is unbound.
     */
    public void updateMiniData() {
        if (mini != null) {
            H.sendEmptyMessage(H_UPDATE_MINIBAR);
        }
    }

    /**
     * Changes the icon and broadcasts only when the requested state differs from state; for
     * example, with state true and bState false it shows the play icon, sets state to false and
     * broadcasts that icon.
     */
    private void setPlayBtn(boolean bState) {
        if (!bState) {
            if (state) {
                mini_play_pause.setImageResource(R.drawable.media_play_blend);
                state = false;
                updatePlayNotification(R.drawable.media_play_blend);
            }
        } else {
            if (!state) {
                mini_play_pause.setImageResource(R.drawable.media_pause_blend);
                state = true;
                updatePlayNotification(R.drawable.media_pause_blend);
            }
        }
    }
  
    /**
     * Binds the mini bar of the given Activity and makes it the current UI; if the layout has no
     * R.id.mini, mini becomes null and the other view fields keep their old values. It ends by
     * queueing a full refresh and a title and artwork update.
     */
    public void initMiNiView(Activity context){
        mCurrUI = context;
        mini = context.findViewById(R.id.mini);
        if (mini != null) {
            currenttime = (TextView) mini.findViewById(R.id.currenttime);
            play_pregress = (SeekBar) mini.findViewById(R.id.play_pregress);
            play_pregress.setOnSeekBarChangeListener(miniSeekBarChangeListener);
            totaltime = (TextView) mini.findViewById(R.id.totaltime);
            ablumImage=(ImageView) mini.findViewById(R.id.album);
            trackName=(TextView) mini.findViewById(R.id.trackName);
            trackName.setSelected(true);
            mini_vol_down = (ImageButton) mini.findViewById(R.id.mini_vol_down);
            mini_mute = (ImageButton) mini.findViewById(R.id.mini_mute);
            mini_vol_up = (ImageButton) mini.findViewById(R.id.mini_vol_up);
            mini_prev = (ImageButton) mini.findViewById(R.id.mini_prev);
            mini_play_pause = (ImageButton) mini.findViewById(R.id.mini_play_pause);
            mini_next = (ImageButton) mini.findViewById(R.id.mini_next);

            mini_vol_down.setOnClickListener(miniOnClickListener);
            mini_mute.setOnClickListener(miniOnClickListener);
            mini_vol_up.setOnClickListener(miniOnClickListener);
            mini_prev.setOnClickListener(miniOnClickListener);
            mini_play_pause.setOnClickListener(miniOnClickListener);
            mini_next.setOnClickListener(miniOnClickListener);
            H.sendEmptyMessage(H_UPDATE_MINIBAR);
            H.sendEmptyMessage(H_UPDATE_MINI_NAME_PIC);
        }
    }
    /**
     * Tries the media store's album art file first; if no bitmap comes from that path, it falls
     * back to getDefaultMusicIcon, which may also return null.
     */
    public Bitmap getMusicIcon(Audio a){
        int musicTitleId=a.getId();
        int mAudioId=a.getAlbumId();
        String path=getAlbumArt(musicTitleId,mAudioId);
        Bitmap b=BitmapFactory.decodeFile(path);
        if(b==null){
            Log.d(TAG, "music pos "+a.getPos()+" thumb is null ");
            b=getDefaultMusicIcon(a.getDataPath(),musicTitleId,mAudioId);
        }
        return b;
    }
    
    /**
     * getThumbPath returns either an HTTP URL for stored artwork or, when there is none, the MP3's
     * ID3 genre; only a recognised genre gives a bundled artwork bitmap, and a URL or an unknown
     * genre returns null.
     */
    public Bitmap getDefaultMusicIcon(String path,int musicTitleId, int mAudioId) {
        Bitmap bm =null;
        try {
            String thumbPath = getThumbPath(mCurrUI,musicTitleId,mAudioId,CommonUtils.getLocalIpAddress(),path);
            Log.d(TAG, "path  "+path+"    thumbPath  :  "+thumbPath);
            // An empty result means neither artwork nor a genre was found.
            if("".equals(thumbPath) || thumbPath==null){
                return bm;
            }
            
            // Index 0 is the fallback; the genre match below picks indices 1 to 4.
            int[] gImageIds = {R.drawable.music_default, R.drawable.albumart_classic,R.drawable.albumart_jazz, R.drawable.albumart_pop, R.drawable.albumart_rock, };
            int index = 0; 
            // Trimming lets genre tags padded with spaces still match.
            if (thumbPath != null){thumbPath=thumbPath.trim();}
            // map the ID3 genre (code or name) to a default artwork
            if(thumbPath.equals("32")||thumbPath.equals("Classical")){
                index=1;
            }else if(thumbPath.equals("74")||thumbPath.equals("29")||thumbPath.equals("8")||thumbPath.equals("Jazz")){
                index=2;
            }else if(thumbPath.equals("46")||thumbPath.equals("62")||thumbPath.equals("53")||thumbPath.equals("13")||thumbPath.equals("Pop")){
                index=3;
            }else if(thumbPath.equals("78")||thumbPath.equals("Rock&Rol")||thumbPath.equals("47")||thumbPath.equals("(1)")||thumbPath.equals("17")||thumbPath.equals("Rock")){
                index=4;
            }
            
            Log.d(TAG, "path  "+path+"    getDefaultArtwork index:"+index);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            if (index == 0) {
                bm = null;
            } else {
                // Running out of memory while decoding is caught and yields null instead of ending
                // the app.
                try {
                    InputStream is = mCurrUI.getResources().openRawResource(gImageIds[index]);
                    try {
                        bm = BitmapFactory.decodeStream(is, null, opts);
                    } finally {
                        // The stream is closed even if decoding throws.
                        try { is.close(); } catch (IOException e) { }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bm = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * Queries the albums row for mAudioId and returns its album_art file path; returns null if the
     * id is negative, no row is found or the query gives no cursor.
     */
    public String getAlbumArt(int mTitleId, int mAudioId) {
           String album_art = null; 
           if (mAudioId >= 0) {
               String mUriAlbums = "content://media/external/audio/albums"; 
               String[] projection = new String[] { "album_art" }; 
               Cursor cur = mCurrUI.getContentResolver().query(Uri.parse(mUriAlbums + "/" + Integer.toString(mAudioId)), projection, null, null, null); 
               if (cur != null && cur.getCount() > 0 && cur.getColumnCount() > 0) { 
                   // Only the first row is read; moveToNext moves the cursor from before-first
                   // onto it.
                   cur.moveToNext(); 
                   album_art = cur.getString(0); 
               }
               // The close is wrapped so that a null cursor does not throw out of this method.
               try {cur.close();}catch(Exception e){ }
           }
           return album_art;
    }
    
    /**
     * Returns -1 when there is no player.
     */
    public int getPlayingPos(){
        return mMusicPlayer!=null?mMusicPlayer.getQueuePosition():-1;
    }
    
    /**
     * Adds the external audio list only when storage is available, then closes and drops empty
     * lists. One remaining list is returned directly; otherwise the lists, possibly none, are
     * wrapped in an ImageListUber. A null resolver gives ImageManager's empty list.
     */
    public IImageList makeAudioList(ContentResolver cr, String distinct,String where, String orderBy) {
        if(cr!=null){
            boolean haveSdCard = ImageManager.hasStorage(false);
            ArrayList<IImageList> l = new ArrayList<IImageList>();
            if (haveSdCard) {
                l.add(new AudioList(cr, STORAGE_URI,null, distinct,where, orderBy));
            }

            Iterator<IImageList> iter = l.iterator();
            while (iter.hasNext()) {
                IImageList sublist = iter.next();
                if (sublist.isEmpty()) {
                    sublist.close();
                    iter.remove();
                }
            }

            if (l.size() == 1) {
                return l.get(0);
            }

            IImageList union = new ImageListUber(l.toArray(new IImageList[l.size()]),
                    1);

            return union;
        }
        return ImageManager.makeEmptyImageList();
    }
    /**
     * Picks the title from the player's protocol: no protocol, "NULL" or smartplay gives the
     * remote track name; airplay and dlna give fixed labels; any other protocol gives null, which
     * the mini bar refresh treats as nothing to update.
     */
    private String getName(){
        String name=null;
        if(mMusicPlayer!=null){
            String protocol=mMusicPlayer.getProtocol();
            if(protocol==null||protocol.equals("")||protocol.equals("NULL")||protocol.equals("smartplay")){
                if(mMusicPlayer.isThirdToRemote()){
                    name=mMusicPlayer.getRemoteTrackName();
                }else{
                    name=mMusicPlayer.getRemoteTrackName();
                }
            }else{
                if(protocol.equals("airplay")){
                    name=mCurrUI.getString(R.string.fromAirplayMuisc);
                }else if(protocol.equals("dlna")){
                    name=mCurrUI.getString(R.string.fromDLNAMusic);
                }

            }
        }
        Log.d(TAG, "getName name = " + name);
        return name;
    }
    
    /**
     * Needs remote to be enabled; taps within 500 ms of the last accepted one are dropped, but a
     * title and artwork refresh is still posted. For playType 4353 the remote queue steps back;
     * for 4354 the previous music item from Music_Video is played and a list refresh is broadcast.
     */
    public void playPrev() {  
        if (CommonUtils.isEnableRemote(mCurrUI)) {
            now = SystemClock.elapsedRealtime();
            if ((now - mLastPrevEventTime) > 500) {
                mLastPrevEventTime = now;
                switch(Music_Video.playType){
                    case 4353:
                        mMusicPlayer.prevRemote();
                        H.sendEmptyMessage(MusicUtils.H_UPDATE_MINI_NAME_PIC);
                        break;
                    case 4354:
                        mMusicPlayer.playRemoteMusic(Music_Video.getPrevMediaByType("music"));
                        if(Music_Video.mContext!=null){
                            Music_Video.mContext.sendBroadcast(new Intent("rehresh_remote_media_list_action"));
                        }
                        break;
                    default:
                        break;
                }

                 // After each accepted step, the broadcast sends the pause icon, which shows the
                 // new track as playing.
                 if(mCurrUI!=null){
                     ConnectionTools.getInstance(mCurrUI).sendRemotePlayUIBroadcast(
                        mMusicPlayer.getQueuePosition(),1, getName(), true, R.drawable.media_pause_blend);
                }
            }
            H.sendEmptyMessage(MusicUtils.H_UPDATE_MINI_NAME_PIC);
        } else {
            Main.showGlobalToast(mCurrUI, mCurrUI.getString(R.string.no_connection));
        }
    }
    
    /**
     * Works like playPrev, but is gated on PeerClientAdapter having an attached peer ID instead of
     * isEnableRemote, and sends no list-refresh broadcast for playType 4354.
     */
    public void playNext() {    
        if (PeerClientAdapter.getInstance(mCurrUI).getAttachedPeerID() != null) {
             now = SystemClock.elapsedRealtime();
            if((now -mLastNextEventTime ) > 500){
                mLastNextEventTime =now;
                switch(Music_Video.playType){
                    case 4353:
                        mMusicPlayer.nextRemote();
                        H.sendEmptyMessage(MusicUtils.H_UPDATE_MINI_NAME_PIC);
                        break;
                    case 4354:
                        mMusicPlayer.playRemoteMusic(Music_Video.getNextMediaByType("music"));
                        break;
                    default:
                        break;
                }
                 if(mCurrUI!=null){
                     ConnectionTools.getInstance(mCurrUI).sendRemotePlayUIBroadcast(
                        mMusicPlayer.getQueuePosition(),1, getName(), true, R.drawable.media_pause_blend);
                }
            }
            H.sendEmptyMessage(MusicUtils.H_UPDATE_MINI_NAME_PIC);
        } else {
            Main.showGlobalToast(mCurrUI, mCurrUI.getString(R.string.no_connection));
        }
    }
    
    /**
     * Registers the reconnection listener first, so a deferred play can run again once connected.
     * When checkConnection returns 0, it calls resumeRemote, flips the icon and broadcasts it;
     * with -1 it stores PLAY in mLastMusicPlayType for the listener; other results do nothing.
     */
    public void play() {    
        registerPlayMuiscReConnection();
        int connState = connectionState();
        if(connState == 0){
            try {
                mMusicPlayer.resumeRemote();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // With state true this returns the play icon and leaves state false; with state false
            // it returns the pause icon and leaves state true.
            int resId = updatePlayResId();
            if (mini_play_pause != null) {
                mini_play_pause.setImageResource(resId);
            }
            isChange=false;
            // Opens the isChange window; H sets it back to true after 2000 ms.
            H.sendEmptyMessageDelayed(MusicUtils.H_UPDATE_ISCHANGE, 2000);
            if(mCurrUI!=null){
                ConnectionTools.getInstance(mCurrUI).sendRemotePlayUIBroadcast(
                mMusicPlayer.getQueuePosition(),1,getName(),true, resId);
            }
        }else if(connState == -1){
            mLastMusicPlayType = Music_Video.MUSIC_PLAY_TYPE.PLAY;
        }
    }
    
    /**
     * Registers a listener under the music tag. On success it replays only a deferred play(); on
     * failure it shows the no-connection toast; in both cases it resets the pending type.
     */
    private void registerPlayMuiscReConnection(){
        ConnectionTools.getInstance(mCurrUI).setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener() {  
            @Override 
            public void OnConnectResult(boolean result, String tag) { 
                Log.d(TAG, " OnConnectResult result = " + result + " tag " + tag);
                if ("tag_media_music".equals(tag)) {
                    if(result){
                        if(mLastMusicPlayType == Music_Video.MUSIC_PLAY_TYPE.PLAY){
                            // Calling play() again registers this listener again and rechecks the
                            // connection.
                            play();
                        }  
                    } else {
                        Main.showGlobalToast(mCurrUI, mCurrUI.getString(R.string.no_connection));
                    }
                    mLastMusicPlayType = Music_Video.MUSIC_PLAY_TYPE.DEFAULT;                
                }
            } 
        
       },"tag_media_music");
    }
    
    /**
     * ConnectionTools.checkConnection result for the music tag; play() acts only on 0 and -1.
     */
    private int connectionState(){
        return ConnectionTools.getInstance(mCurrUI).checkConnection(mCurrUI,"tag_media_music");
    }
    
    /**
     * Unlike setPlayBtn, this always flips state and broadcasts nothing itself; play() broadcasts
     * the icon it returns.
     */
    private  int updatePlayResId(){
        int playResId ;
        if (state) {
            playResId = R.drawable.media_play_blend;
            state = false;
        } else {
            playResId = R.drawable.media_pause_blend;
            state = true;
        }
        return playResId;
    }
    
    /**
     * Uses getPosition, so third-party playback reports position -1.
     */
    public void updatePlayNotification(int playResId){
        updatePlayNotification(getPosition(), playResId);
    }
    
    public void updatePlayNotification(int position,int playResId){
        if(mCurrUI!=null){
            ConnectionTools.getInstance(mCurrUI).sendRemotePlayUIBroadcast(
                    position,1,getName(), true, playResId);
        }
    }
    
    /**
     * Counterpart of updatePlayNotification: it sends the same kind of position but with the flag
     * false, a null name and icon 0.
     */
    public void stopRemoteNotification(){
        if(mCurrUI!=null){
            ConnectionTools.getInstance(mCurrUI).sendRemotePlayUIBroadcast(
                    getPosition(),1,null, false, 0);
        }
    }
    
    /**
     * Returns -1 for third-party playback, which has no queue position; otherwise the queue
     * position, or -1 when there is no player.
     */
    private int getPosition(){
        return (mMusicPlayer!=null&&mMusicPlayer.isThirdToRemote())?-1:getPlayingPos();
    }
    
    /**
     * Looks for a .lrc file next to dataPath, e.g. /music/song.mp3 gives /music/song.lrc. If that
     * file exists, it returns filename with its extension changed to lrc (song.mp3 gives
     * song.lrc); otherwise it returns an empty string.
     */
    public String getLyricPath(String filename,String dataPath){
        StringBuffer sb=new StringBuffer();
        sb.append(dataPath.substring(0,dataPath.lastIndexOf( ".")+1));
        sb.append("lrc");
        String pathlrc=sb.toString();
        File   fl = new File(pathlrc);  
        if(!fl.exists()) {  
           return "";
        }else{
        // The buffer is reused, so it is cleared before the returned name is built.
        sb.delete(0, sb.length());
        sb.append(filename.substring(0,filename.lastIndexOf( ".")+1));
        sb.append("lrc");
        return sb.toString();
        }  
    }
    
    public String getThumbPath(Context context, long song_id, long album_id,String ip,String filepath) {
        Cursor cursor=null;
       
        StringBuffer sb=new StringBuffer();
        ContentResolver res = context.getContentResolver();
        Uri uri;
        if (album_id  < 0 && song_id >= 0) {
            uri = Uri.parse("content://media/external/audio/media/" + song_id + "/albumart");
        } else if (album_id > 0) {
            uri = ContentUris.withAppendedId(sArtworkUri, album_id);
        } else
                return "";
        if (uri != null) {
            // Query failures are ignored and leave the cursor null, which leads to the genre
            // fallback.
            try {
                cursor = res.query(uri, new String[] { MediaStore.Audio.Media.DATA },
                        null, null,null);
            } catch (Exception ex) {
                // Ignore
            }
        }
        if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            cursor.moveToNext();
            sb.append("http://");
            sb.append(ip);
            sb.append(":");
            sb.append(FileUtils.HTTPSERVER_PORT);
            sb.append(CommonUtils.urlEncode(cursor.getString(0)));
        }
        if (cursor != null) {
            cursor.close();
        }
        String mpath=sb.toString().equals("")?(filepath!=null?getMusicGenres(filepath):""):sb.toString();
        return mpath;
    }
    
    /**
     * Reads the genre from the ID3v2 tag if there is one, else from ID3v1, else returns empty.
     * Only names whose extension contains lowercase mp3 are parsed, so .MP3 returns empty. IO
     * errors, tag errors and running out of memory all return an empty string.
     */
    private String getMusicGenres(String filename){
        int dot = filename.lastIndexOf( ".");
        if(dot < 0 || !filename.substring(dot).contains("mp3"))
                return "";
        else{  
            try {  
                MP3File file2;
                try {
                    file2 = new MP3File(filename);  
                }catch(OutOfMemoryError e){  
                    Log.e(TAG, "error:::="+e.getMessage(), e);  
                    System.gc();  
                    return "";
                }
                AbstractID3v2 id3v2 = file2.getID3v2Tag();
                ID3v1 id3v1 = file2.getID3v1Tag();
                if(id3v2!=null){
                    return  id3v2.getSongGenre()==null?"":id3v2.getSongGenre();
                }else if(id3v1!=null){
                     return  id3v1.getSongGenre()==null?"":id3v1.getSongGenre();
                }else{
                     return  "";
                }
            } catch (IOException e) {  
                e.printStackTrace();
                return  "";
                  
            } catch (TagException e) {  
                e.printStackTrace();
                return  "";
            }  
        }
    }

    /**
     * Returns false when there is no player or the remote call throws.
     */
    public boolean isRemoteServerRuning() {
        boolean runing = false;
        if (mMusicPlayer != null) {
            try {
                runing = mMusicPlayer.isRemoteServerRuning();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return runing;
    }
    
    /**
     * Calls CloseUtils.close only when a player exists.
     */
    public void exitCompletely(){
        if(mMusicPlayer!=null){
            CloseUtils.close();
        }
    }
    
    /**
     * In the first branch, way true shows UpgradeDialog in true mode when
     * AppStateManager.compareLocalAndDownloadVersion returns true for this package. In the other
     * branch, way false always shows the dialog in false mode; way true shows it at most once per
     * instance, and only when auto_update, which defaults to true, is on.
     */
    public void updateApp(Activity cx, boolean way) {
        // 当前网络没有异常
        if (!CommonUtils.isNetworkError(cx)) {
            if(way){
                String appName=cx.getPackageName();
                if(AppStateManager.compareLocalAndDownloadVersion(cx, appName)){
                    new UpgradeDialog(cx, true);
                }
               
            }
        } else {
            boolean isWifi = NetworkUtils.isWifi(cx);
            // isWifi and update_only_wifi are only logged here and do not affect the decision.
            boolean isWifiUpdate = getSharedPreferences(cx).getBoolean("update_only_wifi", false);
            Log.d(TAG, "#####updateApp isWifi:" + isWifi + ";isWifiUpdate:" + isWifiUpdate);
            boolean isAutoUpdate = getSharedPreferences(cx).getBoolean("auto_update", true);
            Log.d(TAG, "#####updateApp way:" + way + ";isUpdate:" + isUpdate + ";isAutoUpdate:"+ isAutoUpdate);
            // Example: the first call with way true and isUpdate false sets isUpdate and shows the
            // dialog if isAutoUpdate; a second call with way true skips the block.
            if (!way || !isUpdate) {
                if (way) {
                    isUpdate = true;
                }
                if (!way || isAutoUpdate) {
                   new UpgradeDialog(cx, false);
                }
            }
        }
    }
    
    /**
     * Private preferences file music_config, read here for auto_update and update_only_wifi.
     */
    private SharedPreferences getSharedPreferences(Context cx) {
        SharedPreferences mPreferences = cx.getSharedPreferences("music_config",
                Context.MODE_PRIVATE);
        return mPreferences;
    }

    /**
     * Turns the string resource id into text and shows the install prompt.
     */
    public void installRmoteMusicApp(int id) {
        installRmoteMusicApp(mCurrUI.getApplicationContext().getResources().getString(id));
    }
    
    /**
     * Shows a prompt whose install button calls startInstallApp; cancel only closes the dialog.
     */
    public void installRmoteMusicApp(String str) {
        new AlertDialog.Builder(mCurrUI).setTitle(R.string.prompting).setMessage(str)
                .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startInstallApp();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }
    
    /**
     * Shows a spinner that cannot be cancelled, then runs the remote install on a new thread so
     * the call stays off the UI thread; the result reaches H through installCallBack, and H
     * dismisses the spinner.
     */
    private void startInstallApp() {
        String message = mCurrUI.getResources().getString(R.string.progress_install_msg);
        proD = new ProgressDialog(mCurrUI);
        proD.setMessage(message);
        proD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        proD.setIndeterminate(false);
        proD.setCancelable(false);
        proD.show();
        new Thread() {
            public void run() {
                int result = NscreenUtils.installRmoteApp(PeerClientAdapter.getInstance(mCurrUI),mCurrUI,   "N+Music_Adapter.apk");
                installCallBack(mCurrUI, result);
            }
        }.start();

    }
    
    /**
     * Runs on the install thread: it starts the local HTTP server, then passes the result and the
     * Context to H as an H_SEND_INSTALL_MSG, so the dialog and toasts are handled on the handler's
     * thread.
     */
    private void installCallBack(Context context, int result) {
        Log.e(TAG, "installRmoteMusicApp result:" + result);
        FileUtils.startHttpServer(context);
        Message msg = Message.obtain();
        msg.what = H_SEND_INSTALL_MSG;
        msg.arg1 = result;
        msg.obj = context;
        H.sendMessage(msg);
    }
    
    /**
     * Shows a dialog with the local app version, filled into R.string.app_version; OK only closes
     * it.
     */
    public void startSettingUI(Context cx) {
        String message = cx.getResources().getString(R.string.app_version,
                NscreenUtils.getLocalAppVersion(cx));
        new AlertDialog.Builder(cx).setIcon(R.drawable.app_music).setTitle(R.string.setting)
                .setMessage(message)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }
    
    /**
     * Logs the display's height and width in pixels, its density values and its x and y dpi;
     * nothing is returned or stored.
     */
    public void printSystemInfo(Activity ma){
        DisplayMetrics metric = new DisplayMetrics();
        ma.getWindowManager().getDefaultDisplay().getMetrics(metric);
        Log.d(TAG, "printSystemInfo>>>" + metric.heightPixels);
        Log.d(TAG, "printSystemInfo>>>" + metric.widthPixels);
        Log.d(TAG, "printSystemInfo>>>" + metric.density);
        Log.d(TAG, "printSystemInfo>>>" + metric.densityDpi);
        Log.d(TAG, "printSystemInfo>>>" + metric.scaledDensity);
        Log.d(TAG, "printSystemInfo>>>" + metric.xdpi);
        Log.d(TAG, "printSystemInfo>>>" + metric.ydpi);
    }
    
}

/*
 * Shows one picture at a time from the shared image list and mirrors each change on a remote
 * screen. Buttons, flings and a six-second slideshow timer all go through startSample. It posts a
 * thumbnail to the UI handler, queues missing thumbnails for the sample worker thread, schedules a
 * fuller decode after a short delay, and asks a background HandlerThread to update the remote
 * side. Before the remote side gets a picture, a compress thread writes a scaled copy to external
 * storage and a pre-compress thread works ahead in the slide direction; the remote command then
 * carries an HTTP location for that copy. Zoom, pan and two-finger rotation act on a supplementary
 * matrix placed on top of a fit-to-view base matrix. When a connection check returns -1, the last
 * operation is recorded and replayed by the reconnect listener.
 */
package com.solletia.nscreen.mobile.image;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.audio.Music_Video;
import com.solletia.nscreen.mobile.dapingmu.ConnectionTools;
import com.solletia.nscreen.mobile.dapingmu.Main;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.dapingmu.bean.Image;
import com.solletia.nscreen.mobile.image.component.IImage;
import com.solletia.nscreen.mobile.image.component.IImageList;
import com.solletia.nscreen.mobile.image.component.Util;
import com.solletia.nscreen.mobile.image.util.ImageListUtils;
import com.solletia.nscreen.mobile.image.util.ImageSampleUtils;
import com.solletia.nscreen.mobile.image.util.ImageUtils;
import com.solletia.nscreen.mobile.jni.QVODJpegJni;
import com.solletia.nscreen.mobile.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is also the Runnable that the sample worker thread runs. The UI thread, that
 * worker, the remote HandlerThread and the two compress threads all read mPosition and the
 * compress state fields declared further down.
 */
public class ViewImageActivity extends Activity implements View.OnClickListener,
        Runnable {
    /**
     * Display metrics, filled once in onCreate.
     */
    DisplayMetrics dm;
    public static String FILE_POSITION = "FILE_POSITION";
    /**
     * Read in onResume: when it is set and the screen is not off, the launching intent is applied
     * again and the flag is cleared.
     */
    public static boolean IS_NEW_PICTURE = false;
    /**
     * Consumed by setCurrentIntent, which clears it on both of its branches.
     */
    public static boolean is_New_Picture_Third = false;
    /**
     * 幻灯片播放标识
     */
    public static boolean isSlidePlay = false;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private ImageButton mEnlarge, mNarrow, mClose, mLeftRotate, mRightRotate,
            mSildePlay, mPrev, mNext;
    private TextView mImageNameTv;
    private Bitmap mShowBitmap, mBitmap;
	/**
	 * Index of the shown image in the list from getCurrentMap. It is static and volatile because
	 * the RemoteHandler thread, the compress threads and the slideshow timer all compare against
	 * it. Navigation changes it with ++ or -- before startSample or getArrayBoundIndex clamp it.
	 */
	public static volatile int mPosition = -1;
    /**
     * Buffer that createPathArray reuses to build each remote command; newStringCache creates it
     * and releaseCache drops it.
     */
    private StringBuilder mPathCache;
	private HandlerThread mHandlerThread;
	private RemoteHandler mRemoteHandler;
	private RemotePlay mRemotePlay;
	/**
	 * Version of the remote adapter package, read in onCreate. createPath switches its path format
	 * at MIN_VERSION (34), and touches are forwarded only from version 47.
	 */
	private static int mRemoteVersionInt;
	/**
	 * mSampleTimer runs the delayed full decode and mTimer runs the slideshow; each is replaced
	 * with a new Timer rather than rescheduled.
	 */
	private Timer mSampleTimer, mTimer;
	private Thread mSampleThread;
	/**
	 * Held from onCreate to onDestroy so the slideshow and transfers continue with the screen off.
	 */
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	/***
	 * 一次访问之前1个图片
	 */
	private static final int IMAGE_NUM = 1;
    /**
     * Initial capacity of mPathCache, in characters.
     */
    private static final int CACHE_SIZE = 1460;
    /**
     * 接受其他播放器分享图片
     */
    private String mThirdPartyName;
    /**
     * Set to true whenever a rotation is written to the media store.
     */
    public static boolean bNeedUpdateInterface = false;
    private static final long DELAYTIME = 1000L;
	/**
	 * Direction recorded when a step is blocked by a -1 connection state: 1 for next and 2 for
	 * previous. sendRemotePlayAfterReconnection reads it.
	 */
	private volatile int mReConnectStateSilde;
	/**
	 * Direction and total angle of the last button rotation blocked by a -1 connection state,
	 * replayed after reconnection.
	 */
	private volatile boolean bRightRotate;
	private volatile int mLastRotate;
	public enum LAST_OPERATION {PLAY, ROTATE, ZOOM, STOP, DEFAULT};
    /**
     * Selects which remote command the reconnect listener replays. onCreate sets it to DEFAULT,
     * and the listener resets it after every result.
     */
    public static LAST_OPERATION mLastOperation = LAST_OPERATION.PLAY;
    // image show view
    private ImageView[] mZoomView = new ImageView[2];
    // index of current image view.
    private int mZoomViewCurrent = 0;

    private static final int EXPANSION = 3;
    /**
     * Factor for each enlarge step. Four steps reach 1.5^4 ≈ 5.06; the fifth resets the zoom
     * because doubleCount then exceeds DEFAULT_MAX_SCALE.
     */
    private static final float SCALE_RATE = 1.5f;
    /**
     * Message code for swapping the slideshow button icon; arg1 carries the drawable id.
     */
    private static final int CHANGE_PLAY = 16;
    private static final int MIN_VERSION = 34;
    private static final int DEFAULT_MAX_SCALE = 4;
    private static final int DEFAULT_SCALE_INIT = 0;

    /**
     * Message codes for mHandler that also serve as slide directions. SLIDE_NEXT and SLIDE_PREV
     * are also the values 1 and 2 stored in mReConnectStateSilde.
     */
    private static final int SLIDE_NEXT = 1;
    private static final int SLIDE_PREV = 2;
    private static final int SLIDE_CENTER = 3;
    private static final int SLIDE_LEFT_RIGHT = 4;
    private static final int SLIDE_RIGHT_LEFT = 5;
    /**
     * Message code handled by RemoteHandler.
     */
    private static final int REMOTE_ADAPTER = 0x13;//19
    /**
     * Slideshow period: a new picture every 6 s.
     */
    private static final long TIME = 6 * 1000L;
    /**
     * Delay before the full decode in startImageSample. A new navigation within 1.5 s cancels the
     * pending decode, so quick flings decode only the last picture.
     */
    private long TIME_DELAY = 1500L;
    /**
     * Keeps the worker loop in run() going; stopSampleThread clears it.
     */
    private boolean mDoneSample = true;
    /**
     * Queue of thumbnails the worker thread must post. It is also the lock and monitor that the
     * worker waits on.
     */
    private LinkedList<Sample> mSampleRequest = new LinkedList<>();
    /**
     * Created on the main thread, so its messages run there. Worker and timer threads reach the
     * views only through sendMessage to this handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // SLIDE_NEXT and SLIDE_PREV animate the new bitmap in. The old bitmap is handed to
                // animationSlide so it is recycled only after its view has slid away.
                case SLIDE_NEXT:
                    setTextName(getImageName(msg.arg1));
                    Bitmap preBitmap = mShowBitmap;
                    mShowBitmap = (Bitmap) msg.obj;
                    animationSlide(mZoomView[mZoomViewCurrent],
                            R.anim.slide_left_out, SLIDE_NEXT, preBitmap);
                    break;
                case SLIDE_PREV:
                    setTextName(getImageName(msg.arg1));
                    preBitmap = mShowBitmap;
                    mShowBitmap = (Bitmap) msg.obj;
                    animationSlide(mZoomView[mZoomViewCurrent],
                            R.anim.slide_right_out, SLIDE_PREV, preBitmap);
                    break;
                case CHANGE_PLAY:
                    mSildePlay.setImageResource(msg.arg1);
                    break;
                case SLIDE_CENTER:
                	 // Only setCurrentIntent sends position -1, for a picture shared from another
                	 // app. That case shows the shared name and disables previous, next and play,
                	 // since there is no list entry to step from.
                	 int position = msg.arg1;
                	 if (ImageUtils.getInstance(ViewImageActivity.this)
     						.isThirdToRemote() && position == -1) {
                		 setTextName(mThirdPartyName);
                		 mThirdPartyName = null;
                		 setWidgetsVisible(false);
                	 } else {
                		 setTextName(getImageName(position));
                		 setWidgetsVisible(true);
                	 }
                    // getBaseMatrix and center fit against the view size captured here; until the
                    // first SLIDE_CENTER message both values are 0.
                    mImageShowHeight = mZoomView[mZoomViewCurrent].getHeight();
                    mImageShowWidth = mZoomView[mZoomViewCurrent].getWidth();
					Log.v(TAG, "=======view height:::=" + mImageShowHeight
							+ ";;view weight:::=" + mImageShowWidth
							+ " mZoomViewCurrent " + mZoomViewCurrent);
					// SLIDE_CENTER replaces the picture in place without animation, so the
					// previous bitmap can be recycled immediately, unless it is the placeholder,
					// which startSample still compares against.
					if (mShowBitmap != null && mShowBitmap != mBitmap && !mShowBitmap.isRecycled()) {
                        mShowBitmap.recycle();
                    }
                    mShowBitmap = (Bitmap) msg.obj;
                    if (mShowBitmap != null && !mShowBitmap.isRecycled()) {
                        getBaseMatrix(mShowBitmap, baseMatrix);
                        mZoomView[mZoomViewCurrent].setImageBitmap(mShowBitmap);
                        mZoomView[mZoomViewCurrent]
                                .setImageMatrix(getImageViewMatrix());
                        mZoomView[mZoomViewCurrent].setVisibility(View.VISIBLE);
                    }
                    break;
                // These two codes swap the view pair and show the current bitmap; animationSlide
                // starts animations only for SLIDE_NEXT and SLIDE_PREV.
                case SLIDE_LEFT_RIGHT:
                    animationSlide(mZoomView[mZoomViewCurrent],
                            R.anim.slide_right_in, SLIDE_LEFT_RIGHT, null);
                    break;
                case SLIDE_RIGHT_LEFT:
                    animationSlide(mZoomView[mZoomViewCurrent],
                            R.anim.slide_left_in, SLIDE_RIGHT_LEFT, null);
                    break;
            }
        }
    };


    /**
     * Starts the slideshow once: the first tick comes after 1 s and then every 6 s on the Timer
     * thread. On a check result of 0, a tick posts the step to the main thread so startSample runs
     * there. On -1 it records a pending next step for the reconnect listener, and any other result
     * skips the tick. A second call while mTimer exists does nothing.
     */
    private void startSlidePlay() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                	int result = connectionState();
                	if (result == 0) {
                		mHandler.post(new Runnable() {
                			@Override
                			public void run() {
                				startSample(++mPosition, SLIDE_NEXT);
                			}
                		});
					} else if (result == -1){
						mReConnectStateSilde = 1;
						mLastOperation = LAST_OPERATION.PLAY;
					}

                }
            }, 1000, TIME);
        }
    }

    
    /**
     * Stops the slideshow timer and drops the reference so startSlidePlay can create a new one; a
     * cancelled Timer cannot be scheduled again.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

	/**
	 * Hands the remote update to the HandlerThread after 200 ms, with the position in arg1 and the
	 * slide in arg2. RemoteHandler drops the message if mPosition has moved on by then, so rapid
	 * steps send only the last picture. Nothing is sent if the handler thread has not been
	 * started.
	 */
	private void sendRemoteMessage(int pos, int slide) {
		if (mRemoteHandler != null) {
			Message msg = mRemoteHandler.obtainMessage(REMOTE_ADAPTER, pos,
					slide);
			mRemoteHandler.sendMessageDelayed(msg, 200l);
		}
	}

    /**
     * Starts the background looper that runs remoteCompressImage; onCreate calls it before any
     * navigation can reach sendRemoteMessage.
     */
    private void startRemoteThread() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("HandlerThread");
            mHandlerThread.start();
            if (mRemoteHandler == null) {
                mRemoteHandler = new RemoteHandler(mHandlerThread.getLooper());
            }
        }
    }


    /**
     * Quitting the looper discards any REMOTE_ADAPTER messages still waiting on their delay.
     */
    private void stopHandleThread() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }

    }
    
    /**
     * Despite its name, this changes only the enabled state of the previous, next and slideshow
     * buttons; null buttons are skipped.
     */
    private void setWidgetsVisible(boolean enabled) {
    	setButtonEnable(mPrev, enabled);
    	setButtonEnable(mNext, enabled);
    	setButtonEnable(mSildePlay, enabled);
    }

    private void setButtonEnable(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }



    /**
     * Swaps the two image views: the index cycles 0, 1, 0, so the incoming view is always the
     * hidden one. The incoming view gets mShowBitmap with a fresh base matrix, any zoom cleared,
     * and is brought to the front. For SLIDE_NEXT the outgoing view moves 480 px left while the
     * incoming one enters from 480 px right; SLIDE_PREV mirrors this. When the outgoing animation
     * ends, its view is cleared and hidden, and the bitmap passed in is recycled unless it is the
     * placeholder mBitmap.
     */
    private boolean animationSlide(View view, int aniId, int slide,
            Bitmap bitmap) {
        final int current = mZoomViewCurrent;
        if (++mZoomViewCurrent == mZoomView.length) {
            mZoomViewCurrent = 0;
        }
        final int next = mZoomViewCurrent;
        Log.v(TAG, "======current::=" + current + ";next::=" + next);
        // Zoom from the previous picture must not carry over, because both views share suppMatrix.
        if (getScale() != 1) {
            suppMatrix.reset();
        }
        doubleCount = 0;
        mZoomView[next].setVisibility(View.VISIBLE);

        getBaseMatrix(mShowBitmap, baseMatrix);
        mZoomView[next].setImageBitmap(mShowBitmap);
        mZoomView[next].setImageMatrix(getImageViewMatrix());
        mZoomView[next].bringToFront();
        // Captured as final for the listener. Recycling waits until the slide-out ends because the
        // outgoing view still draws this bitmap.
        final Bitmap tmp = bitmap;
        if (SLIDE_NEXT == slide) {
            imageViewNextTranslate
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mZoomView[current].setImageBitmap((null));
                            mZoomView[current].setVisibility(View.GONE);
                            if (tmp != null && tmp != mBitmap) {
                                tmp.recycle();
                            }
                        }
                    });
            mZoomView[current].startAnimation(imageViewNextTranslate);
            mZoomView[next].startAnimation(imageViewNextTranslate2);
        } else if (SLIDE_PREV == slide) {
            imageViewPreTranslate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mZoomView[current].setImageBitmap((null));
                    mZoomView[current].setVisibility(View.GONE);
                    if (tmp != null && tmp != mBitmap) {
                        tmp.recycle();
                    }
                }
            });
            mZoomView[current].startAnimation(imageViewPreTranslate);
            mZoomView[next].startAnimation(imageViewPreTranslate2);
        }
        return true;
    }

    /**
     * The slide animations move a fixed 480 px whatever the screen width. findViews sets their 300
     * ms duration and fillAfter false, so each view returns to its laid-out place afterwards.
     */
    TranslateAnimation imageViewPreTranslate = new TranslateAnimation(0, 480, 0,
            0);
    TranslateAnimation imageViewPreTranslate2 = new TranslateAnimation(-480, 0,
            0, 0);
    TranslateAnimation imageViewNextTranslate = new TranslateAnimation(0, -480,
            0, 0);
    TranslateAnimation imageViewNextTranslate2 = new TranslateAnimation(480, 0,
            0, 0);

    private boolean mZoomGesture;
    /**
     * baseMatrix fits the bitmap into the view (see getBaseMatrix). suppMatrix holds user zoom,
     * pan and gesture rotation on top of it, and displayMatrix is their product, which is handed
     * to the view.
     */
    protected Matrix baseMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private Matrix suppMatrix = new Matrix();
    private int mImageShowHeight = 0;
    private int mImageShowWidth = 0;
    private RectF mTempSrc = new RectF();
    private RectF mTempDst = new RectF();
    /**
     * Number of 1.5x enlarge steps since the last reset; the narrow button counts it back down.
     */
    int doubleCount = 0;
    /**
     * Set by onDoubleTap and cleared at the end of the same onTouch call.
     */
    private boolean isDoubleTap = false;

    /**
     * Options of the current full decode, kept so startImageSample and onDestroy can call
     * requestCancelDecode on it.
     */
    private BitmapFactory.Options mOptions = new BitmapFactory.Options();

    /**
     * Last zoom input. After a pinch (SCALE), the next double tap or enlarge press resets to scale
     * 1 instead of zooming further.
     */
    private enum PREVIOUSOPERATION {
        SCALE, DOUBLE_TAP, CLICK, DEFAULT;
    }

    /**
     * Fits the whole bitmap inside the last measured view size, centred and with its aspect ratio
     * kept. Example: a 1000x500 bitmap in a 480x800 view scales by min(0.48, 1.6) = 0.48 to
     * 480x240 and moves down (800 - 240) / 2 = 280 px. A null bitmap leaves the matrix untouched.
     */
    private void getBaseMatrix(Bitmap bitmap, Matrix matrix) {
        if (bitmap != null) {
            float viewWidth = mImageShowWidth;
            float viewHeight = mImageShowHeight;
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            matrix.reset();
            mTempSrc.set(0, 0, width, height);
            mTempDst.set(0, 0, viewWidth, viewHeight);

            matrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.CENTER);
        }
    }

    /**
     * Recomputes the shared displayMatrix as base then supplementary and returns it; callers must
     * not keep it past the next call.
     */
    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    private PREVIOUSOPERATION mPrevOperation = PREVIOUSOPERATION.DEFAULT;

    /**
     * Rotates by a signed multiple of 90 degrees, from a button press (isBtnClick) or a finished
     * two-finger twist. The new total rotation is stored on the Image and in the media store,
     * while the shown bitmap is rotated by the normalized step alone. Example: stored 0 plus a
     * left press (-90) gives a total of 270 and a step of 270. Zoom is reset. On a check result of
     * 0 the total is sent, with the direction taken from the sign of the original degree. On -1,
     * only a button press is recorded for replay.
     */
    private void rotateImage(boolean isBtnClick, int degree) {
    	boolean isRightRotate = true;
    	if (degree > 0) {
    		isRightRotate = true;
    	} else {
    		isRightRotate = false;
    	}
    	
    	stopTimerPlay();
        int rotate = 0;
        Image image = getImage(mPosition);
        if (image != null) {
            rotate = image.getRotation();
        }
        Log.v(TAG, "=========degree:::=" + degree + ";rotate:::=" + rotate);
        rotate += degree;
        // Normalizing after the addition keeps the stored rotation in 0..359 and the bitmap step
        // non-negative.
        degree = (int) normalizePositive(degree);
        rotate = (int) normalizePositive(rotate);
        Log.v(TAG, "=========rotate:::=" + rotate + ";;degree::=" + degree);
        if (image != null) {
            image.setRotation(rotate);
            saveImageAngel(image, rotate);
        }

        Log.d(TAG, " rotateImage degree = " + degree + " rotate = " + rotate);
        mShowBitmap = Util.rotate(mShowBitmap, degree);
        getBaseMatrix(mShowBitmap, baseMatrix);
        suppMatrix.reset();
        doubleCount = 0;
        mZoomView[mZoomViewCurrent].setImageBitmap(mShowBitmap);
        mZoomView[mZoomViewCurrent].setImageMatrix(getImageViewMatrix());
        mZoomView[mZoomViewCurrent].setVisibility(View.VISIBLE);
		int state = connectionState();
        if (state == 0) {
        	sendRemoteRotate(isRightRotate, rotate);
        } else if (state == -1){
        	if (isBtnClick) {
        		bRightRotate = isRightRotate;
        		mLastRotate = rotate;
        		mLastOperation = LAST_OPERATION.ROTATE;
        	}
        }
    }
    
    /**
     * Sends the absolute rotation, not the step; the flag only chooses which of the two remote
     * calls carries it.
     */
    private void sendRemoteRotate(boolean bRightRotate, int rotate) {
        stopTimerPlay();
    	if (bRightRotate) {
        	mRemotePlay.sendRightRotate(rotate);
        } else {
        	mRemotePlay.sendLeftRotate(rotate);
        }
    }

    /**
     * Maps any angle into 0..359. A negative angle subtracts one more turn than its whole count:
     * -90 gives turns -1 and a result of 270, and -450 gives 270. An angle over 360 subtracts
     * whole turns: 450 gives 90 and 720 gives 0. Exactly 360 keeps turns at 0 and is then set to
     * 0; zero stays 0.
     */
    private float normalizePositive(float angleToRotate) {
        float normalizedAngle = 0;
        if (angleToRotate != 0) {
            float fullTurns = angleToRotate / 360;
            int turns = 0;
            if (angleToRotate < 0){        //与旋转方向有关，跟逆时针、顺时针无关
                turns = (int)(fullTurns-1);
            }
            else if (angleToRotate > 360){
                turns = (int)(fullTurns);
            }

            normalizedAngle = angleToRotate-(turns*360);
            if (normalizedAngle == 360){
                normalizedAngle = 0;
            }
        }

        return normalizedAngle;
    }

    /**
     * Writes the rotation to the ORIENTATION column of the row whose _id matches the image, and
     * sets bNeedUpdateInterface.
     */
    private void saveImageAngel(Image image, int rotation) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.ORIENTATION, rotation);
        bNeedUpdateInterface = true;
        getContentResolver()
                .update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values, "_id=?",
                        new String[] {String.valueOf(image.getId())});
    }


    /**
     * Attaches one touch listener to both views, so the twist state carries over between them,
     * then shows the placeholder with the current position's name.
     */
    private void loadBitmap() {
        ImageViewTouch imageViewTouch = new ImageViewTouch();
        mZoomView[0].setOnTouchListener(imageViewTouch);
        mZoomView[1].setOnTouchListener(imageViewTouch);
        sendMessage(SLIDE_CENTER, mPosition, mBitmap);
    }

    private void findViews() {
        mPrev = (ImageButton) findViewById(R.id.prevplay);
        mNext = (ImageButton) findViewById(R.id.nextplay);
        mClose = (ImageButton) findViewById(R.id.mini_stop);
        mLeftRotate = (ImageButton) findViewById(R.id.image_rotate_left);
        mRightRotate = (ImageButton) findViewById(R.id.image_rotate_right);
        mEnlarge = (ImageButton) findViewById(R.id.image_enlarge);
        mNarrow = (ImageButton) findViewById(R.id.image_narrow);
        mSildePlay = (ImageButton) findViewById(R.id.remoteplay);
        mImageNameTv = (TextView) findViewById(R.id.imagename);
        mPrev.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mLeftRotate.setOnClickListener(this);
        mRightRotate.setOnClickListener(this);
        mEnlarge.setOnClickListener(this);
        mNarrow.setOnClickListener(this);
        mSildePlay.setOnClickListener(this);
        imageViewPreTranslate.setDuration(300);
        imageViewPreTranslate.setFillAfter(false);
        imageViewPreTranslate2.setDuration(300);
        imageViewPreTranslate2.setFillAfter(false);
        imageViewNextTranslate.setDuration(300);
        imageViewNextTranslate.setFillAfter(false);
        imageViewNextTranslate2.setDuration(300);
        imageViewNextTranslate2.setFillAfter(false);
    }

    /**
     * Every lookup in this screen goes through this shared list held by ImageGridActivity.
     */
    private IImageList getCurrentMap() {
        return ImageGridActivity.getCurrentMap();
    }

    /**
     * Returns null when the list is missing, when the position is outside 0..count-1, or when the
     * entry is null; otherwise it returns the entry cast to Image.
     */
    private Image getImage(int position) {
        IImageList mMap = getCurrentMap();
        if (mMap == null || position > mMap.getCount() - 1 || position < 0) {
            return null;
        }
        IImage iImage = mMap.getImageAt(position);
        if (iImage == null) {
            return null;
        }
        return (Image) iImage;
    }

	/**
	 * Formats "name (n/total)", taking the name from position and the counter from mPosition + 1.
	 * Example: name a.jpg, mPosition 4 and 20 images give "a.jpg (5/20)". Returns null when
	 * position has no image.
	 */
	private String getImageName(int position) {
		String result = null;
		Image image = getImage(position);
		if (image != null) {
			String name = image.getDisplayName();
			result = String.format("%s (%s/%s)", name, (mPosition + 1),
					getCurrentMap().getCount());
		}
		return result;
	}

    /**
     * Selecting the text view lets a marquee scroll a long name.
     */
    private void setTextName(String name) {
        mImageNameTv.setText(name);
        mImageNameTv.setSelected(true);
    }

    /**
     * Sends 265 for SLIDE_PREV and 264 otherwise; the same code sits in the upper bits of the path
     * string.
     */
    private void slideRemotePlay(int pos, int slide) {
        int action = (slide == SLIDE_PREV) ? 265 : 264;
                mRemotePlay.showRemotePhoto(createPathArray(pos, slide), action);
    }

    /**
     * Used for SLIDE_CENTER. Passes the path and the rotation of the image at mPosition (not pos)
     * to startRemoteApp4Installation.
     */
    private void startIntentRemotePlay(int pos, int slide) {
			Image image =  getImage(mPosition);
			int rotate = image.getRotation();
			mRemotePlay.startRemoteApp4Installation(this, createPathArray(pos, slide),rotate);
	}

    /**
     * Clamps pos into 0..max and stores the result in mPosition as a side effect. Example: pos 25
     * with max 19 returns 19 and sets mPosition to 19.
     */
    private int getArrayBoundIndex(int pos, int max) {
        if (pos < 0) {
            mPosition = 0;
        } else if (pos > max) {
            mPosition = max;
        } else {
            mPosition = pos;
        }
        return mPosition;
    }

    /**
     * Builds the remote command: a numeric command, the separator character, then the HTTP
     * location of the image. IMAGE_NUM is 1, so there is one location. The command is 263 for
     * SLIDE_CENTER, 265 for SLIDE_PREV and 264 otherwise. When the image exists, the command is
     * shifted left 12 bits with the rotation in the low bits; next with rotation 90 gives 264 *
     * 4096 + 90 = 1081434. Synchronized because the handler thread and both compress threads reach
     * it and share mPathCache.
     */
    private synchronized String createPathArray(int pos, int slide) {
    	int command = 263;
    	if (slide == SLIDE_CENTER) {
    		command = 263;
    	} else {
    		command = (slide == SLIDE_PREV) ? 265 : 264;
    	}
        int max = getCurrentMap().getCount() - 1;
        // Clamping also moves mPosition, so an out-of-range pos snaps the shown index to the end
        // of the list.
        int tempPos = getArrayBoundIndex(pos, max);
        newStringCache();
        Image image =  getImage(tempPos);
        if (image != null) {
            int rotate = image.getRotation();
            // low 12 bits carry the rotation
            command =  (command << 0x0C) | (rotate & 0xFFF);
            
        }
        mPathCache.append(command);
        mPathCache.append('\u2640');
        // Further locations would go forward for centre and next and backward for previous; with
        // IMAGE_NUM at 1, both loops add only the image at tempPos.
        if (slide == SLIDE_CENTER || slide == SLIDE_NEXT) {
			for (int i = 0; i < IMAGE_NUM; i++) {
				createPath(getImage(tempPos + i));
				if (i < IMAGE_NUM - 1) {
					mPathCache.append('\u2640');
				}
			}
		} else {
			for (int i = 0; i < IMAGE_NUM; i++) {
				createPath(getImage(tempPos -  i));
				if (i < IMAGE_NUM - 1) {
					mPathCache.append('\u2640');
				}
			}
		}
		mPathCache.trimToSize();
		return mPathCache.toString();
	}

    private String tok;

    private void createPath(Image image) {
        if (image != null && image.getCompressPath() != null) {
            mPathCache.append("http://");
            mPathCache.append(PicUtils.getIpAddress(this));
            mPathCache.append(":");
            mPathCache.append(FileUtils.HTTPSERVER_PORT);
            if (mRemoteVersionInt >= MIN_VERSION) {
                mPathCache.append("{");
                mPathCache.append(image.getCompressPath());
                mPathCache.append("}");
            } else {
                StringTokenizer st = new StringTokenizer(
                        image.getCompressPath(), "/ ", true);
                while (st.hasMoreTokens()) {
                    tok = st.nextToken();
                    if (tok.equals("/")) {
                        mPathCache.append("/");
                    } else if (tok.equals(" ")) {
                        mPathCache.append("%20");
                    } else {
                        try {
                            mPathCache.append(URLEncoder.encode(tok, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }

            mPathCache.append("::");
            long compresssize = image.getCompressSize();
            if (compresssize > 0) {
                mPathCache.append(compresssize);
            } else {
                mPathCache.append(image.getSize());
            }
        }
    }

    /**
     * Posts to mHandler, so callers on any thread have the UI work run on the main thread.
     */
    private void sendMessage(int what, int arg1, Object object) {
		Message msg = mHandler.obtainMessage(what, arg1, 0, object);
		msg.sendToTarget();
	}

    /**
     * Centre opens the remote app with the picture, and next and previous send a step command;
     * other slide values do nothing.
     */
    private void startRemotePlay(int pos, int slide) {
        switch (slide) {
            case SLIDE_CENTER:
                startIntentRemotePlay(pos, slide);
                break;
            case SLIDE_NEXT:
            case SLIDE_PREV:
                slideRemotePlay(pos, slide);
        }
    }

    /**
     * Thumbnail request for the worker thread: the image plus the slide code to post it with.
     */
    private class Sample {
        Image image;
        int slide;
    }

    /**
     * Main entry for showing a position. A position out of range is only clamped into mPosition. A
     * valid one records its index on the image, queues the remote update and shows the thumbnail,
     * either directly or through the worker queue. In every case a full decode of mPosition is
     * scheduled. Example: at the last of 20 images, ++mPosition gives 20, which is clamped to 19,
     * and only image 19 is decoded again.
     */
    private void startSample(int pos, int slide) {
    	 if (suppMatrix != null) {
    		 suppMatrix.reset();
    		 doubleCount = 0;
    	 }
        IImageList map = getCurrentMap();
        if (pos < 0) {
            mPosition = 0;
        } else if (pos > map.getCount() - 1) {
            mPosition = map.getCount() - 1;
        } else {
            Image image = getImage(pos);
            if (image != null) {
                image.setPos(pos);
                sendRemoteMessage(pos, slide);
                Bitmap bitmap = image.miniThumbBitmap();
                // A thumbnail whose row width matches the placeholder's is treated as the
                // placeholder and goes through the worker queue instead of being posted.
                if (bitmap == null || bitmap.isRecycled()
                        || (bitmap.getRowBytes() == mBitmap.getRowBytes())) {
                    Sample sam = new Sample();
                    sam.image = image;
                    sam.slide = slide;
                    synchronized (mSampleRequest) {
                        mSampleRequest.add(sam);
                        mSampleRequest.notifyAll();
                    }
                } else {
                    // A centre request is posted as SLIDE_NEXT, so the thumbnail slides in like a
                    // forward step.
                    sendMessage((slide == SLIDE_CENTER) ? SLIDE_NEXT : slide,
                            pos, bitmap);
                }
            }
        }
        startImageSample(mPosition);

    }

    /**
     * Runs on the sample Timer thread. Files up to 300 KB (307200 bytes) are decoded whole. Larger
     * files go through ImageSampleUtils.fitSizeImg with mOptions, so a newer navigation can cancel
     * that decode. The result is rotated by the stored angle and posted with the given slide;
     * startImageSample always passes SLIDE_CENTER, which replaces the thumbnail without animation.
     * On an out-of-memory error nothing is posted and the thumbnail stays.
     */
    private void newSampleTask(final int pos, int slide) {
        // A fresh Options object per task means cancelling the previous decode does not touch this
        // one.
        mOptions = new BitmapFactory.Options();
        mOptions.inJustDecodeBounds = true;
        Image image = getImage(pos);
        String path = (image != null) ? image.getPath() : null;
        if (path != null) {
            File file = new File(path);
            if (file != null && file.isFile()
                    && file.length() <= (300 * 1024)) {
            	Bitmap bmp;
				try {
					bmp = BitmapFactory.decodeFile(path);
					if (bmp != null) {
						bmp = Util
								.rotate(bmp, image.getRotation());
						sendMessage(slide, pos, bmp);
					}
				} catch (OutOfMemoryError oom) {
					System.gc();
					oom.printStackTrace();
				}
            } else {
					try {
						Bitmap bp = ImageSampleUtils.fitSizeImg(this, path, 3,
								mOptions);
						if (bp != null) {
							bp = Util.rotate(bp, image.getRotation());
							sendMessage(slide, pos, bp);
						}
					} catch (OutOfMemoryError e) {
						System.gc();
						e.printStackTrace();
					}
            }
        }
    }
    
    /**
     * Debounces the full decode. Any pending timer is cancelled along with the decode running on
     * the previous Options, then a new one-shot timer decodes pos after TIME_DELAY.
     */
    private void startImageSample(final int pos) {
        if (mSampleTimer != null) {
            if (mOptions != null) {
                mOptions.requestCancelDecode();
                Log.v(TAG, "=====newSampleTask===cancelDecode the bitmap");
            }
            mSampleTimer.purge();
            mSampleTimer.cancel();
            mSampleTimer = null;
        }

        mSampleTimer = new Timer();
        mSampleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                newSampleTask(pos, SLIDE_CENTER);
            }
        }, TIME_DELAY);
    }

    /**
     * Called before every manual action so the slideshow does not keep stepping under the user; it
     * does nothing when the slideshow is off.
     */
    private void stopTimerPlay() {
        if (isSlidePlay) {
            sendMessage(CHANGE_PLAY, R.drawable.media_play_blend,
                    (null));
            cancelTimer();
            isSlidePlay = false;
        }

    }
    
    /**
     * Steps back only when the connection check returns 0. On -1 the step is recorded as a pending
     * PLAY in direction 2 and mPosition is left as it is, so sendRemotePlayAfterReconnection steps
     * from it.
     */
    private void playPrev() {
        stopTimerPlay();
    	int result = connectionState();
    	if (result == 0) {
    		playNextOrPrev(--mPosition, SLIDE_PREV) ;
    	} else if(result == -1){
    		mReConnectStateSilde = 2;
    		mLastOperation = LAST_OPERATION.PLAY;
    	}
    }
    
    /**
     * Callers act on a result of 0, record the operation for replay on -1, and ignore any other
     * value.
     */
    private int connectionState() {
    	return ConnectionTools.getInstance(getApplicationContext()).checkConnection(ViewImageActivity.this, "tag_image");
    }

    /**
     * Shows pos and passes it, with its display name, to sendRemotePlayUIBroadcast.
     */
    private void playNextOrPrev(int pos, int slide) {
    	startSample(pos , slide);
    	ConnectionTools.getInstance(ViewImageActivity.this).sendRemotePlayUIBroadcast(pos, 2, getImageName(pos),false,0);
    }
    
    private void playNext() {
        stopTimerPlay();
    	int result = connectionState();
    	if (result == 0) {
    		playNextOrPrev(++mPosition, SLIDE_NEXT);
    	} else if(result == -1){
    		mReConnectStateSilde = 1;
    		mLastOperation = LAST_OPERATION.PLAY;
    	}
    }
    
    /**
     * Toggles the slideshow; the icon swap goes through mHandler like every view update that
     * starts on a timer.
     */
    private void play() {
        if (!isSlidePlay) {
            sendMessage(CHANGE_PLAY, R.drawable.media_pause_blend,
                    (null));
            startSlidePlay();
            isSlidePlay = true;
        } else {
            stopTimerPlay();
        }
    }
    
    private void setEnable(View view , boolean enable) {
    	if (view != null) {
    		view.setEnabled(enable);
    	}
    }
    
    private void setButtonEnable(boolean bThirdApp) {
        if (bThirdApp) {
        	setEnable(mPrev, false);
        	setEnable(mNext, false);
        	setEnable(mLeftRotate, false);
        	setEnable(mRightRotate, false);
        	setEnable(mEnlarge, false);
        	setEnable(mNarrow, false);
        	setEnable(mSildePlay, false);
        } else {
	        	setEnable(mPrev, true);
	        	setEnable(mNext, true);
	        	setEnable(mLeftRotate, true);
	        	setEnable(mRightRotate, true);
	        	setEnable(mEnlarge, true);
	        	setEnable(mNarrow, true);
	        	setEnable(mSildePlay, true);
        }
    }
    
    /**
     * Leaves the remote view at once when the check returns 0, or records STOP so the reconnect
     * listener calls stopDelay later.
     */
    private void stop() {
        stopTimerPlay();
        int state = connectionState();
        if (state == 0) {
            stopDelay();
        } else if (state == -1) {
        	mLastOperation = LAST_OPERATION.STOP;
		}
    }
    
    /**
     * Tells the remote side to exit the picture, switches the parent tab host to its first tab and
     * clears the pending-intent record. The parent activity must be a TabActivity for the cast to
     * hold.
     */
    private void stopDelay() {
    		stopTimerPlay();
            mRemotePlay.exitRemoteImage();
            TabActivity ta = (TabActivity) getParent();
            ta.getTabHost().setCurrentTab(0);
            Main.goBack("tag_image");
            ConnectionTools.getInstance(ViewImageActivity.this).setPendingIntentActivity(0, -1, null);
            ConnectionTools.getInstance(ViewImageActivity.this).setPendingIntentActivityChangByUser(true);
    }

    /**
     * Every action stops the slideshow first, either here or inside the method it calls.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {

            case R.id.prevplay:
            	playPrev();
                break;
            case R.id.nextplay:
            	playNext();
                break;
            case R.id.remoteplay:
            	play();
                break;
            case R.id.image_rotate_left:
                stopTimerPlay();
                rotateImage(true, -90);
                break;
            case R.id.image_rotate_right:
                stopTimerPlay();
                rotateImage(true, 90);
                break;
            case R.id.image_enlarge:
                stopTimerPlay();
                // After a pinch, the enlarge button returns to scale 1; otherwise it zooms 1.5x
                // about the view centre.
                if (PREVIOUSOPERATION.SCALE.equals(mPrevOperation)) {
                    doubleZoom(true, mZoomView[mZoomViewCurrent].getWidth() / 2, mZoomView[mZoomViewCurrent].getHeight() / 2, true);
                } else {
                    doubleCount++;
                    doubleZoom(true, mZoomView[mZoomViewCurrent].getWidth() / 2, mZoomView[mZoomViewCurrent].getHeight() / 2, false);
                }
                mPrevOperation = PREVIOUSOPERATION.CLICK;
                break;
            case R.id.image_narrow:
                stopTimerPlay();
                if (PREVIOUSOPERATION.SCALE.equals(mPrevOperation)) {
                    doubleZoom(true, mZoomView[mZoomViewCurrent].getWidth() / 2, mZoomView[mZoomViewCurrent].getHeight() / 2, true);
                } else {
                    // Undoes one enlarge step about the centre, landing on exactly 1 if dividing
                    // would go below it. Example: at 2.25 with doubleCount 2, dividing by 1.5
                    // gives 1.5 and doubleCount 1. At 1.2, dividing would give 0.8, so the scale
                    // is set to 1 instead.
                    if (doubleCount > 1) {
                        float cx = mZoomView[mZoomViewCurrent].getWidth() / 2f;
                        float cy = mZoomView[mZoomViewCurrent].getHeight() / 2f;
                        Matrix tmp = new Matrix(suppMatrix);
                        tmp.postScale(1 / SCALE_RATE, 1 / SCALE_RATE, cx, cy);
                        if (getScale(tmp) < 1) {
                            suppMatrix.setScale(1f, 1f, cx, cy);
                        } else {
                            suppMatrix.postScale(1 / SCALE_RATE, 1 / SCALE_RATE, cx, cy);
                        }
                        mZoomView[mZoomViewCurrent].setImageMatrix(getImageViewMatrix());
                        center(true, true);
                        doubleCount--;
                    } else if (getScale() > 1) {
                        float remoteScale = 1 / getScale();
                        suppMatrix.postScale(remoteScale, remoteScale,
                                mZoomView[mZoomViewCurrent].getWidth() / 2,
                                mZoomView[mZoomViewCurrent].getHeight() / 2);
                        mZoomView[mZoomViewCurrent]
                                .setImageMatrix(getImageViewMatrix());
                        center(true, true);
                    }
                    // The resulting scale is sent as an integer times 100000, so 1.5 becomes
                    // 150000.
                    mRemotePlay
                    		.sendZoomOut(Math.round(getScale() * 100000.0f));
                }
                mPrevOperation = PREVIOUSOPERATION.CLICK;
                break;
            case R.id.mini_stop:
            	stop();
                break;
        }
    }

    /**
     * Applies a new request when the activity resumes with IS_NEW_PICTURE set. A picture shared
     * from another app shows the placeholder with the shared name at position -1. Otherwise the
     * current mPosition is shown again and announced, unless the third-party flag is still set, in
     * which case only the flag is cleared.
     */
    private void setCurrentIntent(Intent intent) {
    	if (intent != null) {
			  if (ImageUtils.getInstance(this).isThirdToRemote() && is_New_Picture_Third) {
				  stopTimerPlay();
	    		  Bitmap bitmap = BitmapFactory.decodeResource(
	                        getResources(), R.drawable.image_bg);
	    		  mThirdPartyName = ImageUtils.getInstance(this).getStringName();
                  if (suppMatrix != null) {
                      suppMatrix.reset();
                      doubleCount = 0;
                  }
	    		  sendMessage(SLIDE_CENTER, -1, bitmap);
	    		  is_New_Picture_Third = false;
	    		  Log.d(TAG, " setCurentIntent name mThirdPartyName = " + mThirdPartyName);
	    	  } else {
	    		  Log.d(TAG, " setCurentIntent mPosition = " + mPosition);
	    		  if (!is_New_Picture_Third) {
		    		  stopTimerPlay();
                      ConnectionTools.getInstance(this).sendRemotePlayUIBroadcast(mPosition, 2,getImageName(mPosition),false,R.drawable.media_play_blend);
		    		  startSample(mPosition, SLIDE_CENTER);
	    		  } else {
	    			  is_New_Picture_Third = false;
	    		  }
	    	  }
    	}
    }

    /**
     * The window feature must be requested before setContentView, and the views use
     * ScaleType.MATRIX so setImageMatrix takes effect. The remote and sample threads start before
     * any navigation can reach them. The partial wake lock is not reference counted, so one
     * release frees it; the Wi-Fi lock is reference counted and is acquired only when not already
     * held. The remote version read at the end selects the path format and touch forwarding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRemotePlay = RemotePlay.getInstance();
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(this,
            new MyScaleGestureListener());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.image_bg);
        setContentView(R.layout.image_remote_control);
        mZoomView[0] = (ImageView) findViewById(R.id.zoomView);
        mZoomView[1] = (ImageView) findViewById(R.id.zoomView2);
        mZoomView[0].setScaleType(ImageView.ScaleType.MATRIX);
        mZoomView[1].setScaleType(ImageView.ScaleType.MATRIX);
        startRemoteThread();
	    startSampleThread();
        ImageListUtils.setContentResolver(getContentResolver());
        findViews();
        loadBitmap();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (mWakeLock == null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        getClass().getName());
                mWakeLock.setReferenceCounted(false);
            }
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if(wm!=null) {
            if(mWifiLock==null) {
                mWifiLock = wm.createWifiLock("WifiService");
                mWifiLock.setReferenceCounted(true);
            }
            if(!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        }
        mRemoteVersionInt = RemotePlay.getInstance().getRemoteVersionIntByPackageName("com.solletia.nscreen.adapter.media");
        mLastOperation = LAST_OPERATION.DEFAULT;
    }
    
    /**
     * Clears the replay state; mLastOperation is static, so without this it would carry into the
     * next instance.
     */
    private void resetLastOperation() {
    	mLastRotate = 0;
    	mLastOperation = LAST_OPERATION.DEFAULT;
    }

    /**
     * Registers this screen's listener under tag_image on every onResume. On a successful
     * reconnection the recorded operation is replayed, and both DEFAULT and PLAY resume stepping.
     * On failure the slideshow stops and a toast is shown. Either way the record is cleared
     * afterwards, so each blocked action is replayed at most once.
     */
    private void registerReConnection() {

        ConnectionTools.getInstance(this).setDeviceConnectResultListener(new ConnectionTools.DeviceConnectResultListener() {

			@Override
			public void OnConnectResult(boolean result, String tag) {
				Log.d(TAG, " OnConnectResult result " + result + " tag " + tag);
				if ("tag_image".equals(tag)) {
					if (result) {
						if (mLastOperation.equals(LAST_OPERATION.PLAY)) {
							sendRemotePlayAfterReconnection();
						} else if (mLastOperation.equals(LAST_OPERATION.ROTATE)) {
							sendRemoteRotate(bRightRotate, mLastRotate);
						} else if (mLastOperation.equals(LAST_OPERATION.ZOOM)) {
							// Zoom is replayed from the current scale, not from a stored value.
							sendRemoteZoomIn(Math.round(getScale() * 100000.0f));
						} else if (mLastOperation.equals(LAST_OPERATION.STOP)) {
							stopDelay();
						} else {
							sendRemotePlayAfterReconnection();
						}
					} else {
						stopTimerPlay();
						Main.showGlobalToast(ViewImageActivity.this,
								getString(R.string.no_connection));
					}
					mLastOperation = LAST_OPERATION.DEFAULT;
				}
			}
		}, "tag_image");
    }
    
    /**
     * Replays the blocked step and shows it. mReConnectStateSilde is not cleared here, so a later
     * PLAY or DEFAULT replay uses the same direction. Example: mPosition 4 with value 2 shows
     * position 3 as SLIDE_PREV.
     */
    private void sendRemotePlayAfterReconnection() {
		int pos = mPosition;
		// mReConnectStateSilde holds 1 (SLIDE_NEXT) or 2 (SLIDE_PREV), or 0 when nothing was
		// recorded, which is treated as 3. A value of 1 steps forward, and any other value except
		// 3 steps back. The same value is then used as the slide for playNextOrPrev.
		int slide = (mReConnectStateSilde == 0) ? SLIDE_CENTER : mReConnectStateSilde;
		if (slide != SLIDE_CENTER) {
			if (slide == 1) {
				mPosition = pos +1;
			} else {
				mPosition = pos - 1;
			}
			pos = mPosition;
		}
		playNextOrPrev(pos,slide);
    }

    /**
     * Resets the compress trackers to -1 so they match no position until a new request arrives.
     * The intent is applied again only when the screen is on and IS_NEW_PICTURE is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mCurrentPos = -1;
        mPreCompressPos = -1;
        if(!isScreenOff && IS_NEW_PICTURE){
            Music_Video.clearRemotePlayRecord();
            setCurrentIntent(getIntent());
            IS_NEW_PICTURE = false;
        }
        registerReConnection();
    }


    /**
     * Starts the worker loop in run(); it lasts until onDestroy.
     */
    private void startSampleThread() {
        mSampleThread = new Thread(this);
        mSampleThread.start();
    }

    /**
     * Clears the loop flag first, then interrupts, so a wait() inside run() returns and the loop
     * sees the flag.
     */
    private void stopSampleThread() {
        mDoneSample = false;
        if (!mSampleThread.isInterrupted()) {
            mSampleThread.interrupt();
            mSampleThread = null;
        }
    }

    /**
     * While the keyguard is showing, the slideshow keeps running; any other pause stops it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isScreenLocked()){
            stopTimerPlay();
        }
    }

    /**
     * Tracks screen on and off so onResume does not apply the intent again while the screen is
     * off.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                isScreenOff = true;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                isScreenOff = false;
            }

        }
    };
    private boolean isScreenOff = false;
    private boolean isScreenLocked(){
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Returns true when the keyguard is restricting input.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Empties and drops the path buffer; newStringCache creates it again for the next command.
     */
    private void releaseCache() {
        if (mPathCache != null) {
        	mPathCache.delete(0, mPathCache.length());
        	mPathCache = null;
        }
    }
    
    /**
     * Creates the buffer on first use with a capacity of 1460 characters, or empties it for reuse;
     * delete clamps its end to the current length.
     */
    private void newStringCache() {
    	if (mPathCache == null) {
    		try {
        		mPathCache = new StringBuilder(CACHE_SIZE);
			} catch (Exception e) {
				System.gc();
				mPathCache = new StringBuilder(CACHE_SIZE);
			}
    	} else {
    		mPathCache.delete(0, CACHE_SIZE);
    	}
    }

    /**
     * Unregisters the receiver (unregistering one that is not registered throws, hence the catch).
     * It then stops the slideshow and any pending decode, and frees the path buffer. After that it
     * stops the sample, compress and handler threads, deletes the compressed-copy folder, releases
     * both locks and recycles the placeholder. resetLastOperation runs last.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        stopTimerPlay();
        if (mSampleTimer != null) {
            if (mOptions != null) {
                mOptions.requestCancelDecode();
            }
            mSampleTimer.cancel();
            mSampleTimer = null;
        }
        releaseCache();
        stopSampleThread();
        stopThread();
        stopHandleThread();
        if (mSaveFilePath != null){
            QVODImageUtil.delAllFile(mSaveFilePath);
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
        super.onDestroy();
        resetLastOperation();
    }

    /**
     * Reads one entry of a 3x3 matrix through mMatrixValues, which is reused on every call rather
     * than allocated.
     */
    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    /**
     * Horizontal scale entry; when suppMatrix also holds a gesture rotation, this entry is the
     * scale times the cosine of the angle.
     */
    protected float getScale(Matrix matrix) {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    protected float getScale() {
        return getScale(suppMatrix);
    }

    /**
     * Multiplies the current zoom by scale about the given point, so scale is relative: 1.5
     * applied at 2.0 gives 3.0.
     */
    protected void zoomTo(ImageView iv, float scale, float centerX, float centerY) {
        suppMatrix.postScale(scale, scale, centerX, centerY);
        iv.setImageMatrix(getImageViewMatrix());
    }


    private final float[] mMatrixValues = new float[9];

    /**
     * Touch listener shared by both image views. It detects a two-finger twist itself, feeds every
     * event to the tap/fling and pinch detectors, and forwards touches to the remote side. The
     * twist snaps to a 90-degree step when the second finger lifts.
     */
    private class ImageViewTouch implements View.OnTouchListener {
        private static final int NORMAL = 0x00;//普通模式
        private static final int ROTATE = 0x02;//旋转模式

        /**
         * lastAngel is the angle already applied to suppMatrix during this twist; totalAngle sums
         * those steps.
         */
        private int lastAngel = 0;
        private int totalAngle = 0;
        private int mode = NORMAL;
        private float startDis;
        private PointF midPoint;
        private double startAngle;
        /**
         * Snap targets used by convertAngle.
         */
        private int[] rotate = {90,180,270,360};

        @Override
        public boolean onTouch(View v, MotionEvent me) {
        	// Any touch stops the slideshow.
        	stopTimerPlay();
            boolean isRotateTouch = false; // 如果正在旋转，其他操作不支持
            switch (me.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                	// A new gesture re-enables the tap/fling detector, which is bypassed while a
                	// pinch is running.
                	mZoomGesture = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (mode == ROTATE) {// 判断是否是 旋转模式
                        float endDis = distance(me);
                        // Angle change since the twist began, in degrees. The matrix is updated
                        // only when it differs from the last applied angle by more than 5 degrees
                        // and the fingers are over 10 px apart, which filters jitter.
                        int trunAngel = (int) (angle(me) - startAngle);
                        if (endDis > 10f) {
                            int rotateAngel = trunAngel - lastAngel;
                            if (Math.abs(rotateAngel) > 5) {
                                suppMatrix.postRotate(rotateAngel, midPoint.x, midPoint.y);
                                lastAngel = trunAngel;
                                totalAngle += rotateAngel;
                                isRotateTouch = true;
                            }
                        }
                    }
                }
                break;
                // Exactly two fingers start a twist. The midpoint is set only when they are more
                // than 10 px apart, and the rotation pivots on it.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (me.getPointerCount() > 1) {
                        if (me.getPointerCount() <= 2) {
                            mode = ROTATE;
                            totalAngle = 0;
                            startDis = distance(me);
                            startAngle = angle(me);
                            if (startDis > 10f) {
                                midPoint = mid(me);
                            }
                            isRotateTouch = true;
                        }
                    }
                    break;
                // When one of two fingers lifts, the twist snaps. A nonzero snap becomes a real
                // rotateImage call with the twist's sign; a zero snap undoes the visual rotation
                // about the same midpoint.
                case MotionEvent.ACTION_POINTER_UP:
                    if (me.getPointerCount() > 1) {
                        if (me.getPointerCount() <= 2) {
                            mode = NORMAL;
                            lastAngel = 0;
                            int angle = convertAngle(totalAngle);
                            if (angle != 0) {
                            	rotateImage(false, totalAngle > 0 ? angle : -angle);
                            } else {
                            	suppMatrix.postRotate(-totalAngle, midPoint.x, midPoint.y);
                            }
                            Log.v(TAG, "==============angle::="  + angle);
                        }
                    }
                    break;
            }
            // The scale detector sees every event; the tap/fling detector sees them only while no
            // pinch is running.
            if (!mZoomGesture) {
                mGestureDetector.onTouchEvent(me);
            }
            mScaleGestureDetector.onTouchEvent(me);
            if (!isRotateTouch || !isDoubleTap) {
                // Forwarded only for remote version 47 and up, and only for points inside the
                // view. setLocation rewrites this same event after both detectors have read it.
                // Example: a touch at x = 360 on a 720 px wide view goes out as x = 640.
                if (mRemoteVersionInt >= 47 && me.getX() <= v.getWidth() && me.getY() <= v.getHeight()
                        && me.getX() >=0 && me.getY() >=0) {
                    // map the touch point onto a 1280x720 remote screen
                    float px = me.getX()/v.getWidth()*1280.0f;
                    float py = me.getY()/v.getHeight()*720.0f;
                    me.setLocation(px,py);
                    PeerClientAdapter.getInstance(getApplicationContext()).sendMotionEvent(me);
                }
            }

            if (isDoubleTap) {
                isDoubleTap = false;
            }
            // Returning true keeps the rest of the gesture coming to this listener.
            return true;
        }

        /**
         * Snaps a twist to 0, 90, 180, 270 or 360 by its size. Within 45 degrees below a target it
         * rounds up to that target; otherwise it rounds down to the previous one. Examples: 50
         * gives 90, 100 gives 90, 140 gives 180 and 30 gives 0. Above 360 no target matches and
         * the result is 0.
         */
        private int convertAngle(int totalAngle){
            int resultAngle = 0;
            int temp= Math.abs(totalAngle);
            for (int i=0;i<rotate.length;i++){
                if (temp>rotate[i]){
                    continue;
                }
                //向右补齐90度动画效果
                if (temp>=rotate[i]-45){
                    resultAngle = rotate[i];
                }else {
                    if (i!=0) {
                        resultAngle = rotate[i - 1];
                    }
                }
                break;
            }
            return resultAngle;
        }
        /**
         * Distance between the first two pointers; the event must hold at least two.
         */
        private float distance(MotionEvent me) {
            float x = me.getX(1) - me.getX(0);
            float y = me.getY(1) - me.getY(0);
            return FloatMath.sqrt(x * x + y * y);
        }

        private PointF mid(MotionEvent me) {
            float midx = (me.getX(1) + me.getX(0)) / 2;
            float midy = (me.getY(1) + me.getY(0)) / 2;
            return new PointF(midx, midy);
        }

        /**
         * Direction from the second pointer to the first, in degrees from -180 to 180.
         */
        private double angle(MotionEvent event) {
            double delta_x = (event.getX(0) - event.getX(1));
            double delta_y = (event.getY(0) - event.getY(1));
            double radians = Math.atan2(delta_y, delta_x);
            float angle = (float) Math.toDegrees(radians);
            Log.v("angle", "===========angle:::=" + angle);
            return  angle;
        }


    }

    /**
     * Shifts the zoomed image and updates the view at once.
     */
    protected void panBy(ImageView iv, float dx, float dy) {
        postTranslate(dx, dy);
        iv.setImageMatrix(getImageViewMatrix());
    }

    protected void postTranslate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
    }

    protected void zoomToPoint(ImageView iv, float scale, float pointX,
            float pointY) {
        zoomTo(iv, scale, pointX, pointY);
    }

    /**
     * Either zooms in by 1.5x about (x, y), or returns to scale 1. It returns to 1 when
     * notOrignalScale is set or when doubleCount has passed DEFAULT_MAX_SCALE; callers increment
     * doubleCount first, so the fifth step in a row resets. The reset divides by the current scale
     * and centres again: at 2.25 it post-scales by about 0.444. The resulting scale goes to the
     * remote side when the check returns 0; on -1 only button presses are recorded for replay.
     */
    protected void doubleZoom(boolean isBtnClick, float x, float y, boolean notOrignalScale) {
        Log.v(TAG, "======onDoubleTap==getScale:::=" + getScale()
                + ":doubleCount::=" + doubleCount);
                if (notOrignalScale || doubleCount > DEFAULT_MAX_SCALE) {
					doubleCount = DEFAULT_SCALE_INIT;
					float remoteScale = 1 / getScale();
					suppMatrix
							.postScale(
									remoteScale,
									remoteScale,
									mZoomView[mZoomViewCurrent].getWidth() / 2,
									mZoomView[mZoomViewCurrent].getHeight() / 2);
					mZoomView[mZoomViewCurrent]
							.setImageMatrix(getImageViewMatrix());
					center(true, true);
                } else {
                zoomToPoint(mZoomView[mZoomViewCurrent], SCALE_RATE, x, y);
                }
        int state = connectionState();
        if (state == 0) {
        	sendRemoteZoomIn(Math.round(getScale() * 100000.0f));
        }  else if (state == -1){
        	if (isBtnClick) {
        		mLastOperation = LAST_OPERATION.ZOOM;
            }
        }
    }
    
    /**
     * Also stops the slideshow, since reconnect replays call this directly.
     */
    private void sendRemoteZoomIn(int arg1) {
        stopTimerPlay();
    	mRemotePlay.sendZoomIn(arg1);
    }

    /**
     * Pulls the image back into the view after zoom or pan, one axis at a time. An image smaller
     * than the view is centred; otherwise any gap at the top/left or bottom/right edge is closed.
     * Example: view height 800, mapped height 600 at top 50 gives deltaY = (800 - 600) / 2 - 50 =
     * 50, moving the top to 100. The shift is added to suppMatrix.
     */
    protected void center(boolean horizontal, boolean vertical) {
        if (mShowBitmap == null) {
            return;
        }
        Matrix m = getImageViewMatrix();
        RectF rect = new RectF(0, 0, mShowBitmap.getWidth(),
                mShowBitmap.getHeight());
        m.mapRect(rect);
        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;
        if (vertical) {
            int viewHeight = mImageShowHeight;
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = mZoomView[mZoomViewCurrent].getHeight() - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = mImageShowWidth;
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        Log.v(TAG, "========deltax:::=" + deltaX + ";deltaY:::=" + deltaY);
        postTranslate(deltaX, deltaY);
        mZoomView[mZoomViewCurrent].setImageMatrix(getImageViewMatrix());
    }

    /**
     * Pixel slack for the edge tests in centerScroll.
     */
    private static final int DELTA_RANGE = 5;
    /**
     * Number of qualifying flings in a row while zoomed; -1 means none.
     */
    private int scrollCount = -1;

    /**
     * Decides whether a fling on a zoomed image may change pictures. A fling qualifies if the
     * image is at most 5 px wider than the view, or its left edge is at most 5 px past the view's
     * left, or its right edge at most 5 px short of the view's right. Only the second qualifying
     * fling in a row returns true, and the count then restarts. Example: the first qualifying
     * fling moves the count from -1 to 0 and returns false; the next moves it to 1 and returns
     * true. A fling that does not qualify resets the count.
     */
    private boolean centerScroll() {
        Matrix m = getImageViewMatrix();
        RectF rect = new RectF(0, 0, mShowBitmap.getWidth(),
                mShowBitmap.getHeight());
        m.mapRect(rect);
        float width = rect.width();
        boolean scroll = false;
        int viewWidth = mImageShowWidth;
        if (width - DELTA_RANGE <= viewWidth || rect.left + DELTA_RANGE >= 0
                    || rect.right - DELTA_RANGE <= viewWidth) {
                scroll = true;
            scrollCount++;
        } else {
            scrollCount = -1;
        }
        Log.v(TAG, "====centerScroll====deltax:::=" + scroll);
        if (scroll && scrollCount > 0) {
                scroll = true;
            scrollCount = -1;
        } else {
            scroll = false;
        }
        return scroll;
    }

    /**
     * Pinch zoom about the midpoint of the two fingers, held roughly between 0.7 and 4.
     */
    private class MyScaleGestureListener implements
            ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.i("MT", "onScaleBegin");
            // Makes onTouch skip the tap/fling detector until the next ACTION_DOWN, so a pinch is
            // not read as a fling.
            mZoomGesture = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            if (Float.isInfinite(scale) || Float.isNaN(scale)) {
                return true;
            }
            boolean performTranslation = true;
            // Factors within 0.001 of 1 move nothing, and infinite or NaN factors were dropped
            // above, so the matrix gets only real changes.
            if (Math.abs(scale - 1.0f) < 0.001f) {
                performTranslation = false;
            }
            float currentScale = getScale();
            float spanPointX = (detector.getBottomFingerX() + detector.getTopFingerX()) / 2;
            float spanPointY = (detector.getBottomFingerY() + detector.getTopFingerY()) / 2;
            Log.i(TAG, "====onScale current = " + currentScale + ";scale::=" + scale
                    + ";;performTranslation:::=" + performTranslation);
            // Shrinking stops once the scale is below 0.7, and growing once it is above 4. A
            // single step can still overshoot, and onScaleEnd clamps the result at 4.
            if (currentScale < 0.7f && scale < 1) {
                scale = 1;
            }
            if (currentScale > 4 && scale > 1) {
                scale = 1;
            }
            if (performTranslation) {
                zoomTo(mZoomView[mZoomViewCurrent], scale, spanPointX, spanPointY);
                center(true, true);
            }
            mPrevOperation = PREVIOUSOPERATION.SCALE;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector, boolean cancel) {
            Log.i(TAG, "======onScaleEnd::::cancel::=" + cancel + ";currentScale:::=" + getScale());
            // A cancelled pinch leaves the matrix as it is. Otherwise a scale above 4 is brought
            // back to exactly 4 about the view centre; at 5 the factor is 4 / 5 = 0.8.
            if (!cancel) {
                float currentScale = getScale();
                if (currentScale > 4) {
                	currentScale = 4;
                	zoomTo(mZoomView[mZoomViewCurrent], currentScale / getScale(), mZoomView[mZoomViewCurrent].getWidth() / 2, mZoomView[mZoomViewCurrent].getHeight() / 2);
				}
                if (currentScale > 0) {
					center(true, true);
				}
                // Only a pinch that ends unzoomed clears SCALE, so the next double tap or enlarge
                // zooms in instead of resetting.
                if (getScale() != 1.0) {
                    mPrevOperation = PREVIOUSOPERATION.SCALE;
                } else {
                    mPrevOperation = PREVIOUSOPERATION.DEFAULT;
                }
            }
        }
    }

    /**
     * Flings step between pictures, scrolls pan a zoomed image and double taps zoom.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A fling needs more than 120 px of horizontal travel, a horizontal speed above 150 px/s
         * and at most 350 px of vertical drift.
         */
        private static final int FLING_MIN_DISTANCE = 120;
        private static final int FLING_THRESHOLD_VELOCITY = 150;
        private static final int FLING_MAX_OFF_PATH = 350;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            Log.i("GestureDetector", "===onFling!==e1.getX() - e2.getX()::" + (e1.getX() - e2.getX()));
            // On a zoomed image, a fling changes pictures only when centerScroll allows it;
            // otherwise it is swallowed.
            if (getScale() != 1) {
                Log.i("GestureDetector", "onFling cannot be executed!");
                if (!centerScroll()) {
                return true;
            }
            }
            try {
                if (Math.abs(e1.getY() - e2.getY()) > FLING_MAX_OFF_PATH) { // 纵坐标误差
                    return false;
                }
                // Right-to-left moves to the next picture and left-to-right to the previous one;
                // startSample clamps a step past either end.
                if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                        && Math.abs(vx) > FLING_THRESHOLD_VELOCITY) {
                	startSample(++mPosition, SLIDE_NEXT);
                } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                    && Math.abs(vx) > FLING_THRESHOLD_VELOCITY) {
                	startSample(--mPosition, SLIDE_PREV);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning applies only while zoomed in; center keeps the image against the view edges.
            if (getScale() > 1) {
                Log.i("GestureDetector", "===onScroll!====:::distanceX:::=" + distanceX + ";distanceY::=" + distanceY);
                suppMatrix.postTranslate(-distanceX, -distanceY);
                mZoomView[mZoomViewCurrent].setImageMatrix(getImageViewMatrix());
                center(true, true);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // As with the enlarge button, a double tap after a pinch resets to scale 1; otherwise
            // it zooms 1.5x at the tap point.
            if (PREVIOUSOPERATION.SCALE.equals(mPrevOperation)) {
                doubleZoom(false, e.getX(), e.getY(), true);
            } else {
                doubleCount++;
                doubleZoom(false, e.getX(), e.getY(), false);
            }
            isDoubleTap = true;
            mPrevOperation = PREVIOUSOPERATION.DOUBLE_TAP;
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

    }

    /**
     * Worker loop that waits on mSampleRequest while it is empty, then takes requests one at a
     * time in order. Each request's thumbnail is posted to the UI handler with the position stored
     * on the image, and centre requests go out as SLIDE_NEXT. The queue lock is held while
     * posting, so an add in startSample waits briefly. The loop ends when stopSampleThread clears
     * mDoneSample and interrupts the wait.
     */
    @Override
    public void run() {
        while (mDoneSample) {
            synchronized (mSampleRequest) {
                Sample sample = null;
                if (mSampleRequest.isEmpty() || ((sample = mSampleRequest.removeFirst()) == null)) {
                    try {
                        mSampleRequest.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (sample != null) {
                    final Image image = sample.image;
                    int slide = sample.slide;
                    if (image != null) {
                        slide = (slide == SLIDE_CENTER) ? SLIDE_NEXT : slide;
                        sendMessage(slide, image.getPos(), image.miniThumbBitmap());
                    }
                }
            }
        }
    }


    private String TAG = "ViewImageActivity";
    /**
     * 保存压缩文件的路径
     */
    private String mSaveFilePath;
    /**
     * Monitor and flag pairs: remoteCompressImage wakes the compress thread, which then wakes the
     * pre-compress thread. Each thread checks its flag again after every timed wait.
     */
    private Object mNotifyCompress = new Object();
    private Object mNotifyPreCompress = new Object();
    private volatile boolean bNotifyCompress = false;
    private volatile boolean bNotifyPreCompress = false;
    /**
     * Position the remote side should show next. Each compress step checks it and drops work for a
     * position the user has left; -1 matches nothing.
     */
    private volatile int mCurrentPos = -1;
    /**
     * Last position the pre-compress thread started on.
     */
    private volatile int mPreCompressPos = -1;
    private volatile int mSlide;
    /**
     * Raised when a newer request arrives; storeCompress and the pre-compress loop read and lower
     * them to abandon work.
     */
    private volatile boolean isInterruptCompress = false;
    private volatile boolean isInterruptPreCompress = false;
    private PreCompressThread mPreCompressThread;
    private CompressFileThread mCompressFileThread;
    /**
     * Tells storeCompress which interrupt flag applies.
     */
    private int FLAG_COMPRESS = 1;
    private int FLAG_PRECOMPRESS = 2;

    /**
     * Starts each compress thread once, and each keeps the folder it was given first. The
     * pre-compress thread runs at minimum priority so it yields to the current picture.
     */
    private void startThread(String parentPath) {
        if (mCompressFileThread == null) {
            mCompressFileThread = new CompressFileThread(parentPath);
            mCompressFileThread.start();
        }
        if (mPreCompressThread == null) {
            mPreCompressThread = new PreCompressThread(parentPath);
            mPreCompressThread.setPriority(Thread.MIN_PRIORITY);
            mPreCompressThread.start();
        }
    }

    /**
     * The flags are cleared before the interrupt, so a last wake-up finds nothing to do; the
     * interrupt ends each thread at its next wait.
     */
    private void stopThread() {
        if (mCompressFileThread != null) {
            bNotifyCompress = false;
            mCompressFileThread.interrupt();
            mCompressFileThread = null;
        }
        if (mPreCompressThread != null) {
            bNotifyPreCompress = false;
            mPreCompressThread.interrupt();
            mPreCompressThread = null;
        }
    }

    /**
     * Runs on the RemoteHandler thread for the picture the user is on. The save folder is resolved
     * once, and the threads start on first use. A picture that already has a compressed copy is
     * sent at once. Otherwise both threads get the position and slide, and the compress thread is
     * woken. mCurrentPos and mSlide are set first, so threads working on older positions see the
     * change.
     */
    private void remoteCompressImage(int pos, int slide) {
        mCurrentPos = pos;
        mSlide = slide;
        if (mSaveFilePath == null) {
            mSaveFilePath = getParentPath();
        }
        startThread(mSaveFilePath);
        Image image = getImage(pos);
        if (image != null) {
            final String path = image.getCompressPath();
            if (path != null) {
            	startRemotePlay(pos, slide);
            } else {
            	Log.d(TAG, " mPreCompressPos = " + mPreCompressPos + " pos = " + pos);
                mCompressFileThread.setImagePos(pos, slide);
                mPreCompressThread.setPrePos(pos, slide);
                isInterruptCompress = true;
                synchronized (mNotifyCompress) {
                    bNotifyCompress = true;
                    mNotifyCompress.notifyAll();
                }
            }
        }
    }

    /**
     * Wakes the pre-compress thread; isInterruptPreCompress also makes a pass already running stop
     * at its next check.
     */
    private void notifyPreCompressThread() {
        isInterruptPreCompress = true;
        synchronized (mNotifyPreCompress) {
            bNotifyPreCompress = true;
            mNotifyPreCompress.notifyAll();
        }
    }

    /**
     * Compresses the picture the user is on. It wakes at least once a second, acts only when
     * bNotifyCompress is set, and skips the work if mCurrentPos has moved on. After storing the
     * copy's size and path, it starts remote play if the position still matches, then wakes the
     * pre-compress thread. An interrupt ends the thread.
     */
    private class CompressFileThread extends Thread {
        private String parentPath;
        private int currentPos;
        private int slide;

        public CompressFileThread(String path) {
            parentPath = path;
        }

        /**
         * Called from the RemoteHandler thread just before the wake-up.
         */
        public synchronized void setImagePos(int position, int slide) {
            this.currentPos = position;
            this.slide = slide;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (mNotifyCompress) {
                    try {
                        mNotifyCompress.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (bNotifyCompress) {
                        bNotifyCompress = false;
                        Image image = getImage(currentPos);
                        // Skipped if the user moved to another picture while this thread was
                        // waiting.
                        if (image != null && mCurrentPos == currentPos) {
                            image.setPos(currentPos);
                            String compressPath = storeCompress(currentPos,
                                    image.getPath(), parentPath, FLAG_COMPRESS);
                            if (compressPath != null) {
                                File file = new File(compressPath);
                                if (file != null && file.exists() && file.isFile()) {
                                    image.setCompressSize(file.length());
                                }
                                image.setCompressPath(compressPath);
                            }
                            Log.d(TAG, " mCurrentPos = " + mCurrentPos + " currentPos = " + currentPos
                            		+ " isInterruptCompress = " + isInterruptCompress);
                            if (mCurrentPos == currentPos && isInterruptCompress) {
                                startRemotePlay(currentPos, slide);
                            }
                        }
                        // The pre-compress thread is woken only after the current picture has been
                        // handled.
                        if (isInterruptCompress) {
                            notifyPreCompressThread();
                        }
                    }
                }
            }
        }
    }

    /**
     * 预压缩10个图片
     */
    private static final int PRE_COMPRESS_NUM = 10;

    /**
     * 预压缩线程
     */
    private class PreCompressThread extends Thread {
        private String parentPath;
        private int preCurrentPos;
        private int preSlide;

        public PreCompressThread(String path) {
            parentPath = path;
        }

        public synchronized void setPrePos(int position, int slide) {
            this.preCurrentPos = position;
            this.preSlide = slide;
        }

        /**
         * Compresses one picture ahead if it exists and has no copy yet; positions outside the
         * list return null from getImage and are skipped. If this position has become the current
         * one and a newer request raised the interrupt flag, remote play starts from here.
         */
        private void startPreCompress(int pos) {
            Image image = getImage(pos);
            if (image != null && image.getCompressPath() == null) {
                image.setPos(pos);
                mPreCompressPos = pos;
                String compressPath = storeCompress(pos, image.getPath(),
                        parentPath, FLAG_PRECOMPRESS);
                if (compressPath != null && isInterruptPreCompress) {
                    File file = new File(compressPath);
                    if (file != null && file.exists() && file.isFile()) {
                        image.setCompressSize(file.length());
                    }
                    image.setCompressPath(compressPath);
                }
                if (pos == mCurrentPos && isInterruptPreCompress) {
                	startRemotePlay(pos, mSlide);
                }
            }
        }

        /**
         * Waits like the compress thread. On a wake-up for the current position, it compresses up
         * to PRE_COMPRESS_NUM (10) pictures in the slide direction: from position 5 going next
         * that is 6 to 15, and going previous it is 4 down to -5, with the negative ones skipped.
         * A new request raises isInterruptPreCompress, which ends the pass before the next
         * picture.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (mNotifyPreCompress) {
                    try {
                        mNotifyPreCompress.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (bNotifyPreCompress && preCurrentPos == mCurrentPos) {
                        bNotifyPreCompress = false;
                        isInterruptPreCompress = false;
                        boolean isMoveNext = preSlide == SLIDE_PREV ? false
                                : true;

                        if (isMoveNext) {
                            for (int i = preCurrentPos + 1; i <= (preCurrentPos + PRE_COMPRESS_NUM); i++) {
                                if (isInterruptPreCompress) {
                                    isInterruptPreCompress = false;
                                    break;
                                }
                                startPreCompress(i);
                            }
                        } else {
                            for (int i = preCurrentPos - 1; i >= (preCurrentPos - PRE_COMPRESS_NUM); i--) {
                                if (isInterruptPreCompress) {
                                    isInterruptPreCompress = false;
                                    break;
                                }
                                startPreCompress(i);
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Runs on the background HandlerThread and drops requests whose position is no longer
     * mPosition, so only the latest of several quick steps is compressed and sent.
     */
    private class RemoteHandler extends Handler {
        public RemoteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REMOTE_ADAPTER:
                    if (mPosition == msg.arg1) {
                        remoteCompressImage(msg.arg1, msg.arg2);
                    }
                    break;
            }
        }
    }

    /**
     * Compressed copies go to a hidden folder on external storage; the result is null when storage
     * is not mounted.
     */
    private String getParentPath() {
        return getExternalStorage();
    }

    private String getExternalStorage() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory().toString() + "/.qvod.image"
                : null;
    }

    /***
     * 压缩图片
     * 
     * @param imagePath
     *            路径
     * @return 压缩后的路径；被中断时为 null，压缩失败时为原路径
     */
    public String storeCompress(int pos, String imagePath, String saveParentPath,
            int threadFlag) {
        // The copy's name is derived from the source path, so a copy made earlier is reused with
        // no work. Otherwise the calling thread's interrupt flag is checked first: pre-compress
        // work stops on any interrupt, and compress work stops only when the position is no longer
        // current.
        String storeName = QVODImageUtil.getCompressFileName(imagePath);
        String storePath = saveParentPath + "/" + storeName;
        File f = new File(storePath);
        if (f.exists()) {
            imagePath = f.getAbsolutePath();
        } else {
            if (threadFlag == FLAG_PRECOMPRESS && isInterruptPreCompress) {
                isInterruptPreCompress = false;
                return null;
            }
            if (threadFlag == FLAG_COMPRESS && isInterruptCompress && mCurrentPos != pos) {
                isInterruptCompress = false;
                return null;
            }
            // bmp, jpeg and jpg sources first try the native JPEG compressor at quality 90. A
            // result of 1 returns the new path and 0 returns the source path; any other result, or
            // an exception, falls through to the bitmap path below.
            String type = imagePath.substring(imagePath.lastIndexOf(".") + 1).toLowerCase();
            if ("bmp".equals(type) || "jpeg".equals(type) || "jpg".equals(type)) {
                try {
                    QVODImageUtil.createFileFolder(saveParentPath);
                    int result = QVODJpegJni.getInstance().doCompressJPEG(
                            imagePath, storePath, 90);
                    if (result == 1) {
                        imagePath = storePath;
                        return imagePath;
                    } else if (result == 0) {
                        return imagePath;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            Bitmap bmp = null;
            Bitmap newBmp = null;
            BufferedOutputStream out = null;
            try {
                QVODImageUtil.createFileFolder(saveParentPath);
                // Bitmap path: decodes within 1220x690, then checks the pre-compress interrupt
                // again after the slow decode. It scales with imageZoom and writes PNG for png
                // sources and JPEG otherwise, at quality 100. A failed decode returns the source
                // path.
                int maxWidth = 1220;
                int maxHeight = 690;
                bmp = QVODImageUtil.decodeFileImage(imagePath, maxWidth,
                        maxHeight);

                if (threadFlag == FLAG_PRECOMPRESS && isInterruptPreCompress) {
                    isInterruptPreCompress = false;
                    return null;
                }
                if (null == bmp) {
                    Log.w(TAG, "decodeFile error," + "Bitmap is null" + ","
                            + "path[" + imagePath + "]");
                    return imagePath;
                }
                Bitmap.CompressFormat format = null;
                if ("png".equals(type)) {
                    format = Bitmap.CompressFormat.PNG;
                } else {
                    format = Bitmap.CompressFormat.JPEG;
                }
                newBmp = QVODImageUtil.imageZoom(bmp, format);

                out = new BufferedOutputStream(new FileOutputStream(f));
                newBmp.compress(format, 100, out);
                out.flush();
                FileInputStream fis = new FileInputStream(f);
                fis.close();
                imagePath = f.getAbsolutePath();
            } catch (Throwable th) {
                Log.e(TAG, "compress error," + "path[" + imagePath + "]", th);
                f.delete();
            } finally {
                if (null != bmp && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                if (newBmp != null && !newBmp.isRecycled()) {
                	newBmp.recycle();
                }
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return imagePath;
    }

}

package com.solletia.nscreen.adapter.media.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solletia.nscreen.core.PeerListener;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerServerAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteUtil {
    private static final String PICBYTE = "0;;";
    public static final int REMOTE_EXIT = 105;
    public static final int REMOTE_LEFT_ROTATE = 101;
    public static final int REMOTE_PLAY = 100;
    public static final int REMOTE_RIGHT_ROTATE = 102;
    public static final int REMOTE_ZOOM_IN = 103;
    public static final int REMOTE_ZOOM_OUT = 104;
    private static final String TAG = "RemoteTools";
    public static PeerServerAdapter peerServerAdapter = null;
    private static Context mContext = null;
    public static int currChannel = -1;
    public static String path2 = null;
    public static int LOCAL_MODE = 1;
    public static int REMOTE_MODE = 2;
    public static int ISROMOTE_MODE = LOCAL_MODE;
    private static int i = 0;
    static Timer timer = new Timer();
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    static TimerTask task = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 1;
            RemoteUtil.handler.sendMessage(message);
        }
    };

    public static void register(Context context) {
        Log.d(TAG, "----- register the listener -----");
        mContext = context;
        peerServerAdapter = PeerServerAdapter.getInstance(mContext.getApplicationContext());
        peerServerAdapter.setPeerListener(new PeerListener.Stub() {
            public int onMessage(int sender, byte[] data, int len) {
                int messageType = PeerMessage.Resolver.getHeader(data).getDataType();
                Log.d(RemoteUtil.TAG, "----- onPeerMessage -----" + ("messageType:" + messageType));
                return 0;
            }
        });
    }

    public static PeerServerAdapter getRemoteAdapter() {
        return peerServerAdapter;
    }

    public static void unRegister() {
        Log.e(TAG, "----- unRegister the listener -----");
        stopTimer();
        if (peerServerAdapter != null) {
            String exitString = String.valueOf(String.valueOf(REMOTE_EXIT) + ";;" + PICBYTE);
            Log.i(TAG, "exitString" + exitString);
            peerServerAdapter.sendUserData(0, exitString.getBytes());
            ISROMOTE_MODE = LOCAL_MODE;
            peerServerAdapter.release(mContext);
            peerServerAdapter = null;
            Log.e(TAG, "----- unRegister the listener2 -----");
        }
        System.gc();
    }

    public static void startApp(String pathString) {
        stopTimer();
        ISROMOTE_MODE = REMOTE_MODE;
    }

    public static void startSlide(String pathString) {
        ISROMOTE_MODE = REMOTE_MODE;
        stopTimer();
        initView();
    }

    public static void sendNextPreviousPhoto2(String pathString) {
        Log.e(TAG, "sendNextPreviousPhoto2====" + i);
    }

    public static void initView() {
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    RemoteUtil.handler.sendMessage(message);
                }
            };
        }
        timer.scheduleAtFixedRate(task, 0, 5000);
    }

    public static void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}

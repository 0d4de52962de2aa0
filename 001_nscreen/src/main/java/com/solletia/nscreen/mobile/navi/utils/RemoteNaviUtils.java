/*
 * Forwards input events, launch requests and user data from the phone to an attached peer.
 * startApp puts launches in a small bounded queue that one pool task at a time drains; a non-empty
 * mCurrentUUID marks that such a task is running. remoteUserData posts messages to a Handler on a
 * HandlerThread created by the constructor, which joins the fields into one string and sends it as
 * bytes.
 */
package com.solletia.nscreen.mobile.navi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solletia.nscreen.client.PeerClientAdapter;
import com.solletia.nscreen.mobile.dapingmu.R;
import com.solletia.nscreen.mobile.utils.CommonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteNaviUtils {
	private String TAG = RemoteNaviUtils.class.getSimpleName();
	private Context mContext;

	/**
	 * Starts the handler thread at once, so each instance owns one background thread for user
	 * data.
	 */
	public RemoteNaviUtils(Context context) {
		mContext = context;
		registerAdapter();
	}

	/**
	 * Events are dropped silently when no peer is attached.
	 */
	public void sendMouseEvent(int type, int x, int y) {
		if (PeerClientAdapter.getInstance(mContext).getAttachedPeerID() != null) {
			PeerClientAdapter.getInstance(mContext).sendMouseEvent(type, x, y);
		}
	}

	public void sendKeyEvent(KeyEvent event) {
		if (PeerClientAdapter.getInstance(mContext).getAttachedPeerID() != null) {
			PeerClientAdapter.getInstance(mContext).sendKeyEvent(event);
		}
	}

	private static final int QUEUE_SIZE = 2;
	private final ExecutorService executorService = Executors
			.newCachedThreadPool();
	private Deque<Entity> mDeque = new Deque<Entity>(QUEUE_SIZE);
	private HandlerThread mPhoneThread;
	private PhoneHandler mPhoneHandler;

	/**
	 * Queues a request to start the remote app; at most QUEUE_SIZE requests
	 * are kept pending.
	 */
	public synchronized void startApp(Context context, String tagId, String url,
			String action) {
		if (CommonUtils.isEnableRemote(context)) {
			mContext = context;
			Entity entity = new Entity();
			entity.mAction = action;
			entity.mUrl = url;
			entity.mTagId = tagId;

			// When QUEUE_SIZE entries are pending, one is polled off before the new entry is
			// appended, so the queue stays at QUEUE_SIZE or below.
			if (mDeque.size() >= QUEUE_SIZE) {
				mDeque.pollLast();
			}
			mDeque.addLast(entity);
			Log.v(TAG, "====startApp::=size:::=" + mDeque.size()
					+ ";mCurrentUUID::=" + mCurrentUUID);
			// An empty mCurrentUUID means no drain task is running, so only then is one submitted;
			// otherwise the running task picks up the new entry.
			if ("".equals(mCurrentUUID)) {
				mCurrentUUID = tagId;
				executorService.execute(runnable);
			}
		} else {
			// 提示 先建立手机—>电视of手机通道
			Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG)
					.show();
		}
	}

	private String mCurrentUUID = "";

	private Runnable runnable = new Runnable() {
		public void run() {
			// Pool threads are reused and Looper.prepare throws if the thread already has a
			// Looper, hence the check.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			// The loop ends once the queue is smaller than at start; e.g. starting with 1 entry,
			// one send empties it and the next check sees 0 < 1 and clears mCurrentUUID, while
			// entries added meanwhile keep the size up and extend the loop.
			int size = mDeque.size();
			Log.v(TAG, "==send run ;::size ======" + size);
			while (true) {
				synchronized (RemoteNaviUtils.this) {
					if (mDeque.size() < size) {
						mCurrentUUID = "";
						break;
					}
				}
				sendMsg();
			}
		}

		private void sendMsg() {
			Entity entity;
			synchronized (RemoteNaviUtils.this) {
				// Takes from the same end that startApp appends to, so the most recently queued
				// request is sent first.
				entity = mDeque.pollLast();
			}
			if (null != entity) {
				mCurrentUUID = entity.mTagId;
				Log.v(TAG, "begin:: send app:::mCurrentUUID=" + mCurrentUUID);
				int result = RemoteInstallUtils.startRemoteApp(mContext,
						entity.mTagId, entity.mUrl, entity.mAction);
				Log.v(TAG, "run:::::=mUrl=" + entity.mUrl + ";mAction::="
						+ entity.mAction + ";result::=" + result);
			}
		}
	};

	class Entity {
		public String mTagId;
		public String mUrl;
		public String mAction;
	}

	/**
	 * Does nothing before the handler exists; what selects the message code and is also written as
	 * the first field of the sent string.
	 */
	public void remoteUserData(String tagId, String url, int what) {
		if (mPhoneHandler != null) {
			Entity entity = new Entity();
			entity.mTagId = tagId;
			entity.mUrl = url;
			Message msg = mPhoneHandler.obtainMessage(what);
			msg.obj = entity;
			mPhoneHandler.sendMessage(msg);
		}
	}

	private byte[] getBytes(String cmd) {
		// Uses the platform default charset.
		return cmd.getBytes();
	}

	private void sendUserData(String cmd) {
		int result = PeerClientAdapter.getInstance(mContext).sendUserData(0,
				getBytes(cmd));
		Log.v(TAG, "==sendUserData::=" + result);
	}

	private class PhoneHandler extends Handler {
		PhoneHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Entity entity = (Entity) msg.obj;
			// Joins what, tagId and url with SPLIT_CODE; e.g. what 256, tagId t1, url u gives 256,
			// SPLIT_CODE, t1, SPLIT_CODE, u. Codes not listed below are ignored.
			StringBuffer sb = new StringBuffer();
			sb.append(msg.what);
			sb.append(com.solletia.nscreen.mobile.upgradation.Constants.SPLIT_CODE);
			sb.append(entity.mTagId);
			sb.append(com.solletia.nscreen.mobile.upgradation.Constants.SPLIT_CODE);
			sb.append(entity.mUrl);
			switch (msg.what) {
			case 256:
			case 257:
			case 258:
			case 259:
			case 260:
			case 261:
			case 262:
			case 263:
			case 264:
			case 265:
			case 272:
			case 273:
				sendUserData(sb.toString());
				break;
			}
		}
	}

	/** 注册消息处理事件 */
	private void registerAdapter() {
		mPhoneThread = new HandlerThread("QvodBrowserMain");
		mPhoneThread.start();
		// getLooper blocks until the thread has started its Looper, so the handler is bound to a
		// ready queue.
		mPhoneHandler = new PhoneHandler(mPhoneThread.getLooper());
	}
}

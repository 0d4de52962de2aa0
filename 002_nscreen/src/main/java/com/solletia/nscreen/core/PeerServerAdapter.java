package com.solletia.nscreen.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * The TV apps' twin of PeerClientAdapter: a process-wide singleton over the bound PeerServices
 * of the TV box. The listener, render and notice set here are cached and set again on every
 * connect; calls return -1 while unbound.
 */
public class PeerServerAdapter {
	private static final String TAG = "PeerServerAdapter";
	private static PeerServerAdapter instance = null;

	private PeerListener peerListener;
	private IRemoteMediaRender mediaRender;
	private IRemoteMediaNotice mediaNotice;
	private PeerServices peerService;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected...");
			peerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected...");
			peerService = PeerServices.Stub.asInterface(service);
			try {
				peerService.setListener(peerListener);
				peerService.setMediaRender(mediaRender);
				peerService.setMediaNotice(mediaNotice);
			} catch (RemoteException e) {
				Log.e(TAG, "onServiceConnected", e);
			}
		}
	};

	private PeerServerAdapter(Context context) {
		Intent i = new Intent(PeerServices.class.getName());
		context.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	public static PeerServerAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new PeerServerAdapter(context);
		}
		return instance;
	}

	public int setPeerListener(PeerListener listener) {
		peerListener = listener;
		if (peerService != null) {
			try {
				return peerService.setListener(listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public int setMediaRender(IRemoteMediaRender render) {
		mediaRender = render;
		if (peerService != null) {
			try {
				return peerService.setMediaRender(render);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	public int setMediaNotice(IRemoteMediaNotice notice) {
		mediaNotice = notice;
		if (peerService != null) {
			try {
				return peerService.setMediaNotice(notice);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/** Sends the data as a user-data message (61440) to the attached phone. */
	public int sendUserData(int channel, byte[] data) {
		byte[] buf = PeerMessage.Builder.build(new PeerMessage.Header(61440), data);
		if (peerService != null) {
			try {
				return peerService.sendMessage(channel, buf, buf.length);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/** Drops the callbacks at the service, unbinds and clears the instance. */
	public void release(Context context) {
		if (peerService != null) {
			try {
				peerService.setListener(null);
				peerService.setMediaRender(null);
				peerService.setMediaNotice(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			peerService = null;
		}
		try {
			context.unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance = null;
	}
}

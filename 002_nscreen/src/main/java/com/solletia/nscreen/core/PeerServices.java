package com.solletia.nscreen.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The peer service bound by the action com.solletia.nscreen.core.PeerServices.
 */
public interface PeerServices extends IInterface {
    int setListener(PeerListener listener) throws RemoteException;

    int setMediaNotice(IRemoteMediaNotice notice) throws RemoteException;

    int setMediaRender(IRemoteMediaRender render) throws RemoteException;

    int searchPeer() throws RemoteException;

    int attachPeer(String peerInfo, String vcode, String extra) throws RemoteException;

    int detachPeer() throws RemoteException;

    String getAttachedPeerID() throws RemoteException;

    int startWiFi(String ssid, String algorithm, String key) throws RemoteException;

    int getWiFiMode() throws RemoteException;

    int isNetworkAvaiable() throws RemoteException;

    String getPeerIP() throws RemoteException;

    int installApp(String url, int timeout) throws RemoteException;

    int installApp2(String url, int timeout, IRemoteProgressNotice notice) throws RemoteException;

    int uninstallApp(String packageName) throws RemoteException;

    String getAppVersion(String packageName) throws RemoteException;

    String getHardwareVersion() throws RemoteException;

    String getFirmwareVersion() throws RemoteException;

    String getRemoteWiFiSSID() throws RemoteException;

    int getRemoteWiFiConfiged() throws RemoteException;

    int sendMessage(int channel, byte[] data, int len) throws RemoteException;

    int sendMessageNoWait(int channel, byte[] data, int len) throws RemoteException;

    public static abstract class Stub extends Binder implements PeerServices {
        private static final String DESCRIPTOR = "com.solletia.nscreen.core.PeerServices";
        static final int TRANSACTION_setListener = 1;
        static final int TRANSACTION_setMediaNotice = 2;
        static final int TRANSACTION_setMediaRender = 3;
        static final int TRANSACTION_searchPeer = 4;
        static final int TRANSACTION_attachPeer = 5;
        static final int TRANSACTION_detachPeer = 6;
        static final int TRANSACTION_getAttachedPeerID = 7;
        static final int TRANSACTION_startWiFi = 8;
        static final int TRANSACTION_getWiFiMode = 9;
        static final int TRANSACTION_isNetworkAvaiable = 10;
        static final int TRANSACTION_getPeerIP = 11;
        static final int TRANSACTION_installApp = 12;
        static final int TRANSACTION_installApp2 = 13;
        static final int TRANSACTION_uninstallApp = 14;
        static final int TRANSACTION_getAppVersion = 15;
        static final int TRANSACTION_getHardwareVersion = 16;
        static final int TRANSACTION_getFirmwareVersion = 17;
        static final int TRANSACTION_getRemoteWiFiSSID = 18;
        static final int TRANSACTION_getRemoteWiFiConfiged = 19;
        static final int TRANSACTION_sendMessage = 20;
        static final int TRANSACTION_sendMessageNoWait = 21;

        private static class Proxy implements PeerServices {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int setListener(PeerListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_setListener, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int setMediaNotice(IRemoteMediaNotice notice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(notice != null ? notice.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_setMediaNotice, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int setMediaRender(IRemoteMediaRender render) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(render != null ? render.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_setMediaRender, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int searchPeer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_searchPeer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int attachPeer(String peerInfo, String vcode, String extra) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(peerInfo);
                    _data.writeString(vcode);
                    _data.writeString(extra);
                    this.mRemote.transact(Stub.TRANSACTION_attachPeer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int detachPeer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_detachPeer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getAttachedPeerID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getAttachedPeerID, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int startWiFi(String ssid, String algorithm, String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(algorithm);
                    _data.writeString(key);
                    this.mRemote.transact(Stub.TRANSACTION_startWiFi, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getWiFiMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getWiFiMode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int isNetworkAvaiable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isNetworkAvaiable, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getPeerIP() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getPeerIP, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int installApp(String url, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeInt(timeout);
                    this.mRemote.transact(Stub.TRANSACTION_installApp, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int installApp2(String url, int timeout, IRemoteProgressNotice notice) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeInt(timeout);
                    _data.writeStrongBinder(notice != null ? notice.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_installApp2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int uninstallApp(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_uninstallApp, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getAppVersion(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_getAppVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getHardwareVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getHardwareVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getFirmwareVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getFirmwareVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getRemoteWiFiSSID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getRemoteWiFiSSID, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getRemoteWiFiConfiged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getRemoteWiFiConfiged, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int sendMessage(int channel, byte[] data, int len) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(data);
                    _data.writeInt(len);
                    this.mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int sendMessageNoWait(int channel, byte[] data, int len) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeByteArray(data);
                    _data.writeInt(len);
                    this.mRemote.transact(Stub.TRANSACTION_sendMessageNoWait, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PeerServices asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof PeerServices)) {
                return new Proxy(obj);
            }
            return (PeerServices) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = setListener(PeerListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setMediaNotice: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = setMediaNotice(IRemoteMediaNotice.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setMediaRender: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = setMediaRender(IRemoteMediaRender.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_searchPeer: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = searchPeer();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_attachPeer: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = attachPeer(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_detachPeer: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = detachPeer();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAttachedPeerID: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getAttachedPeerID();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_startWiFi: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = startWiFi(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getWiFiMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getWiFiMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isNetworkAvaiable: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = isNetworkAvaiable();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPeerIP: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getPeerIP();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_installApp: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = installApp(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_installApp2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = installApp2(data.readString(), data.readInt(), IRemoteProgressNotice.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_uninstallApp: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = uninstallApp(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAppVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getAppVersion(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getHardwareVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getHardwareVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFirmwareVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getFirmwareVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getRemoteWiFiSSID: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getRemoteWiFiSSID();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getRemoteWiFiConfiged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getRemoteWiFiConfiged();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = sendMessage(data.readInt(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendMessageNoWait: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = sendMessageNoWait(data.readInt(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

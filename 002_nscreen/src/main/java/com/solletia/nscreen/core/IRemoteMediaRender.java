package com.solletia.nscreen.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The media commands of the phone, handed to the TV app that plays.
 */
public interface IRemoteMediaRender extends IInterface {
    int onRemotePlay(String sourceUrl, int contentInfo, int mediaType, String extraInfo) throws RemoteException;

    int onRemotePause() throws RemoteException;

    int onRemoteResume() throws RemoteException;

    int onRemoteStop() throws RemoteException;

    int onRemoteSeek(int msec) throws RemoteException;

    int onRemoteVolume(int volume) throws RemoteException;

    int onRemoteExit(int exitCode, String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteMediaRender {
        private static final String DESCRIPTOR = "com.solletia.nscreen.core.IRemoteMediaRender";
        static final int TRANSACTION_onRemotePlay = 1;
        static final int TRANSACTION_onRemotePause = 2;
        static final int TRANSACTION_onRemoteResume = 3;
        static final int TRANSACTION_onRemoteStop = 4;
        static final int TRANSACTION_onRemoteSeek = 5;
        static final int TRANSACTION_onRemoteVolume = 6;
        static final int TRANSACTION_onRemoteExit = 7;

        private static class Proxy implements IRemoteMediaRender {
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

            public int onRemotePlay(String sourceUrl, int contentInfo, int mediaType, String extraInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(sourceUrl);
                    _data.writeInt(contentInfo);
                    _data.writeInt(mediaType);
                    _data.writeString(extraInfo);
                    this.mRemote.transact(Stub.TRANSACTION_onRemotePlay, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int onRemotePause() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_onRemotePause, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int onRemoteResume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_onRemoteResume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int onRemoteStop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_onRemoteStop, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int onRemoteSeek(int msec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(msec);
                    this.mRemote.transact(Stub.TRANSACTION_onRemoteSeek, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int onRemoteVolume(int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(volume);
                    this.mRemote.transact(Stub.TRANSACTION_onRemoteVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int onRemoteExit(int exitCode, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(exitCode);
                    _data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_onRemoteExit, _data, _reply, 0);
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

        public static IRemoteMediaRender asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRemoteMediaRender)) {
                return new Proxy(obj);
            }
            return (IRemoteMediaRender) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onRemotePlay: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onRemotePlay(data.readString(), data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onRemotePause: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onRemotePause();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onRemoteResume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onRemoteResume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onRemoteStop: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onRemoteStop();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onRemoteSeek: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onRemoteSeek(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onRemoteVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onRemoteVolume(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onRemoteExit: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = onRemoteExit(data.readInt(), data.readString());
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

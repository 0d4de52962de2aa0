package com.solletia.nscreen.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The media status of a TV app: onInfoRequest answers the phone's status polls.
 */
public interface IRemoteMediaNotice extends IInterface {
    void onInfoReceive(int msgId, String msgInfo) throws RemoteException;

    String onInfoRequest(int requestId) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteMediaNotice {
        private static final String DESCRIPTOR = "com.solletia.nscreen.core.IRemoteMediaNotice";
        static final int TRANSACTION_onInfoReceive = 1;
        static final int TRANSACTION_onInfoRequest = 2;

        private static class Proxy implements IRemoteMediaNotice {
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

            public void onInfoReceive(int msgId, String msgInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(msgId);
                    _data.writeString(msgInfo);
                    this.mRemote.transact(Stub.TRANSACTION_onInfoReceive, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String onInfoRequest(int requestId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(requestId);
                    this.mRemote.transact(Stub.TRANSACTION_onInfoRequest, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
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

        public static IRemoteMediaNotice asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRemoteMediaNotice)) {
                return new Proxy(obj);
            }
            return (IRemoteMediaNotice) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onInfoReceive: {
                    data.enforceInterface(DESCRIPTOR);
                    onInfoReceive(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onInfoRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = onInfoRequest(data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result);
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

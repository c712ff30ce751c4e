// Stand-in for the terminal's custom system service interface ("customservice"), a host part that
// is not rebuilt here: the binder proxy that reads and writes the terminal's properties.
package com.mypidion.custommanager;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICustomService extends IInterface {
    void setBBProperty(String key, String value) throws RemoteException;

    String getBBProperty(String key) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one extends no Binder, implements no interface and has
     * no onTransact, so it can only wrap a remote binder as a client and cannot serve calls
     * locally.
     */
    abstract class Stub {
        static final String DESCRIPTOR = "com.mypidion.custommanager.ICustomService";
        static final int TRANSACTION_setBBProperty = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getBBProperty = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static ICustomService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICustomService) {
                return (ICustomService) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy implements ICustomService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setBBProperty(String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    remote.transact(TRANSACTION_setBBProperty, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getBBProperty(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(TRANSACTION_getBBProperty, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

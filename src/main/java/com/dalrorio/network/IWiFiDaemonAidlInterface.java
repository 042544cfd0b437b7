/*
 * Defines a Binder interface with a single query, isWiFiConnected, and both ends of the call. Stub
 * is extended by the serving side and unpacks incoming transactions. Proxy, obtained through
 * Stub.asInterface, writes the call into a Parcel and sends it over the remote IBinder. Both ends
 * must agree on DESCRIPTOR and on transaction code 1, and Default, which answers false, can be
 * installed as the fallback used when the remote side does not handle the call.
 */
package com.dalrorio.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWiFiDaemonAidlInterface extends IInterface {
    public boolean isWiFiConnected() throws RemoteException;

    /**
     * Answers false and has no binder, so it can stand in for the service locally.
     */
    public static class Default implements IWiFiDaemonAidlInterface {
        @Override
        public boolean isWiFiConnected() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IWiFiDaemonAidlInterface {
        private static final String DESCRIPTOR = "com.dalrorio.network.IWiFiDaemonAidlInterface";
        static final int TRANSACTION_isWiFiConnected = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, queryLocalInterface returns the Stub itself, so calls skip
         * parceling; otherwise calls go through a Proxy.
         */
        public static IWiFiDaemonAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IWiFiDaemonAidlInterface)) {
                return (IWiFiDaemonAidlInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // enforceInterface checks the token that Proxy writes with writeInterfaceToken,
                // and the boolean result travels as the int 1 or 0.
                case TRANSACTION_isWiFiConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isWiFiConnected();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWiFiDaemonAidlInterface {
            public static IWiFiDaemonAidlInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isWiFiConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side does not handle the code, and
                    // the call then goes to the default implementation if one is set.
                    boolean _status = mRemote.transact(TRANSACTION_isWiFiConnected, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isWiFiConnected();
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Only the first non-null implementation is kept; later calls return false and change
         * nothing.
         */
        public static boolean setDefaultImpl(IWiFiDaemonAidlInterface impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IWiFiDaemonAidlInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}

/*
 * Defines a one-method binder interface returning the active skin's package name, with the Stub a
 * service extends and the Proxy clients use. asInterface returns the local Stub when the binder
 * lives in this process, otherwise a Proxy. Proxy writes the descriptor token and sends
 * TRANSACTION_getSkin; onTransact checks the token, calls getSkin, then writes the no-exception
 * marker and the string in the order Proxy reads them.
 */
package com.velnenor.runtimeskinning;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the skin manager service (com.velnenor.runtimeskinning.core): tells which
 * skin is active.
 */
public interface ISkinManager extends IInterface {

    /**
     * @return the package name of the active skin, or null if none
     */
    String getSkin() throws RemoteException;

    abstract class Stub extends Binder implements ISkinManager {
        private static final String DESCRIPTOR = "com.velnenor.runtimeskinning.ISkinManager";
        /**
         * The only transaction code; onTransact hands any other code to Binder.
         */
        static final int TRANSACTION_getSkin = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object within the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Wraps a binder of the service, calling it directly when it lives in this process.
         */
        public static ISkinManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISkinManager) {
                return (ISkinManager) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_getSkin) {
                // Throws SecurityException if the caller wrote a different descriptor token.
                data.enforceInterface(DESCRIPTOR);
                String result = getSkin();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISkinManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getSkin() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSkin, data, reply, 0);
                    // Rethrows an exception the service wrote in place of the no-exception marker.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Parcels come from a pool, so both are recycled even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Defines a Binder interface with a single call, onResult, which carries an optional Bundle across
 * processes. Stub is the receiving side: it decodes an incoming transaction and calls onResult on
 * its subclass. Proxy is the sending side: it packs the Bundle into a Parcel and sends it through
 * the remote IBinder. asInterface picks between the two, so callers program against the interface
 * alone. Both sides must agree on the descriptor string, the transaction code and the order of
 * fields in the Parcel.
 */
package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Im4399InAppBillingCallback extends IInterface {
    void onResult(Bundle results) throws RemoteException;

    abstract class Stub extends Binder implements Im4399InAppBillingCallback {

        private static final String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingCallback";
        /**
         * Transaction code shared by Proxy.onResult and onTransact. The two must stay equal, or
         * the call falls through to super.onTransact.
         */
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static Im4399InAppBillingCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null local interface means the binder lives in this process, so the object is
            // returned directly and nothing is marshalled.
            if (iin != null && iin instanceof Im4399InAppBillingCallback) {
                return ((Im4399InAppBillingCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case Stub.TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle results;
                    // The leading int is a null marker written by Proxy: 1 means a Bundle follows,
                    // and 0 means the caller passed null.
                    if (0 != data.readInt()) {
                        results = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        results = null;
                    }
                    this.onResult(results);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements Im4399InAppBillingCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle results) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (results != null) {
                        data.writeInt(1);
                        results.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous. readException then rethrows any
                    // exception the receiving side reported.
                    this.remote.transact(Stub.TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

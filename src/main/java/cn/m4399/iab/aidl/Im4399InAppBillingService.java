/*
 * Declares the Binder contract a client uses to reach a billing service in another process.
 * Through it the client can register and unregister a callback, ask for a support code, and send a
 * request Bundle. Stub, extended by the service, turns each numbered transaction back into a
 * method call. Proxy, handed out by asInterface when the binder is remote, writes the arguments
 * into a Parcel in a fixed order and blocks on transact. Callbacks travel as binders, so the
 * service holds a handle it can call back on, while executeRequest itself returns nothing. Each
 * Proxy write sequence must stay in step with its read sequence in onTransact.
 */
package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Im4399InAppBillingService extends IInterface {

    void registerCallback(Im4399InAppBillingCallback callback) throws RemoteException;

    void unregisterCallback(Im4399InAppBillingCallback callback) throws RemoteException;

    int checkSupport(String packageName, String sdkVer, String type) throws RemoteException;

    void executeRequest(String packageName, Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements Im4399InAppBillingService {

        private static final String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingService";

        /**
         * Codes 1 to 4 identify the four methods. Each Proxy method and its case in onTransact
         * must use the same code, and changing only one side breaks callers built against the
         * other.
         */
        static final int TRANSACTION_executeRequest = 4;
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_checkSupport = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static Im4399InAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the Stub itself when service and caller share a process,
            // which skips the Parcel round trip.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof Im4399InAppBillingService) {
                return ((Im4399InAppBillingService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query. Answering with
                // DESCRIPTOR lets a client check which interface this binder speaks.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case Stub.TRANSACTION_registerCallback: {
                    // Checks the token the Proxy wrote with writeInterfaceToken. A mismatched
                    // descriptor throws before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    Im4399InAppBillingCallback callback;
                    // The callback arrives as a raw binder. asInterface wraps it in the callback
                    // Proxy, or returns the local object when in-process, and a null binder yields
                    // null.
                    callback = Im4399InAppBillingCallback.Stub.asInterface(data
                            .readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    Im4399InAppBillingCallback callback;
                    callback = Im4399InAppBillingCallback.Stub.asInterface(data
                            .readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case Stub.TRANSACTION_checkSupport: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String sdkVer = data.readString();
                    String type = data.readString();
                    int result = this.checkSupport(packageName, sdkVer, type);
                    // The exception slot must come before the int, because Proxy.checkSupport
                    // calls readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case Stub.TRANSACTION_executeRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    Bundle params;
                    // Null marker: 1 means Bundle.CREATOR can read a Bundle next, and 0 means
                    // params was null.
                    if (0 != data.readInt()) {
                        params = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        params = null;
                    }
                    this.executeRequest(packageName, params);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements Im4399InAppBillingService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(Im4399InAppBillingCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the binder is sent, so the service side reaches this same callback
                    // object. A null callback is written as a null binder.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    this.remote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(Im4399InAppBillingCallback callback) throws
                    RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    this.remote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkSupport(String packageName, String sdkVer, String type)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    // The three strings are written in the order onTransact reads them:
                    // packageName, sdkVer, type.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(sdkVer);
                    data.writeString(type);
                    this.remote.transact(Stub.TRANSACTION_checkSupport, data, reply, 0);
                    reply.readException();
                    // Read only after readException, so a remote failure surfaces as an exception
                    // instead of a meaningless result.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void executeRequest(String packageName, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(Stub.TRANSACTION_executeRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

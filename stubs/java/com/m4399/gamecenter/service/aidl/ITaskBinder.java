/*
 * Stand-in for the interface of the game-centre app's service (com.m4399.gamecenter), which is not
 * installed here: asInterface() finds only a local binder of this interface, else null.
 */
package com.m4399.gamecenter.service.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITaskBinder extends IInterface {
    void registerCallback(ISdkTaskCallback callback) throws RemoteException;

    void unregisterCallback(ISdkTaskCallback callback) throws RemoteException;

    void requestUdid() throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";

        public static ITaskBinder asInterface(IBinder obj) {
            return obj == null ? null : (ITaskBinder) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}

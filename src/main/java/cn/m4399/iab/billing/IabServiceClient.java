package cn.m4399.iab.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

/**
 * Client to bind the remote service cn.m4399.iab.IabService for purchasing
 * in app items.
 */
public class IabServiceClient {
    private final String serviceClassName = "cn.m4399.iab.IabService";

    private Context mContext;
    private ServiceConnection connection;
    private Im4399InAppBillingService service;
    private Im4399InAppBillingCallback.Stub callback;
    private boolean connected;

    public IabServiceClient(Context context) {
        mContext = context;
    }

    /**
     * Bind the remote billing service.
     * @param listener  listen the status of the remote billing service.
     */
    public void connect(final IabCallbacks.SetupListener listener) {
        // Ensure the instance is closed before connecting.
        if (connected) {
            disconnect();
            SdkLog.d("Service seem to be exist already, so teminate it...");
        }

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabServiceClient.this.service = Im4399InAppBillingService.Stub
                        .asInterface(service);
                SdkLog.d("Im4399InAppBillingService connected...");
                if (listener != null) {
                    listener.onSetupFinished(new IabResult(0,
                            "Success to connect remote service"));
                    connected = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                connected = false;
                SdkLog.d("Im4399InAppBillingService disconnected...");
            }
        };
        Intent intent = new Intent();
        intent.setClassName("cn.m4399.securepayment", serviceClassName);
        ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
        if (info != null) {
            /* May face SecurityException, so catch to show problem. */
            boolean isBindSuccess = false;
            try {
                isBindSuccess = mContext.bindService(intent, connection,
                        Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                e.printStackTrace();
                SdkLog.e("%s", e.getMessage());
            }
            if (!isBindSuccess) {
                listener.onSetupFinished(new IabResult(2,
                        getString("m4399_rec_iab_bind_service_error")));
            }
        } else {
            listener.onSetupFinished(new IabResult(2,
                    getString("m4399_rec_iab_no_remote_service")));
        }
    }

    /**
     * Unbind the remote billing service while destroying this client.
     */
    public void disconnect() {
        if (service != null) {
            if (mContext != null && connection != null) {
                mContext.unbindService(connection);
            }
            service = null;
            SdkLog.d("Unbind the in-app billing service...");
        }
        connection = null;
    }

    /**
     * Check if the IAB is supported.
     * 
     * @param type the type of product.
     * @return  the result of the check, successful if IAB is supported.
     */
    public IabResult isBillingSupported(String type) {
        IabResult result = null;
        try {
            int code = service.checkSupport(getPackageName(), 
                    getString("m4399_rec_sdk_version"), type);
            if (code != 0) {
                SdkLog.d("In-app billing is not supported %s: %d", type, code);
                result = new IabResult(2, getString("m4399_rec_iab_support_error"));
            } else {
                result = new IabResult(0,
                        "In-app billing support " + type);
            }
        } catch (RemoteException e) {
            SdkLog.d("Set up remote service error: %s", e.getMessage());
            result = new IabResult(6,
                    getString("m4399_rec_iab_remote_ipc_error"));
        }
        return result;
    }

    /**
     * Ask the remote billing service to pay for the order.
     * 
     * @param activity the calling activity.
     * @param params the in-app billing product information and security info.
     * @param listener the callback that indicates the result of pruchasing.
     */
    public void launchPurchaseFlow(Activity activity, Bundle params,
            final IabCallbacks.PurchaseListener listener) {
        SdkLog.d("Launch in-app billing flow.");
        callback = new Im4399InAppBillingCallback.Stub() {
            @Override
            public void onResult(Bundle billingResult) throws RemoteException {
                SdkLog.v("Received purchasing result: %s",
                        billingResult.toString());
                final IabResult result;
                if (SdkSecurity.validateResult(billingResult)) {
                    result = new IabResult(
                            billingResult.getInt("response_code"),
                            billingResult.getString("response_message"));
                } else {
                    result = new IabResult(13,
                            getString("m4399_rec_iab_validate_error"));
                }
                // Binder thread: the listener works on the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseFinished(result);
                    }
                });
                if (service != null) {
                    service.unregisterCallback(callback);
                }
            }
        };

        /* Register the callback remotely and launch pruchasing flow with IAB. */
        try {
            service.registerCallback(callback);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new IabResult(5,
                    getString("m4399_rec_iab_validate_error")));
        }

        // Launch purchase flow
        try {
            SdkLog.v("The order parameters: %s", params);
            service.executeRequest(getPackageName(), params);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new IabResult(3,
                    getString("m4399_rec_iab_remote_ipc_error")));
        }
    }

    private String getPackageName() {
        return mContext.getPackageName();
    }

    private String getString(String id) {
        return !TextUtils.isEmpty(id) ? FtnnRes.RStringStr(id) : null;
    }

}

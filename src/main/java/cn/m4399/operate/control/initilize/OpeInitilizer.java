/*
 * Drives SDK start-up in a fixed order: obtain a udid, resolve the game channel, then load the
 * online config, migrate the old token, validate the login and show prompts. When the session has
 * no udid yet, initilize binds the game center's AIDL service. It then waits for one of three
 * handler messages: the udid arrived, the bind or request failed, or 1.5 seconds passed. The first
 * of these to be handled sets mReadUdidFinished and continues to getGameChannel, and later
 * messages change nothing. Results reach the caller through OnSdkInitFinishedListener.
 */
package cn.m4399.operate.control.initilize;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;
import android.view.ViewGroup;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.config.OnlineConfigLoader;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.TokenMigrator;
import cn.m4399.operate.model.OauthConfig;
import cn.m4399.operate.util.ApkHelper;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

public class OpeInitilizer {
    private static final String NO_UDID = "";
    private static final String UDID_SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";
    /**
     * Message codes for mHandler: the udid result, a failed bind or request, and the delayed
     * timeout.
     */
    private final int SETUP_SERVICE_SUCCESS = 0;
    private final int SETUP_SERVICE_FAILED = 1;
    private final int SETUP_SERVICE_TIMEOUT = 2;
    private OnlineConfigLoader mSdkConfigProvider;
    private LoginValidator mLoginValidator;
    private TokenMigrator mTokenExchanger;
    private OnSdkInitFinishedListener mOnInitFinishedListener;
    private Context mActContext;
    /**
     * Set once login validation has answered, whatever the outcome; isInited returns it.
     */
    private boolean mAccountInitd;

    /* 获取游戏渠道 */
    ChannelServiceConnection mConnection;
    ITaskBinder mChannelService;
    /**
     * Guards the handler so the start-up chain after the udid step runs once, even if success,
     * failure and timeout messages all arrive.
     */
    private boolean mReadUdidFinished;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this object. AIDL callbacks arrive on binder threads and are moved onto that thread through
     * this handler.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == SETUP_SERVICE_SUCCESS && !mReadUdidFinished) {
                String udid = (String) msg.obj;

                if (StringUtils.isEmpty(udid)) {
                    SessionInfo.getInstance().getDeviceInfo().setUdid(NO_UDID);
                } else if (!udid.startsWith("1000")) {
                    SessionInfo.getInstance().getDeviceInfo().setUdid(udid);
                }

                mReadUdidFinished = true;
                unbindService();
                getGameChannel();
            } else if (msg.what == SETUP_SERVICE_FAILED && !mReadUdidFinished) {
                SessionInfo.getInstance().getDeviceInfo().setUdid(NO_UDID);

                mReadUdidFinished = true;
                unbindService();
                getGameChannel();
            } else if (msg.what == SETUP_SERVICE_TIMEOUT) {
                SdkLog.v("Read udid timeout...?: " +
                        SessionInfo.getInstance().getDeviceInfo().getUdid());
                if (!mReadUdidFinished) {
                    SessionInfo.getInstance().getDeviceInfo().setUdid(NO_UDID);

                    mReadUdidFinished = true;
                    unbindService();
                    getGameChannel();
                }
            }
            return false;
        }

        private void unbindService() {
            try {
                // Unbinding a connection that is no longer bound throws; the exception is only
                // logged.
                if (mConnection != null) mActContext.unbindService(mConnection);
            } catch (Exception e) {
                SdkLog.v("Unbind udid service: %s", e.getMessage());
            }
        }
    });

    public OpeInitilizer(Context ctx) {
        mActContext = ctx;
        mTokenExchanger = new TokenMigrator(ctx);
        mLoginValidator = new LoginValidator();
        mSdkConfigProvider = new OnlineConfigLoader(ctx);

        mAccountInitd = false;
    }

    public void initilize(OnSdkInitFinishedListener listener) {
        mOnInitFinishedListener = listener;

        // 在这里请求云端参数
        // 读取udid
        if (SessionInfo.getInstance().getDeviceInfo().getUdid() != null) {
            getGameChannel();
        } else {
            mConnection = new ChannelServiceConnection();
            Intent service = new Intent(UDID_SERVICE_ACTION);
            // setPackage restricts the intent to the game center package. If that app or service
            // is absent, bindService returns false and the failure message is posted at once.
            service.setPackage("com.m4399.gamecenter");
            // WARNING: 如果游戏中心没有安装就无法读取
            if (!mActContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE)) {
                mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
                SdkLog.wtf("Unable to start game center channel service...");
            } else {
                // On a successful bind the timeout is armed for 1500 ms. Whichever of the udid
                // callback or this timeout is handled first decides the udid.
                mHandler.sendEmptyMessageDelayed(SETUP_SERVICE_TIMEOUT, 1500);
            }
        }
    }

    private void getGameChannel() {
        SdkLog.v("GameCenter Channel Id: " +
                SessionInfo.getInstance().getDeviceInfo().getUdid());

        OauthConfig config = SessionInfo.getInstance().getGameInfo();
        // A channel that is already set is kept; only an empty one is read from the APK.
        if (StringUtils.isEmpty(config.getChannel())) {
            config.setChannel(readGameChannel());
        }

        initBase();
    }

    private void initBase() {
        // get sdk config, and notify ope console it load config finished;
        mSdkConfigProvider.loadConfig(true, new OnlineConfigLoader.ConfigCallback() {
            @Override
            public void onSuccess(JSONObject config) {
                mOnInitFinishedListener.onConfigInited(config);
            }

            @Override
            public void onFailure() {
                SdkLog.i("Failed to pre-init sdk config...");
            }
        });

        // migrate token, if an old user, he can be auto login. And then notify login
        // state a result is turned.
        mTokenExchanger.migrateToken();
        // Both callbacks set mAccountInitd, so isInited turns true after validation either way. An
        // invalid login passes a newly constructed User.
        mLoginValidator.validate(mActContext, true,
                new LoginValidator.ValidateCallback() {
                    @Override
                    public void validated(User user) {
                        mAccountInitd = true;
                        mOnInitFinishedListener.onLoginStateInited(true, user);
                    }

                    @Override
                    public void invalidated(int code, String url, String backup) {
                        mAccountInitd = true;
                        mOnInitFinishedListener.onLoginStateInited(false, new User());
                    }
                });

        promptDebugState();
        promptPermission();
    }

    public boolean isInited() {
        return mAccountInitd;
    }

    private void promptDebugState() {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // With no config, no debug prompt is shown.
        if (config == null) return;

        if (config.isDebugEnabled()) {
            new BaseDialog.Builder(mActContext)
                    .setTitle(FtnnRes.RStringStr("m4399_ope_prompt_sdk_version")
                            + SessionInfo.getInstance().getSdkVersion())
                    .setMessage(FtnnRes.RStringStr("m4399_ope_prompt_debug_mode"))
                    .setSize(new Pair<>(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT))
                    .setPositiveButton(FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).build().show();
        }
    }

    private void promptPermission() {
        PackageInfo packInfo = null;
        try {
            String pkgName = mActContext.getPackageName();
            PackageManager pm = mActContext.getPackageManager();
            packInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.wtf(e.getMessage());
        }
        // 判断权限是否有缺失
        String allPermissions[] =
                {"android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.READ_SMS"};
        // result[j] becomes true when allPermissions[j] appears among the manifest's requested
        // permissions.
        boolean result[] = new boolean[allPermissions.length];
        String requestedPermissions[] = packInfo.requestedPermissions;
        for (int i = 0; i < requestedPermissions.length; i++) {
            for (int j = 0; j < allPermissions.length; j++) {
                if (allPermissions[j].equals(requestedPermissions[i])) {
                    result[j] = true;
                }
            }
        }

        // Only the first missing permission gets a dialog. If the app requests READ_SMS but not
        // RECEIVE_BOOT_COMPLETED, result is {false, true} and the dialog names
        // RECEIVE_BOOT_COMPLETED. If both are missing, only RECEIVE_BOOT_COMPLETED is shown.
        for (int i = 0; i < result.length; i++) {
            if (!result[i]) {
                BaseDialog.Builder builder = new BaseDialog.Builder(mActContext);
                builder.setTitle(FtnnRes.RStringStr("m4399_ope_prompt_sdk_version")
                        + SessionInfo.getInstance().getSdkVersion())
                        .setMessage(mActContext.getString(FtnnRes.RString("m4399_opre_prompt_permision_miss"),
                                allPermissions[i]))
                        .setSize(new Pair<>(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                        .setPositiveButton(FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).build().show();
                break;
            }
        }
    }

    /**
     * The channel is read from the APK at sourceDir only when multi-channel is enabled in the
     * manifest meta-data. Otherwise an empty string is returned, and getGameChannel stores it.
     */
    private String readGameChannel() {
        ApplicationInfo app = SystemUtils.getAppInfo(mActContext);
        if (app != null) {
            if (enableMultiChannel()) {
                return ApkHelper.getChannelFromApk(app.sourceDir);
            }
        }
        return "";
    }

    private boolean enableMultiChannel() {
        boolean isEnable = false;
        try {
            ApplicationInfo info = mActContext.getPackageManager().getApplicationInfo(
                    mActContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // Bundle.getBoolean returns false when the key is absent, so the flag must be set
                // explicitly to enable reading the channel from the APK.
                isEnable = info.metaData.getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.v("Multi-channel distribution disabled!");
        }

        SdkLog.d("Enabled multi channel distribution ? " + isEnable);
        return isEnable;
    }

    private class ChannelServiceConnection implements ServiceConnection {
        /**
         * Runs on a binder thread, so it only posts the udid to mHandler and then unregisters
         * itself from the service.
         */
        private ISdkTaskCallback sdkCallback = new ISdkTaskCallback.Stub() {
            @Override
            public void onGetUdId(String udid) throws RemoteException {
                SdkLog.v("onGetUdId: " + udid);
                mHandler.obtainMessage(SETUP_SERVICE_SUCCESS, udid).sendToTarget();
                mChannelService.unregisterCallback(sdkCallback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mChannelService = ITaskBinder.Stub.asInterface(service);

            try {
                // The callback is registered before requestUdid, so it is in place to receive the
                // reply. Any exception posts the failure message, which ends the wait before the
                // timeout.
                mChannelService.registerCallback(sdkCallback);
                mChannelService.requestUdid();
            } catch (Exception e) {
                e.printStackTrace();
                SdkLog.wtf("Game center has no such service...");
                mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // do nothing for now.
        }
    }

    /**
     * onConfigInited is called only when the online config loads. onLoginStateInited is called
     * once validation answers: with true and the user on success, or with false and a new User
     * when the login is invalid.
     */
    public interface OnSdkInitFinishedListener {
        void onConfigInited(JSONObject config);

        void onLoginStateInited(boolean isValid, User user);
    }
}

/*
 * Holds the process-wide device, game and account state that other components read, and builds the
 * device JSON sent with requests. init must run first. It binds the Context and two property
 * stores, then in order loads the account from storage, starts the guest-user lookup, reads device
 * details and creates the game info. Reads go through get, which prefers the shared-preferences
 * store and falls back to the property file. Writes through setUserInfo and setProperty go only to
 * the shared-preferences store. The guest suid reaches SuidStorage through the temp-user callback,
 * and getValidSuid consults it later.
 */
package cn.m4399.operate.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.AccountInfo;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.OauthConfig;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.ssjjsy.tempaccount.OnGetTempUserCallBack;
import com.ssjjsy.tempaccount.TempUser;
import com.ssjjsy.tempaccount.TempUserManager;

import java.util.HashMap;

/**
 * 管理和游戏对应的用户状态与设备状态.
 */
public class SessionInfo {
    /**
     * Package-visible and created lazily under the class lock.
     */
    static SessionInfo instance;

    private SessionInfo() {
    }

    private DeviceInfo deviceInfo = null;
    private OauthConfig gameInfo = null;
    private AccountInfo userInfo = null;
    /**
     * Read once when the singleton is constructed, so the DEBUG field of the device JSON keeps
     * that value.
     */
    private boolean debugEnabled = OperateCenter.getInstance().getConfig().isDebugEnabled();

    /**
     * Protected, so classes in this package can reach it; PersonalMessageManager reads it
     * directly.
     */
    protected Context context;
    private PropertyUtils prefs;
    private SharedPrefUtils sharedPrefs;
    private SuidStorage guestState;
    /**
     * Replaced with a new builder on every buildBaseJson call.
     */
    private StringBuilder jsonBuilder;

    private String gameStoreUrl;
    private boolean hasUnreadMessage = false;

    /**
     * Use this method to judge if current network is available.
     * 
     * @return true if the network is connected.
     */
    public boolean isNetworkAvailable() {
        String networkType = SystemUtils.getActiveNetworkType(context);
        // Only the exact string "NO NETWORK" from SystemUtils counts as offline.
        if (networkType.equals("NO NETWORK")) {
            return false;
        } else {
            return true;
        }
    }

    public static SessionInfo getInstance() {
        synchronized (SessionInfo.class) {
            if (instance == null) {
                instance = new SessionInfo();
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Order matters. initUserInfo and initGameInfo read through get, which needs both stores,
        // and initTempUser reads guestState, which is created just above.
        this.context = context;
        prefs = new PropertyUtils(context, "ope_sdk", "device");
        sharedPrefs = new SharedPrefUtils(context, "device");
        guestState = new SuidStorage();

        initUserInfo();
        initTempUser();
        initDeviceInfo();
        initGameInfo();
    }

    /**
     * Fetch the temp user when no valid suid is cached.
     */
    private void initTempUser() {
        // 根据suid值来决定游客的登录方式
        // 读取缓存的suid值
        final String currentSuid = guestState.getSuid();
        // A lookup starts only when no suid is cached or it is "-1", the value written on failure
        // and cancel, so a failed lookup is retried on the next init.
        if (TextUtils.isEmpty(currentSuid) || ("-1").equals(currentSuid)) {
            OnGetTempUserCallBack onGetTempUserCB = new OnGetTempUserCallBack() {
                /**
                 * 所有信息均可由TempUser类获得
                 */
                @Override
                public void onSucceed(TempUser tempUser) {
                    // A null temp user is recorded as suid "0", leaving the used flag unchanged.
                    if (tempUser == null) {
                        // unused but empty temp user, set suid to 0.
                        guestState.setSuid("0");
                    } else {
                        String bindedname = tempUser.getBindedName();
                        // A bound temp user also gets "0" but is marked used, so getValidSuid then
                        // returns the account's suid instead.
                        if (!TextUtils.isEmpty(bindedname)) {
                            // binded temp user, set suid to 0, and set used state.
                            guestState.setSuid("0");
                            guestState.setUsedFlag(true);
                        } else {
                            // unused temp user.
                            String tempUserSuid = tempUser.getSuid();
                            // This path runs only when the cached suid was empty or "-1". Any
                            // other non-null suid therefore clears the used flag.
                            if (tempUserSuid != null && !tempUserSuid.equals(currentSuid)) {
                                // if current temp user is different from the older one, set used
                                // state to false.
                                guestState.setUsedFlag(false);
                            }
                            guestState.setSuid(tempUser.getSuid());
                        }
                    }
                    SdkLog.v("OnGetTempUserCallBack, onSucceed: " + tempUser);
                }

                @Override
                public void onFailed(int statusCode, String responseString) {
                    // initialize failed.
                    guestState.setSuid("-1");
                    SdkLog.v("OnGetTempUserCallBack, onFailed: [" + statusCode + ", "
                            + responseString + "]");
                }

                @Override
                public void onCancel() {
                    guestState.setSuid("-1");
                    SdkLog.v("OnGetTempUserCallBack, onCacel...");
                }
            };
            // do initialize of temp user manager.
            TempUserManager.init(OperateCenter.getInstance().getConfig().getGameKey());
            TempUserManager.openLog(false);
            TempUserManager.getTempUser(context, 30000L, onGetTempUserCB);
        }
    }

    /**
     * Init {@link SessionInfo#deviceInfo}
     */
    private void initDeviceInfo() {
        String networkType = SystemUtils.getActiveNetworkType(context);
        DisplayMetrics dm = SystemUtils.getResolution(context);
        String imei = SystemUtils.getUniqueID(context);
        String imsi = SystemUtils.getImsi(context);
        String phone = SystemUtils.getTelNum(context);
        // Screen size comes from the display metrics, model and OS release from Build, and the API
        // level is stored as a string.
        deviceInfo = new DeviceInfo(networkType, imei, dm.widthPixels, dm.heightPixels, Build.MODEL,
                Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), imsi, phone);

        SdkLog.d("DeviceInfo inited: " + deviceInfo);
    }

    /**
     * Init {@link SessionInfo#gameInfo}
     */
    private void initGameInfo() {
        String appKey = OperateCenter.getInstance().getConfig().getGameKey();
        PackageInfo packageInfo = SystemUtils.getPkgInfo(context);
        // The game name comes from storage, or "" if none; OnlineConfigLoader may replace it later
        // through setName.
        String name = get("game_name", "");

        gameInfo = new OauthConfig(name, packageInfo.packageName, packageInfo.versionName,
                packageInfo.versionCode, appKey);

        SdkLog.d("GameInfo inited: " + gameInfo);
    }

    // init{@link SessionInfo#userInfo} form local cache.
    private void initUserInfo() {
        // Null defaults make missing values detectable for the backup check below.
        String uid = get("UID", null);
        String state = get("state", null);
        String code = get("code", null);

        // Try backup device property file if values are missing.
        if (uid == null || state == null || code == null) {
            // If any of the three is missing, all three are taken from the backup file, even ones
            // found in the primary stores. Values missing there become "".
            PropertyUtils deviceProperty = new PropertyUtils(context, "device", "device");
            uid = deviceProperty.getProperty("UID", "");
            state = deviceProperty.getProperty("state", "");
            code = deviceProperty.getProperty("code", "");
        }

        String name = get("USER_NAME", "");
        String nick = get("NICK", "");
        // suid defaults to "-1", the same marker initTempUser treats as unresolved.
        String suid = get("suid", "-1");
        String mobile = get("bindedphone", "");
        String serverSerial = get("SERVER_SERIAL", "");
        // The role name is not persisted, so it always starts empty here.
        String roleName = "";
        String accessToken = get("access_token", "");
        String type = get("account_type", "4399");

        AccountInfo account = new AccountInfo(state, code, name, nick, uid, suid, mobile,
                serverSerial, roleName, accessToken, type);
        // setUserInfo writes these values back, so values recovered from the backup file are
        // copied into the shared-preferences store.
        setUserInfo(account);

        SdkLog.d("UserInfo inited: " + account);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public OauthConfig getGameInfo() {
        return gameInfo;
    }

    public AccountInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(AccountInfo info) {
        userInfo = info;

        // Ten fields are persisted; the role name is not among them.
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("USER_NAME", userInfo.getName());
        props.put("NICK", userInfo.getNick());
        props.put("UID", userInfo.getUid());
        props.put("suid", userInfo.getSuid());
        props.put("state", userInfo.getState());
        props.put("code", userInfo.getCode());
        props.put("bindedphone", userInfo.getBindedPhone());
        props.put("access_token", userInfo.getAccessToken());
        props.put("account_type", userInfo.getAccountType());
        props.put("SERVER_SERIAL", userInfo.getServer());
        setProperties(props);
    }

    public void clearUserInfo() {
        // 清除用户信息时，保留游客信息，而不是置-1
        setUserInfo(new AccountInfo("", "", "", "", "", userInfo.getSuid(), "", "", "", "", "4399"));
    }

    /**
     * 构建全量的设备信息JSON。
     */
    private String buildBaseJson() {
        jsonBuilder = new StringBuilder();
        // Keys are written in a fixed order, and the closing brace is added only after
        // NETWORK_TYPE. The UID builders rely on that brace to splice their field in.
        jsonBuilder
                .append("{")
                .append("\"DEVICE_IDENTIFIER\":\"" + deviceInfo.getId() + "\",")
                .append("\"SCREEN_RESOLUTION\":\"" + deviceInfo.getWidth() + "*"
                        + deviceInfo.getHeight() + "\",")
                .append("\"DEVICE_MODEL\":\"" + deviceInfo.getModel() + "\",")
                .append("\"DEVICE_MODEL_VERSION\":\"" + deviceInfo.getModelVersion() + "\",")
                .append("\"SYSTEM_VERSION\":\"" + deviceInfo.getSystemVersion() + "\",")
                .append("\"PLATFORM_TYPE\":\"" + DeviceInfo.getPlatformType() + "\",")
                .append("\"SDK_VERSION\":\"" + getSdkVersion() + "\",")
                .append("\"GAME_KEY\":\"" + gameInfo.getGameKey() + "\",")
                .append("\"CANAL_IDENTIFIER\":\"" + gameInfo.getCanalIdentifier() + "\",");

        // SERVER_SERIAL is included only when the account has a non-empty server.
        if (!TextUtils.isEmpty(userInfo.getServer())) {
            jsonBuilder.append("\"SERVER_SERIAL\":\"" + userInfo.getServer() + "\",");
        }

        jsonBuilder.append("\"GAME_VERSION\":\"" + gameInfo.getVersion() + "\",")
                .append("\"BID\":\"" + gameInfo.getPkgName() + "\",")
                .append("\"IMSI\":\"" + deviceInfo.getImsi() + "\",")
                .append("\"PHONE\":\"" + deviceInfo.getPhone() + "\",");
        String udid = deviceInfo.getUdid();
        jsonBuilder.append("\"UDID\":\"" + (udid == null ? "" : udid) + "\",")
                .append("\"DEBUG\":\"" + String.valueOf(debugEnabled) + "\"");

        // The network type is re-read on every build, so the JSON reflects the current connection
        // rather than the one seen at init.
        refreshNetworkType();
        return jsonBuilder.toString().concat(
                ",\"NETWORK_TYPE\":\"" + deviceInfo.getNetworkType() + "\"}");
    }

    /**
     * 附带当前用户UID的全量设备信息JSON。
     */
    public String buildDeviceJsonForCurrentUser() {
        // A base ending in "NETWORK_TYPE":"x"} with UID "123" becomes
        // "NETWORK_TYPE":"x","UID":"123"}.
        return buildBaseJson().replace("}", ",\"UID\":\"" + userInfo.getUid() + "\"}");
    }

    /**
     * 附带指定UID的全量设备信息JSON。
     */
    public String buildDeviceJsonForUid(String uid) {
        return buildBaseJson().replace("}", ",\"UID\":\"" + uid + "\"}");
    }

    @Override
    public String toString() {
        // Throws if called before init, because the three info objects are still null.
        return "Device: \n" + getDeviceInfo().toString() + "\n" + getGameInfo().toString() + "\n"
                + getUserInfo().toString();
    }

    private void refreshNetworkType() {
        String networkType = SystemUtils.getActiveNetworkType(context);
        deviceInfo.setNetworkType(networkType);
    }

    public String get(String key, String defValue) {
        // An empty value counts as missing at each step. With "" in shared preferences and "bob"
        // in the property file, the result is "bob"; if both are empty, defValue is returned.
        String val = sharedPrefs.getProperty(key, null);
        if (StringUtils.isEmpty(val)) {
            val = prefs.getProperty(key, null);
            
        }
        if (StringUtils.isEmpty(val)) {
            val = defValue;
        }
        return val;
    }

    public void setProperty(String key, String value) {
        // Silently ignored before init creates the store.
        if (null != sharedPrefs) {
            sharedPrefs.setProperty(key, value);
        }
    }

    private void setProperties(HashMap<String, String> props) {
        if (null != sharedPrefs && null != props) {
            sharedPrefs.setProperties(props);
        }
    }

    /**
     * 得到本SDK的版本号
     */
    public String getSdkVersion() {
        return "2.7.0.3";
    }

    public String getGameStoreUrl() {
        return gameStoreUrl;
    }

    public void setGameStoreUrl(String gameStoreUrl) {
        this.gameStoreUrl = gameStoreUrl;
    }

    /**
     * check if the current user has a complaint reply not read yet
     * 
     * @return
     */
    public boolean hasUnreadMessage() {
        return hasUnreadMessage;
    }

    /**
     * set whether the current user has a complaint reply not read yet
     * 
     */
    public void setHasUnreadMessage(boolean newState) {
        this.hasUnreadMessage = newState;
    }

    public SuidStorage getGuestState() {
        return guestState;
    }

    /**
     * Get suid represent current user.
     * 
     * @return the suid of the guest while the guest is unused, else the suid of the current
     *         user; "" if not enabled or unknown.
     */
    public String getValidSuid() {
        // Returns "" when guest suids are disabled, or when the guest is used and the account's
        // suid is null. An unused guest yields the guest suid, which may be "0" or "-1" as set in
        // initTempUser.
        if (gameInfo.isGuestSuidEnabled()) {
            String guestSuid = guestState.getSuid();
            if (guestState.isUsedFlag()) {
                if (userInfo.getSuid() != null) {
                    return userInfo.getSuid();
                }
            } else {
                return guestSuid;
            }
        }
        return "";
    }
}

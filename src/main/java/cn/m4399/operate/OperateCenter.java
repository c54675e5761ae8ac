package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import cn.m4399.operate.config.InitListenerHolder;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.config.StatusMessages;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.initilize.OpeInitilizer;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.ui.widget.suspensionglobe.SuspensionGlobeManager;

/**
 * 运营 SDK 的入口：初始化、登录、注销、充值、更新等都从这里调用
 */
public class OperateCenter {
    private static OperateCenter instance;

    private OperateCenterConfig config;
    private AccountCenter accountCenter;
    private RechargeHelper rechargeHelper;
    private DataCollector dataCollector;

    private OperateCenter() {
    }

    public static OperateCenter getInstance() {
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    /**
     * 设置配置，须在 {@link #init(Context, OnInitGloabListener)} 之前调用
     */
    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    /**
     * 初始化 SDK
     *
     * @param ctx      游戏的 Activity
     * @param listener 初始化结果及帐号注销、切换的回调
     */
    public void init(final Context ctx, final OnInitGloabListener listener) {
        SessionInfo.getInstance().init(ctx);
        accountCenter = new AccountCenter(ctx);
        InitListenerHolder.getInstance().setListener(listener);
        // RechargeCenter 的构造会初始化 AppEnv（包括 FtnnRes），初始化流程里的对话框要用到
        rechargeHelper = new RechargeHelper(ctx);
        if (ctx instanceof Activity) {
            SuspensionGlobeManager.getInstance().setActivity((Activity) ctx);
        }

        new OpeInitilizer(ctx).initilize(new OpeInitilizer.OnSdkInitFinishedListener() {
            @Override
            public void onConfigInited(JSONObject config) {
                rechargeHelper.init(config);
                if (dataCollector != null) {
                    dataCollector.destroy();
                }
                dataCollector = new DataCollector(ctx);
                dataCollector.startCollecting(config);
                UpdateManager.getInstance().init(ctx);
                UpdateManager.getInstance().autoCheck();
                // 登录可能早于在线配置完成，此时再按配置显示悬浮球
                SuspensionGlobeManager.getInstance().show();
            }

            @Override
            public void onLoginStateInited(boolean isLogin, User user) {
                listener.onInitFinished(isLogin, user);
            }
        });
    }

    public boolean isLogin() {
        return AccountCenter.isLogin();
    }

    /**
     * 登录
     */
    public void login(Context ctx, OnLoginFinishedListener listener) {
        accountCenter.login(ctx, listener);
    }

    /**
     * 切换帐号：清除本地的当前帐号后重新登录
     */
    public void switchAccount(Context ctx, OnLoginFinishedListener listener) {
        AccountCenter.logout();
        accountCenter.login(ctx, listener);
    }

    /**
     * 注销，结果通过 {@link OnInitGloabListener#onUserAccountLogout(boolean, int)} 返回
     */
    public void logout() {
        accountCenter.logoutAccount(false);
    }

    /**
     * 退出游戏前的提示
     */
    public void shouldQuitGame(Context ctx, OnQuitGameListener listener) {
        accountCenter.quitGame(ctx, listener);
    }

    public User getCurrentAccount() {
        return accountCenter.getCurrentAccount();
    }

    /**
     * @return 本机登录过的帐号名，最新的在前
     */
    public String[] getCacheAccounts() {
        return accountCenter.getCacheAccounts();
    }

    /**
     * @return 该帐号是否曾被保存过
     */
    public boolean removeCacheAccount(String account) {
        return accountCenter.removeCacheAccount(account);
    }

    /**
     * 设置当前用户所在的服务区
     */
    public void setServer(String server) {
        accountCenter.setServer(server);
    }

    /**
     * 充值
     *
     * @param ctx         上下文
     * @param money       充值金额，1..50000
     * @param mark        游戏的订单号，最多 32 个字母、数字或 _|-
     * @param productName 商品名称
     * @param listener    充值结果回调
     */
    public void recharge(Context ctx, int money, String mark, String productName,
            OnRechargeFinishedListener listener) {
        rechargeHelper.recharge(ctx, money, mark, productName, listener);
    }

    /**
     * 是否允许用户充值超过指定金额
     */
    public void setSupportExcess(boolean supportExcess) {
        rechargeHelper.setSupportExcess(supportExcess);
    }

    /**
     * 检测更新（自定义更新界面时用）
     */
    public void doCheck(Context ctx, OnCheckFinishedListener listener) {
        UpdateManager.getInstance().init(ctx);
        UpdateManager.getInstance().checkUpdate(listener);
    }

    /**
     * 下载检测到的新版本，须先 {@link #doCheck(Context, OnCheckFinishedListener)}
     */
    public void doDownload(Context ctx, OnDownloadListener listener) {
        UpdateManager.getInstance().download(listener);
    }

    /**
     * 安装下载好的新版本
     */
    public void doInstall(Context ctx) {
        UpdateManager.getInstance().install();
    }

    /**
     * @return SDK 版本号
     */
    public String getVersion() {
        return SessionInfo.getInstance().getSdkVersion();
    }

    /**
     * @return 状态码对应的说明，没有时为 null
     */
    public static String getResultMsg(int code) {
        return StatusMessages.messages.get(code);
    }

    /**
     * 游戏退出时调用，停止数据收集和更新
     */
    public void destroy() {
        if (dataCollector != null) {
            dataCollector.destroy();
            dataCollector = null;
        }
        UpdateManager.getInstance().destroy();
    }

    /**
     * 初始化结果及帐号变化的回调
     */
    public interface OnInitGloabListener {
        /**
         * @param isLogin  是否已有登录的帐号
         * @param userInfo 登录的帐号，未登录时为空用户
         */
        void onInitFinished(boolean isLogin, User userInfo);

        /**
         * @param fromUserCenter 是否由用户中心发起
         * @param resultCode     32 成功，33 失败，2 未登录，35 未知错误，-2 网络错误
         */
        void onUserAccountLogout(boolean fromUserCenter, int resultCode);

        /**
         * 用户在用户中心切换了帐号
         */
        void onSwitchUserAccountFinished(User userInfo);
    }

    public interface OnLoginFinishedListener {
        /**
         * @param success    是否登录成功
         * @param resultCode 16 成功，其他见 {@link OperateCenter#getResultMsg(int)}
         * @param userInfo   登录的帐号
         */
        void onLoginFinished(boolean success, int resultCode, User userInfo);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean isSuccess, int status, String message);
    }

    public interface OnQuitGameListener {
        /**
         * @param shouldQuit 用户是否选择退出游戏
         */
        void onQuitGame(boolean shouldQuit);
    }

    public interface OnCheckFinishedListener {
        void onCheckResponse(UpgradeInfo upgradeInfo);
    }

    public interface OnDownloadListener {
        void onDownloadStart();

        void onDownloadProgress(long written, long totalSize);

        void onDownloadSuccess();

        void onDownloadFail(int errorCode, String errorMsg);
    }
}

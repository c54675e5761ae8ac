/*
 * Polls the game's lifecycle state on a schedule and reports each change to the collect endpoint.
 * run acts as a small state machine over the static currentState. Screen broadcasts write
 * SCREEN_OFF or SCREEN_UNLOCK through updateState, and run turns these into a report. In any other
 * state, run asks ActivityManager for this package's process importance and reports only when the
 * result differs. Each call to reportAction also stores the action in HeartbeatReporter.lastState,
 * which decides whether heartbeats are sent.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import cn.m4399.operate.config.SessionInfo;
import cn.m4399.recharge.utils.common.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 游戏状态信息采集回传, 默认每隔 5 秒收集信息
 */
public class AppStateReporter implements Runnable {
    /**
     * 收集数据的间隔时间，对应游戏在Activity中的状态
     */
    public static int pollIntervalSeconds = 5;
    /**
     * 游戏当前状态
     */
    static String currentState = "APP_DID_FINISH_LAUNCHING";

    private Context mContext;
    private ActivityManager activityManager; // 手机正在运行的程序信息
    /**
     * Set on screen off and cleared on unlock. While it is set, resolveAppState returns the
     * inactive state without querying processes.
     */
    private boolean screenOff;

    public AppStateReporter(Context context) {
        this.mContext = context;
        activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Called from the screen broadcast receiver; the new value is acted on at the next scheduled
     * run.
     */
    public void updateState(String stateTriggered) {
        currentState = stateTriggered;
    }

    private final String resolveAppState() {
        if (screenOff) {
            return "APP_WILL_RESIGN_ACTIVE";
        }

        // If no running process matches the package name, status stays 0. That matches no
        // importance constant and falls to the inactive default.
        List<RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        // 判断当前运行的app是否是 sdk所属游戏
        int status = 0;

        for (RunningAppProcessInfo proc : procList) {
            if (proc.processName.equals(mContext.getPackageName())) {
                status = proc.importance;
                break;
            }
        }

        // Foreground, perceptible and visible count as active; every other importance, listed or
        // not, counts as inactive.
        switch (status) {
        case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
        case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
        case RunningAppProcessInfo.IMPORTANCE_VISIBLE: // 程序处于前台
            return "APP_DID_BECOME_ACTIVE";

        case RunningAppProcessInfo.IMPORTANCE_SERVICE:
        case RunningAppProcessInfo.IMPORTANCE_BACKGROUND: // 程序处于后台
        case RunningAppProcessInfo.IMPORTANCE_EMPTY: // 程序处于非活动状态
            return "APP_WILL_RESIGN_ACTIVE";

        default:
            return "APP_WILL_RESIGN_ACTIVE";
        }
    }

    @Override
    public void run() {
        // Launch is reported on the first run. reportLaunch then moves the state to active, so
        // later polls compare against that.
        if (currentState.equals("APP_DID_FINISH_LAUNCHING")) {
            reportLaunch();
        } else if (currentState.equals("SCREEN_OFF")) {
            screenOff = true;
            reportScreenOff();
        } else if (currentState.equals("SCREEN_UNLOCK")) {
            screenOff = false;
            // After an unlock the game may still be in the background. In that case the state
            // becomes inactive without a new report, and later polls report once the game turns
            // active.
            if (resolveAppState().equals("APP_DID_BECOME_ACTIVE")) {
                reportUnlock();
            } else {
                currentState = "APP_WILL_RESIGN_ACTIVE";
            }
        } else { // 检测状态是否有修改
            String state = resolveAppState();

            // Reports only on change. While the game stays active, polls send nothing; a switch to
            // the background sends APP_WILL_RESIGN_ACTIVE once.
            if (!currentState.equals(state)) {
                reportAction(state);
                currentState = state;
            }
        }
    }

    private void reportLaunch() {
        // Always report launch
        reportAction("APP_DID_FINISH_LAUNCHING");
        currentState = "APP_DID_BECOME_ACTIVE";
    }

    private void reportScreenOff() {
        // Always report screenoff
        reportAction("APP_WILL_RESIGN_ACTIVE");
        currentState = "APP_WILL_RESIGN_ACTIVE";
    }

    private void reportUnlock() {
        // Always report unlock
        reportAction("APP_DID_BECOME_ACTIVE");
        currentState = "APP_DID_BECOME_ACTIVE";
    }

    private void cacheState(String state) {
        HeartbeatReporter.lastState = state;
    }

    /**
     * Runs a blocking POST on the calling executor thread. The heartbeat state is updated before
     * the request, so it changes even when the POST fails.
     */
    private void reportAction(final String act) {
        cacheState(act);

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/openapi/collect.html");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", act));
            nameValuePairs.add(new BasicNameValuePair("device", SessionInfo.getInstance()
                    .buildDeviceJsonForCurrentUser()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == 200) {
                // currentState still holds the previous state here, so the log reads old ====>
                // new.
                SdkLog.v(currentState + "====>" + act + ": "
                        + EntityUtils.toString(response.getEntity()) + " at "
                        + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // A new client is created for each report, and its connection manager is shut down in
            // finally whether or not the request succeeded.
            httpclient.getConnectionManager().shutdown();
        }
    }
}

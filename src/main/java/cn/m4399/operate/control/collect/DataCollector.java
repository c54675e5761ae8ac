/*
 * Starts and stops data collection. startCollecting schedules HeartbeatReporter and
 * AppStateReporter on two single-thread scheduled executors. It also registers a receiver that
 * feeds screen-off and unlock events into the state reporter. destroy unregisters the receiver and
 * shuts both executors down.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.SdkLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 采集数据
 * 
 */
public class DataCollector {

    protected Context context;
    /**
     * 定时上报游戏状态的任务
     */
    ScheduledExecutorService gameWatcherExecutor;
    /**
     * 心跳任务
     */
    ScheduledExecutorService heartbeatExecutor;
    /**
     * 游戏定时检测服务
     */
    AppStateReporter appStateReporter;
    /**
     * 心跳服务
     */
    HeartbeatReporter heartbeatReporter;

    public DataCollector(Context context) {
        this.context = context;
        appStateReporter = new AppStateReporter(this.context);
        heartbeatReporter = new HeartbeatReporter(this.context);
    }

    /**
     * 开始收集数据
     * 
     * @param config 数据收集配置服务
     */
    public void startCollecting(JSONObject config) {
        // Both intervals are in seconds; they default to 20 for heartbeats and 5 for state polling
        // when the config lacks the keys.
        int hbInterval = config.optInt("heartbeat_time_interval", 20);
        int scInterval = config.optInt("gamewatcher_time_interval", 5);

        SdkLog.v("hbInterval : " + hbInterval + ", scInterval: " + scInterval);

        gameWatcherExecutor = Executors.newScheduledThreadPool(1);
        heartbeatExecutor = Executors.newScheduledThreadPool(1);

        // An initial delay of 0 runs both tasks at once. With a fixed rate on one thread, a run
        // that blocks on its HTTP call past the period delays the next run rather than overlapping
        // it.
        heartbeatExecutor.scheduleAtFixedRate(heartbeatReporter, 0, hbInterval, TimeUnit.SECONDS);
        gameWatcherExecutor.scheduleAtFixedRate(appStateReporter, 0, scInterval, TimeUnit.SECONDS);

        // 监听系统接口
        registerScreenReceiver();
    }

    public void destroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, for
        // example when destroy runs twice. It is caught, and the cleanup in finally still runs.
        try {
            if (stateReceiver != null) {
                // 广播注册在 ApplicationContext 上，需从同一个 Context 注销
                context.getApplicationContext().unregisterReceiver(stateReceiver);
            }
        } catch (IllegalArgumentException e) {
            SdkLog.v("This broadcaster already unregisted.");
        } finally {
            stateReceiver = null;

            if (heartbeatExecutor != null) {
                // By default, shutdown cancels the periodic tasks and lets a run already in
                // progress finish.
                heartbeatExecutor.shutdown();
            }

            if (gameWatcherExecutor != null) {
                gameWatcherExecutor.shutdown();
            }
        }
    }

    private void registerScreenReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // ACTION_USER_PRESENT fires once the keyguard is dismissed, not when the screen merely
        // turns on. ACTION_SCREEN_OFF is only delivered to receivers registered at runtime.
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        stateReceiver = new GameStateBroadcastReceiver();

        if (stateReceiver != null) {
            // Registering on the application context keeps the receiver independent of any single
            // activity's lifetime.
            context.getApplicationContext().registerReceiver(stateReceiver, intentFilter);
        }
    }

    /**
     * 屏保广播
     * 
     */
    private GameStateBroadcastReceiver stateReceiver;

    /**
     * Runs on the main thread and only writes a state string; the matching report is sent on the
     * next scheduled poll.
     */
    public class GameStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 屏幕关闭
                appStateReporter.updateState("SCREEN_OFF");
                SdkLog.v("Screen off...");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 解锁
                appStateReporter.updateState("SCREEN_UNLOCK");
                SdkLog.v("Unlock keyguard...");
            }
        }
    }
}

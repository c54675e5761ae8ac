/*
 * Sends a periodic APP_HEARTBEAT to the collect endpoint, but only while the last state reported
 * by AppStateReporter is launch or active. The static lastState is the only link between the two
 * tasks.
 */
package cn.m4399.operate.control.collect;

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
 * 游戏心跳信息回传, 运行在子线程
 */
public class HeartbeatReporter implements Runnable {
    /**
     * 最近一次上报的游戏状态
     */
    public static String lastState = "APP_DID_FINISH_LAUNCHING";

    public HeartbeatReporter(Context context) {
    }

    @Override
    public void run() {
        // After a screen off or a move to the background, lastState becomes
        // APP_WILL_RESIGN_ACTIVE. Runs then do nothing until an active state is reported again.
        if (lastState.equals("APP_DID_FINISH_LAUNCHING")
                || lastState.equals("APP_DID_BECOME_ACTIVE")) {
            sendHeartbeat();
        }
    }

    /**
     * 上报游戏心跳信息
     */
    private void sendHeartbeat() {
        // A blocking POST on the heartbeat executor thread. Failures are only printed, and the
        // next scheduled run tries again.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/openapi/collect.html");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "APP_HEARTBEAT"));
            nameValuePairs.add(new BasicNameValuePair("device", SessionInfo.getInstance()
                    .buildDeviceJsonForCurrentUser()));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                SdkLog.v(EntityUtils.toString(response.getEntity()) + " at: "
                        + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}

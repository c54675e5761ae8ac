/*
 * Posts the device JSON, phone number and IMSI to a configuration endpoint. A successful reply is
 * applied to the shared SessionInfo and its game info; otherwise the loader falls back to the last
 * configuration saved in a property store. loadConfig starts the request. Its handler sends a
 * "100" code to applyConfig and any other reply, including transport failures, to fallbackToCache.
 * applyConfig saves the "result" object before checking it, so the cache holds whatever the server
 * last returned. The outcome is reported through the callback that is current when the reply
 * arrives.
 */
package cn.m4399.operate.config;

import android.content.Context;

import cn.m4399.operate.model.OauthConfig;
import cn.m4399.operate.ui.widget.WebPageDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来加载平台的在线配置
 * 
 */
public class OnlineConfigLoader {

    /**
     * Receives the outcome of loadConfig. onSuccess gets the "result" JSON, either fresh from the
     * server or read from the cache.
     */
    public interface ConfigCallback {
        public void onSuccess(JSONObject result);

        public void onFailure();
    }

    private Context mContext;
    private PropertyUtils prefs;
    private SessionInfo session;
    /**
     * Phone number and IMSI are read once in the constructor and reused for every request from
     * this loader.
     */
    private String telNum;
    private String imsi;

    /**
     * A no-op default, so the handlers can call the callback without null checks when loadConfig
     * is given null.
     */
    private ConfigCallback callback = new ConfigCallback() {
        @Override
        public void onSuccess(JSONObject result) {
        }

        @Override
        public void onFailure() {
        }
    };

    public OnlineConfigLoader(Context context) {
        mContext = context;
        // The device JSON built in loadConfig reads device, game and user info from this
        // singleton, so SessionInfo.init must have run first.
        session = SessionInfo.getInstance();
        telNum = SystemUtils.getTelNum(mContext);
        imsi = SystemUtils.getImsi(mContext);
        prefs = new PropertyUtils(context, "ope_sdk", "online_config");
    }

    /*
     * 请求在线配置；请求失败且不是预加载时，回退到缓存的配置。
     */
    public void loadConfig(final boolean preload, ConfigCallback callback) {
        // A null argument keeps the callback set by an earlier call, or the no-op default.
        if (callback != null) {
            this.callback = callback;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The device JSON carries the current user's UID, added by buildDeviceJsonForCurrentUser.
        params.put("device", session.buildDeviceJsonForCurrentUser());
        params.put("phone", telNum);
        params.put("imsi", imsi);

        SdkLog.v("init sdk: [ preload:  " + preload + ", params: " + params + "]");

        client.post("https://m.gameapi.example/openapi/game-conf.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SdkLog.v("onSuccess: [ statusCode=" + statusCode + ", response=" + response
                        + "]");

                // Only a code of exactly "100" counts as success. A null response or any other
                // code takes the same path as a network failure.
                if (response != null && response.optString("code").equals("100")) {
                    applyConfig(response);
                } else {
                    fallbackToCache(preload);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                // The two onFailure overloads differ only in whether the error body parsed as
                // JSON; both fall back to the cache.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SdkLog.v("onFailure: [ statusCode=" + statusCode + ", errorResponse="
                        + errorResponse + "]");

                fallbackToCache(preload);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SdkLog.v("onFailure: [ statusCode=" + statusCode + ", responseString="
                        + responseString + "]");

                fallbackToCache(preload);
            }
        });
    }

    /**
     * Apply online configs to the game info and the session.
     * 
     * @param response
     */
    private void applyConfig(JSONObject response) {
        // A reply with code "100" but no "result" object leaves both config objects null and ends
        // in onFailure.
        JSONObject result = response.optJSONObject("result");
        if (result != null) {
            // Saved before the two sub-objects are checked, so an incomplete result is still
            // cached and fallbackToCache can return it later.
            saveConfig(result);
        }
        JSONObject operateConfig = result == null ? null : result.optJSONObject("operate_config");
        JSONObject pwinConfig = result == null ? null : result.optJSONObject("popwindow_config");

        // Both sub-objects are required. If either is missing, onFailure is reported and the game
        // info is left untouched, even though the result was already cached.
        if (operateConfig != null && pwinConfig != null) {
            // 检查平台维护状态
            if (operateConfig.optInt("game_mt_state", 0) == 1) {
                // 正在维护
                String mtTitle = operateConfig.optString("game_mt_title");
                String mtContent = operateConfig.optString("game_mt_content");
                // The maintenance dialog can be closed only when game_mt_cancelable is nonzero;
                // when the field is absent it defaults to 0. After the dialog is shown, the rest
                // of the configuration is still applied.
                boolean closeable = operateConfig.optInt("game_mt_cancelable", 0) != 0;

                WebPageDialog mtNotice = new WebPageDialog(mContext, mtTitle, mtContent, closeable);
                mtNotice.showDialog();
            }
            String game_union = operateConfig.optString("game_union");
            String game_client_id = operateConfig.optString("game_client_id");
            String game_name = operateConfig.optString("game_name");

            boolean auto_update = operateConfig.optInt("switch_auto_update") == 1;
            // Game box auth login defaults to on when the field is absent. Auto-update and the pop
            // window default to off, because optInt returns 0 for a missing key.
            boolean jump_gamebox = operateConfig.optInt("switch_gamebox_auth_login", 1) == 1;

            // The forum id falls back to "-1". The other string fields fall back to "" through
            // optString.
            String game_forums_id = pwinConfig.optString("game_forums_id", "-1");
            String gamestore_download_url = pwinConfig.optString("gamestore_download_url");
            String game_box_id = pwinConfig.optString("game_box_id");
            int switch_game_detail = pwinConfig.optInt("switch_game_detail", 0);
            int switch_game_gift = pwinConfig.optInt("switch_game_gift", 0);
            int switch_game_strategy = pwinConfig.optInt("switch_game_strategy", 0);
            int switch_game_promote = pwinConfig.optInt("switch_game_promote", 0);
            boolean switch_pop_window = pwinConfig.optInt("switch_pop_window") == 1;
            String gz_client_id = operateConfig.optString("guangzhou_client_id");
            String gz_client_key = operateConfig.optString("guangzhou_client_key");

            // 将配置写入游戏信息
            OauthConfig oauthConfig = session.getGameInfo();

            // The name and id strings overwrite game info only when non-empty, so values set in
            // initGameInfo survive if the server omits them. The switches and ids set below are
            // written unconditionally, so a missing field resets them to its default.
            if (!StringUtils.isEmpty(game_union)) {
                oauthConfig.setGameUnion(game_union);
            }

            if (!StringUtils.isEmpty(game_client_id)) {
                oauthConfig.setClientId(game_client_id);
            }

            if (!StringUtils.isEmpty(game_name)) {
                oauthConfig.setName(game_name);
            }

            if (!StringUtils.isEmpty(gz_client_id)) {
                oauthConfig.setGzClientId(gz_client_id);
            }

            if (!StringUtils.isEmpty(gz_client_key)) {
                oauthConfig.setGzClientKey(gz_client_key);
            }

            oauthConfig.setAutoUpdate(auto_update);
            oauthConfig.setGameBoxAuthLogin(jump_gamebox);

            oauthConfig.setForumsId(game_forums_id);
            // The store URL is kept on the session, not the game info, and becomes "" when the
            // field is missing.
            session.setGameStoreUrl(gamestore_download_url);
            oauthConfig.setGameBoxId(game_box_id);

            oauthConfig.setGameDetailSwitch(switch_game_detail);
            oauthConfig.setGameGiftSwitch(switch_game_gift);
            oauthConfig.setGameStrategySwitch(switch_game_strategy);

            oauthConfig.setGamePromoteSwitch(switch_game_promote);

            oauthConfig.setPopWindowEnabled(switch_pop_window);

            SdkLog.v("After net config loaded: " + session);

            // The callback receives the whole result object, not just the two sub-objects.
            callback.onSuccess(result);
        } else {
            callback.onFailure();
        }
    }

    /*
     * Unable to fetch online config data, fallback to cached data.
     */
    private void fallbackToCache(boolean preload) {
        // During a preload the cache is not consulted, and the caller only gets onFailure.
        if (!preload) {
            try {
                JSONObject config = loadCachedConfig();
                if (config != null) {
                    callback.onSuccess(config);
                } else {
                    callback.onFailure();
                }
            } catch (Exception e) {
                // An exception thrown here, including one from the callback itself, is only
                // printed.
                e.printStackTrace();
            }
        } else {
            callback.onFailure();
        }
    }

    private void saveConfig(JSONObject config) {
        prefs.setProperty("online_config", config.toString());
    }

    private JSONObject loadCachedConfig() {
        // A stored string that fails to parse is treated as no cache and ends in onFailure.
        String json = prefs.getProperty("online_config", null);
        JSONObject config = null;
        if (json != null) {
            try {
                config = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return config;
    }
}

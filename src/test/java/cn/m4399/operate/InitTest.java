package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.control.collect.AppStateReporter;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.StandinServer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    static class InitResult implements OperateCenter.OnInitGloabListener {
        Boolean isLogin;
        User user;
        int inits;

        @Override
        public void onInitFinished(boolean isLogin, User userInfo) {
            this.isLogin = isLogin;
            this.user = userInfo;
            inits++;
        }

        @Override
        public void onUserAccountLogout(boolean fromUserCenter, int resultCode) {
        }

        @Override
        public void onSwitchUserAccountFinished(User userInfo) {
        }
    }

    static InitResult init(Activity game) throws Exception {
        final InitResult result = new InitResult();
        OperateCenter.getInstance().init(game, result);
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.isLogin != null;
            }
        });
        return result;
    }

    @Test
    public void newDeviceIsNotLoggedInThenTheCollectorReportsTheLaunch() throws Exception {
        AccountEndpoints.collected.clear();
        Activity game = Jobs.startGame();
        // earlier inits in this JVM already reported the launch: start as a new process would
        new AppStateReporter(game).updateState("APP_DID_FINISH_LAUNCHING");
        InitResult result = init(game);

        assertFalse(result.isLogin);
        assertFalse(OperateCenter.getInstance().isLogin());
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountEndpoints.collected.contains("APP_DID_FINISH_LAUNCHING");
            }
        });
    }

    /** The game-centre app's channel service: it answers the device id only when the test calls its callback. */
    static class GameCentre extends Binder implements ITaskBinder {
        ISdkTaskCallback callback;

        GameCentre() {
            attachInterface(this, "com.m4399.gamecenter.service.aidl.ITaskBinder");
        }

        public void registerCallback(ISdkTaskCallback callback) {
            this.callback = callback;
        }

        public void unregisterCallback(ISdkTaskCallback callback) {
        }

        public void requestUdid() {
        }

        public IBinder asBinder() {
            return this;
        }
    }

    @Test
    public void aDeviceIdArrivingAfterTheTimeoutDoesNotInitAgain() throws Exception {
        GameCentre gameCentre = new GameCentre();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter"),
                new ComponentName("com.m4399.gamecenter", "ChannelService"), gameCentre);
        InitResult result = new InitResult();
        OperateCenter.getInstance().init(Jobs.startGameWithGameCentre(), result);
        // the game centre is slow: after 1.5 seconds init goes on without the device id
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, result.inits);

        gameCentre.callback.onGetUdId("20001");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.inits);
    }

    @Test
    public void savedValidLoginInitsLoggedInWithThatUser() throws Exception {
        Activity game = Jobs.startGame();
        JSONObject saved = AccountEndpoints.login("saved_player", "secret").getJSONObject("result");
        SharedPrefUtils device = new SharedPrefUtils(game, "device");
        device.setProperty("UID", saved.getString("uid"));
        device.setProperty("state", saved.getString("state"));
        device.setProperty("code", saved.getString("code"));

        InitResult result = init(game);

        assertTrue(result.isLogin);
        assertEquals("saved_player", result.user.getName());
        assertEquals(saved.getString("uid"), result.user.getUid());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertFalse(StandinServer.get().servedPlain("api.example/openapi/oauth.html"));
    }

    @Test
    public void oldSdkTokenIsMigratedToALogin() throws Exception {
        Activity game = Jobs.startGame();
        String token = AccountEndpoints.login("old_player", "secret").getJSONObject("result")
                .getString("access_token");
        String old = Base64.encodeToString(("uid=1&name=old_player&" + token).getBytes(), Base64.URL_SAFE);
        game.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).edit().putString("userinfo", old).commit();

        init(game);
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "old_player".equals(OperateCenter.getInstance().getCurrentAccount().getName());
            }
        });
        assertTrue(OperateCenter.getInstance().isLogin());
        assertFalse(game.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE).contains("userinfo"));
        assertFalse(StandinServer.get().servedPlain("api.example/openapi/oauth-migrate.html"));
    }

    @Test
    public void onlineConfigIsAppliedAndDebugModeIsShown() throws Exception {
        JSONObject popwin = AccountEndpoints.config.getJSONObject("popwindow_config");
        popwin.put("game_forums_id", "8001").put("game_box_id", "42");
        try {
            Activity game = Jobs.startGame();
            OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(game)
                    .setGameKey("115716").setDebugEnabled(true).build());
            init(game);
            Jobs.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SessionInfo.getInstance().getGameInfo().isGameCircleEnabled();
                }
            });
            assertEquals("42", SessionInfo.getInstance().getGameInfo().getGameId());
            assertEquals("示例游戏", SessionInfo.getInstance().getGameInfo().getName());
            assertFalse(StandinServer.get().servedPlain("m.gameapi.example/openapi/game-conf.html"));
            Dialog debug = ShadowDialog.getLatestDialog();
            assertTrue(debug.isShowing());
        } finally {
            popwin.put("game_forums_id", "-1").remove("game_box_id");
        }
    }
}

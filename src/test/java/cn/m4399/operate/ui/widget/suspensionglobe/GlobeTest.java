package cn.m4399.operate.ui.widget.suspensionglobe;

import static cn.m4399.recharge.utils.common.FtnnRes.RDrawable;
import static cn.m4399.recharge.utils.common.FtnnRes.RId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.Jobs;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.StandinServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GlobeTest {

    /** What the game hears from the SDK after init. */
    public static class Game implements OperateCenter.OnInitGloabListener {
        public Activity activity;
        public Boolean isLogin;
        public Integer logoutCode;
        public User switchedTo;

        public void onInitFinished(boolean isLogin, User userInfo) {
            this.isLogin = isLogin;
        }

        public void onUserAccountLogout(boolean fromUserCenter, int resultCode) {
            logoutCode = resultCode;
        }

        public void onSwitchUserAccountFinished(User userInfo) {
            switchedTo = userInfo;
        }
    }

    /** A game whose player signed in before: init logs them in again. */
    public static Game loggedIn(String player, OperateCenterConfig.Builder config) throws Exception {
        final Game game = new Game();
        game.activity = Jobs.startGame();
        if (config != null) {
            OperateCenter.getInstance().setConfig(config.setGameKey("115716").build());
        }
        JSONObject saved = AccountEndpoints.login(player, "secret").getJSONObject("result");
        SharedPrefUtils device = new SharedPrefUtils(game.activity, "device");
        device.setProperty("UID", saved.getString("uid"));
        device.setProperty("state", saved.getString("state"));
        device.setProperty("code", saved.getString("code"));
        OperateCenter.getInstance().init(game.activity, game);
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.isLogin != null;
            }
        });
        return game;
    }

    static void waitForGlobe(final boolean shown) throws Exception {
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                SuspensionGlobeWindow window = SuspensionGlobeManager.getInstance().globeWindow;
                return shown == (window != null && window.isShowing());
            }
        });
    }

    public static View globe() {
        return SuspensionGlobeManager.getInstance().globeContent;
    }

    @After
    public void logOut() {
        AccountCenter.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void globeIsShownAtTheConfiguredSideAfterLoginAndHiddenAfterLogout() throws Exception {
        Game game = loggedIn("globe_player", new OperateCenterConfig.Builder(RuntimeEnvironment.getApplication())
                .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_RIGHT).setPopLogoStyle(2));
        assertTrue(game.isLogin);
        waitForGlobe(true);

        SuspensionGlobeContent globe = SuspensionGlobeManager.getInstance().globeContent;
        assertTrue(globe.isAttachedToWindow());
        assertEquals(320, params(globe).x);
        assertEquals(RDrawable("m4399_ope_pop_logo_three_normal"),
                resId((ImageView) globe.findViewById(RId("pop_window_logo"))));

        OperateCenter.getInstance().logout();
        waitForGlobe(false);
        assertFalse(globe.isAttachedToWindow());
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.valueOf(32).equals(game.logoutCode);
            }
        });
    }

    @Test
    public void globeDisabledByTheOnlineConfigIsNotShown() throws Exception {
        JSONObject popwin = AccountEndpoints.config.getJSONObject("popwindow_config");
        popwin.put("switch_pop_window", 0);
        try {
            loggedIn("no_globe_player", null);
            Jobs.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "示例游戏".equals(SessionInfo.getInstance().getGameInfo().getName());
                }
            });
            assertTrue(OperateCenter.getInstance().isLogin());
            shadowOf(Looper.getMainLooper()).idle();
            SuspensionGlobeWindow window = SuspensionGlobeManager.getInstance().globeWindow;
            assertFalse(window != null && window.isShowing());
        } finally {
            popwin.put("switch_pop_window", 1);
        }
    }

    @Test
    public void idleGlobeGoesSilentAndADraggedOneSnapsToAnEdgeAndIsSaved() throws Exception {
        Game game = loggedIn("drag_player", null);
        waitForGlobe(true);
        SuspensionGlobeContent globe = SuspensionGlobeManager.getInstance().globeContent;
        ImageView logo = (ImageView) globe.findViewById(RId("pop_window_logo"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(RDrawable("m4399_ope_pop_logo_one_hide"), resId(logo));

        int half = logo.getWidth() / 2;
        touch(globe, MotionEvent.ACTION_DOWN, half, half);
        touch(globe, MotionEvent.ACTION_MOVE, 200, 200);
        touch(globe, MotionEvent.ACTION_MOVE, 250, 230);
        touch(globe, MotionEvent.ACTION_UP, 250, 230);
        // right half: docked to the right edge
        assertEquals(320 - half, params(globe).x);
        assertEquals(230 - half, params(globe).y);
        assertTrue(game.activity.getSharedPreferences("setting", Context.MODE_PRIVATE).contains("x_position"));
    }

    @Test
    public void tapExpandsTheMenuTappingOutsideCollapsesItAndTheMainItemOpensTheUserCentre() throws Exception {
        Game game = loggedIn("menu_player", null);
        waitForGlobe(true);
        SuspensionGlobeContent globe = SuspensionGlobeManager.getInstance().globeContent;
        SuspensionGlobeView menu = SuspensionGlobeManager.getInstance().menuView;

        globe.findViewById(RId("pop_window_logo")).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(0, params(menu).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = menu.getChildAt(0);

        touch(menu, MotionEvent.ACTION_DOWN, 300, 20);
        assertTrue((params(menu).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        globe.findViewById(RId("pop_window_logo")).performClick();
        item.findViewById(RId("pop_window_view")).performClick();
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void gameBoxItemsTakeTheDownloadDialogAndTheRecommendationOpensItsPage() throws Exception {
        JSONObject popwin = AccountEndpoints.config.getJSONObject("popwindow_config");
        popwin.put("game_box_id", "42").put("game_forums_id", "8001").put("switch_game_detail", 1)
                .put("switch_game_gift", 1).put("switch_game_strategy", 1).put("switch_game_promote", 1);
        try {
            Game game = loggedIn("box_player", null);
            waitForGlobe(true);
            SuspensionGlobeView menu = SuspensionGlobeManager.getInstance().menuView;
            assertEquals(6, menu.getChildCount());

            // website, circle, strategy, gift: the game box is not installed
            for (int i = 1; i <= 4; i++) {
                SuspensionGlobeManager.getInstance().globeContent.findViewById(RId("pop_window_logo")).performClick();
                menu.getChildAt(i).findViewById(RId("pop_window_view")).performClick();
                ShadowDialog.getLatestDialog().findViewById(RId("base_dialog_right_btn")).performClick();
                Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(CustomWebActivity.class.getName(), store.getComponent().getClassName());
                assertEquals("http://m.gameapi.example/gamestore.html", store.getStringExtra("custom.web.url"));
            }
            // with the game box installed, the gift item hands the session to the box alone, not to another app
            for (String app : new String[] { "com.other.app", "com.m4399.gamecenter" }) {
                ComponentName gift = new ComponentName(app, app + ".GiftActivity");
                shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(gift);
                shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(gift,
                        new IntentFilter("com.m4399.gamecenter.action.GAME_GIFT"));
            }
            SuspensionGlobeManager.getInstance().globeContent.findViewById(RId("pop_window_logo")).performClick();
            menu.getChildAt(4).findViewById(RId("pop_window_view")).performClick();
            Intent box = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.m4399.gamecenter", box.getPackage());
            assertEquals(SessionInfo.getInstance().getUserInfo().getAccessToken(), box.getStringExtra("access_token"));

            SuspensionGlobeManager.getInstance().globeContent.findViewById(RId("pop_window_logo")).performClick();
            menu.getChildAt(5).findViewById(RId("pop_window_view")).performClick();
            final Activity activity = game.activity;
            Jobs.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(activity).peekNextStartedActivity() != null;
                }
            });
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(CustomWebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("每日一荐", page.getStringExtra("custom.web.title"));
            assertEquals("http://m.gameapi.example/game/recommend.html", page.getStringExtra("custom.web.url"));
            assertFalse(StandinServer.get().servedPlain("m.gameapi.example/openapi/game-getUrl.html"));
        } finally {
            popwin.put("game_forums_id", "-1");
            for (String key : new String[] { "game_box_id", "switch_game_detail", "switch_game_gift",
                    "switch_game_strategy", "switch_game_promote" }) {
                popwin.remove(key);
            }
        }
    }
}

package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.config.AccountStore;
import cn.m4399.operate.config.PersonalMessageManager;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.GlobeEndpoints;
import cn.m4399.standin.StandinServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account jobs as a game runs them through OperateCenter. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    static final String CALLBACK = "http://m.sdkapi.example/openapi/oauth-callback.html";

    static class LoginResult implements OperateCenter.OnLoginFinishedListener {
        Boolean success;
        int code;
        User user;

        @Override
        public void onLoginFinished(boolean success, int resultCode, User userInfo) {
            this.success = success;
            this.code = resultCode;
            this.user = userInfo;
        }

        void await() throws Exception {
            Jobs.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return success != null;
                }
            });
        }
    }

    /** The game's init listener; keeps the logout codes. */
    public static class Session extends InitTest.InitResult {
        public final List<Integer> logouts = new CopyOnWriteArrayList<Integer>();

        @Override
        public void onUserAccountLogout(boolean fromUserCenter, int resultCode) {
            logouts.add(resultCode);
        }
    }

    /** Inits the SDK on a device that keeps a valid sign-in of the player. */
    public static Session signedIn(Activity game, String username) throws Exception {
        JSONObject saved = AccountEndpoints.login(username, "secret").getJSONObject("result");
        SharedPrefUtils device = new SharedPrefUtils(game, "device");
        device.setProperty("UID", saved.getString("uid"));
        device.setProperty("state", saved.getString("state"));
        device.setProperty("code", saved.getString("code"));
        final Session session = new Session();
        OperateCenter.getInstance().init(game, session);
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.isLogin != null;
            }
        });
        assertTrue(session.isLogin);
        return session;
    }

    /** Asks for a login and opens the login page that the SDK starts. */
    static LoginActivity openLoginPage(final Activity game, LoginResult result) throws Exception {
        OperateCenter.getInstance().login(game, result);
        return nextLoginPage(game);
    }

    /** Opens the login page that the SDK starts. */
    static LoginActivity nextLoginPage(final Activity game) throws Exception {
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null;
            }
        });
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, page).setup().get();
    }

    static WebView webViewOf(Activity page) {
        return (WebView) page.findViewById(FtnnRes.RId("custom_web_view"));
    }

    /** The login page's part once the player signs in: it reaches the callback and posts its JSON. */
    static void signInOnPage(LoginActivity page, String username, String password) throws Exception {
        WebView web = webViewOf(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, CALLBACK, null);
        client.onPageFinished(web, CALLBACK);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.LoginNativeInterface"));
        // the page is still there to hand its result to the bridge
        assertFalse(page.isFinishing());
        ((LoginUrlHandler) shadowOf(web).getJavascriptInterface("LoginNativeInterface"))
                .parseLoginResponse(AccountEndpoints.login(username, password).toString());
    }

    /** Ends the sign-in this test made and hides its globe, as the SDK does on logout. */
    @After
    public void signOut() {
        AccountCenter.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webLoginStoresTheAccountShowsTheGlobeAndALaterLoginAnswersAtOnce() throws Exception {
        Activity game = Jobs.startGame();
        InitTest.init(game);
        signOut();
        // a reply waits in the complaint centre: the globe shown after the login fetches it
        AccountEndpoints.complaintReplies.put("web_player", new String[] { "1001", "您的投诉已处理" });
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        PersonalMessageManager.getInstance().addListener(new PersonalMessageManager.StateListener() {
            @Override
            public void onStateChanged(int newState) {
                states.add(newState);
            }
        });
        LoginResult result = new LoginResult();
        LoginActivity page = openLoginPage(game, result);
        assertTrue(shadowOf(webViewOf(page)).getLastLoadedUrl().contains("/openapi/authorize.do"));

        signInOnPage(page, "web_player", "secret");
        result.await();

        assertTrue(result.success);
        assertEquals(16, result.code);
        assertEquals("web_player", result.user.getName());
        assertTrue(page.isFinishing());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals(result.user.getUid(), OperateCenter.getInstance().getCurrentAccount().getUid());
        assertEquals("web_player", OperateCenter.getInstance().getCacheAccounts()[0]);
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return states.contains(PersonalMessageManager.ComplainMsgState.NEW);
            }
        });
        assertEquals("您的投诉已处理", PersonalMessageManager.getInstance().getMessage());

        LoginResult again = new LoginResult();
        OperateCenter.getInstance().login(game, again);
        assertTrue(again.success);
        assertEquals(result.user.getUid(), again.user.getUid());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void switchAccountSignsAnotherPlayerInOnTheLoginPage() throws Exception {
        Activity game = Jobs.startGame();
        signedIn(game, "first_player");
        LoginResult result = new LoginResult();
        OperateCenter.getInstance().switchAccount(game, result);

        signInOnPage(nextLoginPage(game), "second_player", "secret");
        result.await();

        assertTrue(result.success);
        assertEquals("second_player", result.user.getName());
        assertEquals("second_player", OperateCenter.getInstance().getCurrentAccount().getName());
    }

    @Test
    public void gameBoxLoginSignsInThePlayerItHandsBackOverHttps() throws Exception {
        Activity game = Jobs.startGame();
        InitTest.init(game);
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionInfo.getInstance().getGameInfo().isSsoEnabled();
            }
        });
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.OauthActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(box);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(box,
                new IntentFilter("com.m4399.gamecenter.action.OAUTH"));
        LoginResult result = new LoginResult();
        LoginActivity page = openLoginPage(game, result);

        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        String uid = AccountEndpoints.login("box_login_player", "secret").getJSONObject("result").getString("uid");
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("account_type", "4399")
                .putExtra("refresh_token", GlobeEndpoints.gameBoxSignIn("box_login_player", "secret")).putExtra("uid", uid));
        result.await();
        assertTrue(result.success);
        assertEquals("box_login_player", result.user.getName());
        assertFalse(StandinServer.get().servedPlain("m.sdkapi.example/openapi/oauth-getInfoByRefresh.html"));
    }

    @Test
    public void wrongPasswordAndBackEndTheLoginWithTheirCodes() throws Exception {
        Activity game = Jobs.startGame();
        InitTest.init(game);
        AccountEndpoints.login("careful_player", "secret");

        LoginResult failed = new LoginResult();
        LoginActivity page = openLoginPage(game, failed);
        signInOnPage(page, "careful_player", "wrong");
        failed.await();
        assertFalse(failed.success);
        assertEquals(17, failed.code);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        LoginResult cancelled = new LoginResult();
        page = openLoginPage(game, cancelled);
        WebView web = webViewOf(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the login page can't be reached: the backup page is tried, and only once
        client.onReceivedError(web, -2, "net::ERR_FAILED", shadowOf(web).getLastLoadedUrl());
        String backup = shadowOf(web).getLastLoadedUrl();
        assertTrue(backup.contains("backup=1"));
        web.loadUrl(CALLBACK); // the backup page's form goes on, and fails too
        client.onReceivedError(web, -2, "net::ERR_FAILED", CALLBACK);
        assertEquals(CALLBACK, shadowOf(web).getLastLoadedUrl());

        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        cancelled.await();
        assertFalse(cancelled.success);
        assertEquals(18, cancelled.code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndASecondLogoutFindsNobody() throws Exception {
        final Session session = signedIn(Jobs.startGame(), "leaving_player");

        OperateCenter.getInstance().logout();
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !session.logouts.isEmpty();
            }
        });
        assertEquals(32, (int) session.logouts.get(0));
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getName());
        assertFalse(StandinServer.get().servedPlain("api.example/openapi/oauth-out.html"));

        OperateCenter.getInstance().logout();
        assertEquals(2, (int) session.logouts.get(1));
    }

    @Test
    public void accountsGiveTheCurrentOneItsServerAndTheFiveNewestNames() throws Exception {
        signedIn(Jobs.startGame(), "server_player");
        assertEquals("server_player", OperateCenter.getInstance().getCurrentAccount().getName());
        OperateCenter.getInstance().setServer("s9");
        assertTrue(SessionInfo.getInstance().buildDeviceJsonForCurrentUser().contains("\"SERVER_SERIAL\":\"s9\""));

        assertNull(OperateCenter.getInstance().getCacheAccounts());
        for (String name : new String[] { "a", "b", "c", "d", "e", "f", "c" }) {
            AccountStore.getInstance().addAccount(name);
        }
        assertArrayEquals(new String[] { "c", "f", "e", "d", "b" }, OperateCenter.getInstance().getCacheAccounts());
        assertTrue(OperateCenter.getInstance().removeCacheAccount("e"));
        assertFalse(OperateCenter.getInstance().removeCacheAccount("e"));
        for (String name : new String[] { "c", "f", "d", "b" }) {
            OperateCenter.getInstance().removeCacheAccount(name);
        }
        assertNull(OperateCenter.getInstance().getCacheAccounts());
    }

    @Test
    public void quitPromptOfAPlainGameAnswersTheChoice() throws Exception {
        Activity game = Jobs.startGame();
        InitTest.init(game);
        List<Boolean> answers = quitAndPress(game, "base_dialog_left_btn");
        quitAndPress(game, "base_dialog_right_btn", answers);
        assertEquals(2, answers.size());
        assertTrue(answers.get(0));
        assertFalse(answers.get(1));
    }

    @Test
    public void quitPromptOfABoxGameAnswersOnceAndOffersTheBoxDownload() throws Exception {
        JSONObject popwin = AccountEndpoints.config.getJSONObject("popwindow_config");
        popwin.put("game_box_id", "42");
        try {
            Activity game = Jobs.startGame();
            InitTest.init(game);
            Jobs.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SessionInfo.getInstance().getGameInfo().isGameBoxGame();
                }
            });
            List<Boolean> answers = quitAndPress(game, "base_dialog_left_btn");
            assertEquals(1, answers.size());
            assertTrue(answers.get(0));

            quitAndPress(game, "base_dialog_right_btn", answers);
            assertEquals(2, answers.size());
            assertFalse(answers.get(1));
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(CustomWebActivity.class.getName(), store.getComponent().getClassName());
            assertEquals("http://m.gameapi.example/gamestore.html", store.getStringExtra("custom.web.url"));
        } finally {
            popwin.remove("game_box_id");
        }
    }

    static List<Boolean> quitAndPress(Activity game, String button) throws Exception {
        return quitAndPress(game, button, new CopyOnWriteArrayList<Boolean>());
    }

    static List<Boolean> quitAndPress(Activity game, String button, final List<Boolean> answers) throws Exception {
        OperateCenter.getInstance().shouldQuitGame(game, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean shouldQuit) {
                answers.add(shouldQuit);
            }
        });
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(FtnnRes.RId(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        return answers;
    }
}

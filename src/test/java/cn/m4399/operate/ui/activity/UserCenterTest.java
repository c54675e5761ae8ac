package cn.m4399.operate.ui.activity;

import static cn.m4399.recharge.utils.common.FtnnRes.RId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.m4399.recharge.control.payimpl.webpay.CardAndBankPayTest.fetch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.Jobs;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.ui.widget.suspensionglobe.GlobeTest;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.GlobeEndpoints;
import cn.m4399.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    GlobeTest.Game game;
    ActivityController<UserCenterActivity> controller;
    UserCenterActivity centre;

    void open(String player) throws Exception {
        game = GlobeTest.loggedIn(player, null);
        controller = Robolectric.buildActivity(UserCenterActivity.class).setup().visible();
        centre = controller.get();
        idle();
    }

    @After
    public void close() {
        // the centre's pages mark the web view busy until they are gone
        controller.pause().stop().destroy();
        logOut();
    }

    void logOut() {
        AccountCenter.logout();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tapRow(String list, int position) {
        ListView rows = (ListView) centre.findViewById(RId("usercenter_action_list_view_" + list));
        rows.performItemClick(rows.getChildAt(position), position, 0);
    }

    /** The page the centre shows, once it is loading. */
    WebView page() throws Exception {
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View view = centre.findViewById(RId("custom_web_view"));
                return view != null && shadowOf((WebView) view).getLastLoadedUrl() != null;
            }
        });
        return (WebView) centre.findViewById(RId("custom_web_view"));
    }

    void waitForToast(final String text) throws Exception {
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void headerShowsTheNameAndTheYoubiBalance() throws Exception {
        String uid = AccountEndpoints.login("rich_player", "secret").getJSONObject("result").getString("uid");
        GlobeEndpoints.balances.put(uid, 12);
        open("rich_player");
        final TextView youbi = (TextView) centre.findViewById(RId("inquiry_bar"));
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "游币余额：12个".equals(youbi.getText().toString());
            }
        });
        assertEquals("rich_player", ((TextView) centre.findViewById(RId("userinfo_nickname"))).getText().toString());
    }

    @Test
    public void complaintsAndMessageCentreOpenTheirPagesWhichCloseBackToTheCentre() throws Exception {
        open("complaining_player");
        tapRow("account_center", 0);
        WebView complaints = page();
        assertTrue(shadowOf(complaints).getLastLoadedUrl().startsWith("http://m.service.example/user/complaintAdd.html?state="));
        ((ComplaintsJSHandler) shadowOf(complaints).getJavascriptInterface("CommitComplaintsSuccess")).onCommitSuccess();
        idle();
        assertNull(centre.findViewById(RId("custom_web_view")));

        tapRow("information_center", 0);
        WebView messages = page();
        assertTrue(shadowOf(messages).getLastLoadedUrl().startsWith("http://m.service.example/user/complaintList.html?state="));
        centre.findViewById(RId("custom_web_back")).performClick();
        idle();
        assertNull(centre.findViewById(RId("custom_web_view")));
        // back in the centre, BACK leaves it
        centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void bindPageSuccessGoesBackToTheCentreWhichShowsTheBoundNumber() throws Exception {
        open("phone_player");
        tapRow("account_center", 1);
        WebView bind = page();
        String pageUrl = shadowOf(bind).getLastLoadedUrl();
        assertTrue(pageUrl.startsWith("http://m.service.example/user/bindPhone.html?state="));
        // the player submits the page's form
        String done = pageUrl + "&result=success&phone=13800000000";
        fetch(done, null);
        shadowOf(bind).getWebViewClient().onPageFinished(bind, done);
        waitForToast("手机绑定成功");
        idle();
        assertNull(centre.findViewById(RId("custom_web_view")));
        ListView rows = (ListView) centre.findViewById(RId("usercenter_action_list_view_account_center"));
        assertEquals("13800000000", ((TextView) rows.getChildAt(1)
                .findViewById(RId("usercenter_action_item_content"))).getText().toString());
        tapRow("account_center", 1);
        waitForToast("您已绑定手机");
        tapRow("account_center", 2);
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("http://m.service.example/user/changePassword.html?state="));
    }

    @Test
    public void anExpiredSessionTakesTheBindAndPasswordPagesOffWithTheirToast() throws Exception {
        open("expired_player");
        for (int row = 1; row <= 2; row++) {
            tapRow("account_center", row);
            WebView web = page();
            String answer = fetch(shadowOf(web).getLastLoadedUrl().replace("state=", "state=0"), null);
            ((AccountJsHandler) shadowOf(web).getJavascriptInterface("TimeoutCheck")).checkResponse(answer);
            idle();
            assertNull(centre.findViewById(RId("custom_web_view")));
            assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void changedPasswordLogsThePlayerOut() throws Exception {
        open("password_player");
        tapRow("account_center", 2);
        WebView change = page();
        assertTrue(shadowOf(change).getLastLoadedUrl().startsWith("http://m.service.example/user/changePassword.html?state="));
        shadowOf(change).getWebViewClient().onPageFinished(change, shadowOf(change).getLastLoadedUrl() + "&result=success");
        idle();
        ShadowDialog.getLatestDialog().findViewById(RId("btn_dialog_right")).performClick();
        assertTrue(centre.isFinishing());
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.valueOf(32).equals(game.logoutCode);
            }
        });
    }

    @Test
    public void switchHidesAndShowsTheGlobeAndLogoutAsksFirst() throws Exception {
        open("switch_player");
        View globe = GlobeTest.globe();
        ListView rows = (ListView) centre.findViewById(RId("usercenter_action_list_view_complaints_center"));
        View button = rows.getChildAt(0).findViewById(RId("usercenter_action_slide_switches_button"));
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, globe.getVisibility());
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, globe.getVisibility());

        tapRow("complaints_center", 1);
        ShadowDialog.getLatestDialog().findViewById(RId("btn_dialog_right")).performClick();
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.valueOf(32).equals(game.logoutCode);
            }
        });
    }

    @Test
    public void switchAccountWithoutTheGameBoxOffersItsDownload() throws Exception {
        open("boxless_player");
        centre.findViewById(RId("userinfo_switch_user")).performClick();
        ShadowDialog.getLatestDialog().findViewById(RId("base_dialog_right_btn")).performClick();
        assertEquals("http://m.gameapi.example/gamestore.html", shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void switchAccountThroughTheGameBoxTellsTheGameOrShowsWhyItFailed() throws Exception {
        open("first_player");
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.SwitchUserActivity");
        shadowOf(centre.getPackageManager()).addActivityIfNotPresent(box);
        shadowOf(centre.getPackageManager()).addIntentFilterForActivity(box,
                new IntentFilter("com.m4399.gamecenter.action.SWITCH_USER"));

        String uid = AccountEndpoints.login("second_player", "secret").getJSONObject("result").getString("uid");
        answerSwitch(GlobeEndpoints.gameBoxSignIn("second_player", "secret"), uid);
        Jobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.switchedTo != null;
            }
        });
        assertEquals("second_player", game.switchedTo.getName());
        assertFalse(StandinServer.get().servedPlain("m.sdkapi.example/openapi/oauth-getInfoByRefresh.html"));

        answerSwitch("expired", uid + "0");
        waitForToast("授权已过期，请重新登录");
    }

    void answerSwitch(String refreshToken, String uid) {
        centre.findViewById(RId("userinfo_switch_user")).performClick();
        Intent asked = shadowOf(centre).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.SWITCH_USER", asked.getAction());
        assertEquals("com.m4399.gamecenter", asked.getPackage());
        shadowOf(centre).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("refresh_token", refreshToken)
                .putExtra("account_type", "4399").putExtra("uid", uid));
    }
}

package cn.m4399.operate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.Jobs;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The in-app web page that the quit prompt and the globe menu open. */
@RunWith(RobolectricTestRunner.class)
public class CustomWebActivityTest {

    @Test
    public void pageShowsItsUrlUnderItsTitleAndBackLeavesItWhenNoPageIsLeft() throws Exception {
        Activity game = Jobs.startGame();
        // the SDK's init has made its resources reachable
        FtnnRes.init(game);
        Intent intent = new Intent(game, CustomWebActivity.class)
                .putExtra("custom.web.url", "http://m.gameapi.example/recommend.html")
                .putExtra("custom.web.title", "每日一荐");
        CustomWebActivity page = Robolectric.buildActivity(CustomWebActivity.class, intent).setup().get();

        assertEquals("每日一荐", ((TextView) page.findViewById(FtnnRes.RId("custom_web_title"))).getText().toString());
        WebView web = (WebView) page.findViewById(FtnnRes.RId("custom_web_view"));
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://m.gameapi.example/recommend.html", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("OperateJsExtension"));
        // a download link that no app on the device opens leaves the page as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.getDownloadListener().onDownloadStart("market://details?id=cn.m4399.game", "", "", "", 0);
        assertFalse(page.isFinishing());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadow.setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadow.setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(page.isFinishing());
    }
}

package cn.m4399.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.StandinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 在 Robolectric 下启动示例游戏（连同替身服务器），依次点按钮，打印收到的每个回调。
 * 运行：见 README。
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    private GameActivity game;

    @Test
    public void play() throws Exception {
        StandinServer.start();
        // 本机没有安装游戏盒
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.m4399.gamecenter.aidl.channel.service");
        game = Robolectric.buildActivity(GameActivity.class).setup().get();

        tap("初始化");
        waitForLines(1);

        // 登录页：玩家登录后，页面把回调的 JSON 交给 SDK 的接口
        tap("登录");
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class,
                next(game)).setup().get();
        WebView web = (WebView) page.findViewById(FtnnRes.RId("custom_web_view"));
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.sdkapi.example/openapi/oauth-callback.html");
        ((LoginUrlHandler) shadowOf(web).getJavascriptInterface("LoginNativeInterface"))
                .parseLoginResponse(AccountEndpoints.login("example_player", "secret").toString());
        waitForLines(2);
        tap("当前账号");

        // 游戏重新启动：已登录的设备
        tap("初始化");
        waitForLines(4);

        // 充值：打开支付界面，玩家没有付款就关掉了它
        tap("充值 10 元");
        RechargeActivity pay = Robolectric.buildActivity(RechargeActivity.class, next(game)).setup().get();
        pay.onBackPressed();
        waitForLines(5);

        tap("检查更新");
        waitForLines(6);
        tap("注销");
        waitForLines(7);
    }

    /** 等 SDK 打开下一个界面。 */
    private Intent next(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(from).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no page opened");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(from).getNextStartedActivity();
    }

    private void tap(String text) {
        ViewGroup buttons = buttons();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                child.performClick();
            }
        }
    }

    /** 让主线程运行，直到日志有了这么多行。 */
    private void waitForLines(int lines) throws Exception {
        ViewGroup buttons = buttons();
        TextView log = (TextView) buttons.getChildAt(buttons.getChildCount() - 1);
        long end = System.currentTimeMillis() + 15000;
        while (log.getText().toString().split("\n").length < lines || log.getText().length() == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no callback came");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** 游戏界面：内容区里的滚动视图，其中是按钮和日志。 */
    private ViewGroup buttons() {
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}

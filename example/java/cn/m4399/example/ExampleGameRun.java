package cn.m4399.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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

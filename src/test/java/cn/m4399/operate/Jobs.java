package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.standin.StandinServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What a game does before each job: the stand-in server up, a game activity, the SDK configured. */
public class Jobs {

    public static Activity startGame() throws Exception {
        // the game-centre app is not installed on this device
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.m4399.gamecenter.aidl.channel.service");
        return startGameWithGameCentre();
    }

    /** The same on a device whose game-centre service the test has bound. */
    public static Activity startGameWithGameCentre() throws Exception {
        StandinServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateCenterConfig.Builder(activity)
                .setGameKey("115716").build());
        return activity;
    }

    /** Runs the main looper until the condition holds, as the app's own looper would. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

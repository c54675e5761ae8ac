package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.standin.AccountEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /** What the game's recharge listener got. */
    public static class Result implements OperateCenter.OnRechargeFinishedListener {
        public Boolean success;
        public int code;
        public String message;

        @Override
        public void onRechargeFinished(boolean isSuccess, int status, String message) {
            this.success = isSuccess;
            this.code = status;
            this.message = message;
        }
    }

    /** A game with the player signed in, init done. */
    public static Activity signedIn(String player) throws Exception {
        Activity game = Jobs.startGame();
        JSONObject saved = AccountEndpoints.login(player, "secret").getJSONObject("result");
        SharedPrefUtils device = new SharedPrefUtils(game, "device");
        device.setProperty("UID", saved.getString("uid"));
        device.setProperty("state", saved.getString("state"));
        device.setProperty("code", saved.getString("code"));
        InitTest.init(game);
        return game;
    }

    /** The game's recharge call, up to the pay screen shown (or the result when there is none). */
    public static RechargeActivity recharge(final Activity game, int money, String mark, final Result result)
            throws Exception {
        OperateCenter.getInstance().recharge(game, money, mark, "元宝", result);
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null || result.success != null;
            }
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        return screen;
    }

    public static Fragment page(RechargeActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(screen.getResources()
                .getIdentifier("fragment_container", "id", screen.getPackageName()));
    }

    @Test
    public void smoke() throws Exception {
        Activity game = signedIn("smoke_player");
        Result result = new Result();
        RechargeActivity screen = recharge(game, 10, "m1", result);
        System.out.println("PAGE " + page(screen) + " result " + result.success + result.code + result.message);
        GridView grid = (GridView) page(screen).getView().findViewById(screen.getResources()
                .getIdentifier("payment_gridview", "id", screen.getPackageName()));
        System.out.println("ICONS " + grid.getAdapter().getCount());
    }
}

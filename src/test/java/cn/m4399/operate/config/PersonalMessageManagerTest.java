package cn.m4399.operate.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.m4399.operate.AccountJobsTest;
import cn.m4399.operate.Jobs;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.StandinServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The complaint centre's replies as the globe and the user centre learn of them. */
@RunWith(RobolectricTestRunner.class)
public class PersonalMessageManagerTest {

    @After
    public void signOut() {
        AccountCenter.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReplyIsNewUntilThePlayerReadsItThenOnlyANewerOneIsReported() throws Exception {
        AccountJobsTest.signedIn(Jobs.startGame(), "complaining_player");
        AccountEndpoints.complaintReplies.put("complaining_player", new String[] { "1001", "已为您补发道具" });
        final PersonalMessageManager messages = PersonalMessageManager.getInstance();
        final List<String> heard = new CopyOnWriteArrayList<String>();
        messages.addListener(new PersonalMessageManager.StateListener() {
            @Override
            public void onStateChanged(int newState) {
                heard.add(newState + ":" + messages.getMessage());
            }
        });

        messages.refresh();
        waitToHear(heard, PersonalMessageManager.ComplainMsgState.NEW + ":已为您补发道具");

        // the player opens the information centre: the reply's time is kept as read
        readAndWaitToKeep("\"complaining_player\":[\"1001\",\"1001\"]");
        heard.clear();
        AccountEndpoints.complaintReplies.put("complaining_player", new String[] { "1002", "补偿已发放" });
        messages.refresh();
        waitToHear(heard, PersonalMessageManager.ComplainMsgState.NEW + ":补偿已发放");
        assertFalse(heard.toString().contains("已为您补发道具"));
        assertEquals("补偿已发放", messages.getMessage());
        assertFalse(StandinServer.get().servedPlain("m.gameapi.example/openapi/complaintNew-newInformation.html"));
    }

    @Test
    public void aReplyReadBeforeAnyRefreshIsKeptAsRead() throws Exception {
        // no globe, so nothing fetches the reply before the player reads it
        JSONObject popwin = AccountEndpoints.config.getJSONObject("popwindow_config");
        popwin.put("switch_pop_window", 0);
        try {
            AccountJobsTest.signedIn(Jobs.startGame(), "early_reader");
            AccountEndpoints.complaintReplies.put("early_reader", new String[] { "2001", "问题已解决" });
            readAndWaitToKeep("\"early_reader\":[\"2001\",\"2001\"]");
        } finally {
            popwin.put("switch_pop_window", 1);
        }
    }

    /** The player opens the information centre; waits until the reply's times are kept as this record. */
    static void readAndWaitToKeep(final String record) throws Exception {
        final PersonalMessageManager messages = PersonalMessageManager.getInstance();
        messages.resetAndSync();
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.mContext.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE)
                        .getString("PersonalMessageTimeStampJson", "").contains(record);
            }
        });
    }

    static void waitToHear(final List<String> heard, final String what) throws Exception {
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.contains(what);
            }
        });
    }
}

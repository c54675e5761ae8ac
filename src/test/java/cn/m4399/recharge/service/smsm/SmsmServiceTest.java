package cn.m4399.recharge.service.smsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.m4399.operate.RechargeTest;
import cn.m4399.standin.SmsEndpoints;
import cn.m4399.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The refund SMS: the pay config's route recorded, and the service that reports the key number's SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsmServiceTest {

    static final String TARGET = "http://m.paysdk.example/pay/refund_sms.php";

    /** The phone's SMS store, as the SMS app keeps it. */
    public static class SmsProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE inbox (address TEXT, body TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return db.query("inbox", columns, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("inbox", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @After
    public void signOut() {
        new RechargeTest().signOut();
    }

    @Test
    public void initRecordsTheRefundRouteAndStartsTheService() throws Exception {
        RechargeTest.signedIn("refund_route");
        Application app = RuntimeEnvironment.getApplication();
        final SmsmRecord record = new SmsmRecord(app);
        // the route comes with the online config, which may arrive after the login
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !record.getKeyNumber().isEmpty();
            }
        });
        assertEquals("10658000", record.getKeyNumber());
        assertEquals(TARGET, record.getTarget());

        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(SmsmService.class.getName()));
        assertEquals("10658000", started.getStringExtra("keynumber"));
        assertEquals(TARGET, started.getStringExtra("target"));
    }

    static void receive(String address, String body, long date) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("body", body);
        sms.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
    }

    /** The refund SMS reported for the uid, waiting for the count given. */
    static List<String> reported(final String uid, final int count) throws Exception {
        final List<String> bodies = new ArrayList<String>();
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                bodies.clear();
                for (Map<String, String> refund : SmsEndpoints.refunds) {
                    if (uid.equals(refund.get("uid"))) {
                        bodies.add(refund.get("content"));
                    }
                }
                return bodies.size() >= count;
            }
        });
        return bodies;
    }

    @Test
    public void theKeyNumbersSmsAreReportedOnceWithTheLastPayer() throws Exception {
        StandinServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        final SmsmRecord record = new SmsmRecord(app);
        record.setLastUid("refund_uid");
        receive("+8610658000", "退款1", 1000);
        receive("10086", "话费余额", 1500);

        ServiceController<SmsmService> service = Robolectric.buildService(SmsmService.class,
                new Intent().putExtra("keynumber", "10658000").putExtra("target", TARGET)).create().startCommand(0, 1);
        assertFalse(SmsmService.shouldStart(app));
        assertEquals("[退款1]", reported("refund_uid", 1).toString());
        receive("10658000", "退款2", 2000);
        assertEquals("[退款1, 退款2]", reported("refund_uid", 2).toString());
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return record.getLastDate() == 2000;
            }
        });
        service.destroy();
        assertTrue(SmsmService.shouldStart(app));

        // restarted by the system, without the extras: the recorded route, the reported ones not again
        record.setRoute("10658000", TARGET);
        service = Robolectric.buildService(SmsmService.class, null).create().startCommand(0, 2);
        receive("10658000", "退款3", 3000);
        assertEquals("[退款1, 退款2, 退款3]", reported("refund_uid", 3).toString());
        service.destroy();
    }
}

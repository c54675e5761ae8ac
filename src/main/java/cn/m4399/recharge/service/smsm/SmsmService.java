package cn.m4399.recharge.service.smsm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * Watches the sms inbox for the refund notices sent from the key number of the
 * pay config, and reports each of them, with the uid of the player who paid
 * last, to the notify target of the pay config.
 * 
 * <p>
 * Started with the extras "keynumber" and "target"; when restarted by the
 * system without them, the route is read from the {@link SmsmRecord}.
 */
public class SmsmService extends Service {
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    private static boolean running = false;

    private SmsmRecord record;
    private ContentObserver smsObserver;
    private AsyncHttpClient httpClient;
    private String keyNumber;
    private String target;
    // The time of the latest sms sent to report, reported or not yet.
    private long lastQueued;

    /**
     * @return true if the sdk may read the sms, and the service is not running.
     */
    public static boolean shouldStart(Context context) {
        return !running && SystemUtils.hasReadSmsPermition(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;

        record = new SmsmRecord(this);
        lastQueued = record.getLastDate();
        httpClient = new AsyncHttpClient();
        smsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                checkRefundSms();
            }
        };
        getContentResolver().registerContentObserver(SMS_URI, true, smsObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            keyNumber = intent.getStringExtra("keynumber");
            target = intent.getStringExtra("target");
        }
        if (TextUtils.isEmpty(keyNumber) || TextUtils.isEmpty(target)) {
            keyNumber = record.getKeyNumber();
            target = record.getTarget();
        }

        if (TextUtils.isEmpty(keyNumber) || TextUtils.isEmpty(target)) {
            SdkLog.v("No route of the refund sms, stop watching.");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Report the notices received while the service was not running.
        checkRefundSms();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(smsObserver);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Find the sms from the key number received after the last one reported,
     * and report them.
     */
    private void checkRefundSms() {
        if (TextUtils.isEmpty(keyNumber) || TextUtils.isEmpty(target)) {
            return;
        }

        Cursor cursor = null;
        try {
            // The sender may be written with a country prefix, like "+86".
            cursor = getContentResolver().query(SMS_INBOX_URI, new String[] {
                    "address", "body", "date"
            }, "address LIKE ? AND date > ?", new String[] {
                    "%" + keyNumber, String.valueOf(lastQueued)
            }, "date ASC");
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(0);
                String body = cursor.getString(1);
                long date = cursor.getLong(2);
                lastQueued = Math.max(lastQueued, date);
                report(address, body, date);
            }
        } catch (Exception e) {
            // No sms provider, or the sms may not be read.
            SdkLog.e("Read the refund sms failed: %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void report(String address, String body, final long date) {
        RequestParams params = new RequestParams();
        params.put("uid", record.getLastUid());
        params.put("keynumber", address);
        params.put("content", body);
        params.put("date", String.valueOf(date));

        SdkLog.v("Report the refund sms: %s", target);
        httpClient.post(target, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (date > record.getLastDate()) {
                    record.setLastDate(date);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                SdkLog.e("Report the refund sms failed: %d", statusCode);
            }
        });
    }
}

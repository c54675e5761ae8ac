/*
 * Pays by sending a text message. After the server creates the order, onOrderCreated registers a
 * receiver for the send broadcast, shows a progress dialog, starts a once-a-second timeout check
 * on a handler, and sends the order text to the number the server returned. Whichever comes first,
 * the broadcast or the timeout, ends in handleSendResult. That method unregisters the receiver,
 * dismisses the dialog, stops the timer, and either shows the waiting timer or reports a failure.
 * The handler and the smsSent flag are the state shared by the receiver and the timer.
 */
package cn.m4399.recharge.control.payimpl.channels;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.SdkLog;

import org.json.JSONObject;

public class SmsPayImpl extends SmsBasePayImpl {
    // Send order's message.
    private static final int STATUS_SEND_OK = -1;
    private static final int STATUS_SEND_TIMEOUT = 5;

    private BroadcastReceiver sentReceiver;
    private PendingIntent sentIntent;
    private FtnnProgressDialog progressDialog;

    // Timeout for 10s.
    private int retryCount = 0;
    /**
     * Set by the receiver, or by the timer when it gives up; once it is true, the timer stops
     * rescheduling.
     */
    private boolean smsSent = false;

    /**
     * Message 1 carries a send status in arg1 from the receiver; message 3 is the timeout tick.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleSendResult(msg.arg1);
                    break;
                case 3:
                    // Time out for reponse.
                    if (retryCount < 10) {
                        if (!smsSent) {
                            retryCount++;
                            mHandler.sendEmptyMessageDelayed(3, 1000);
                        }
                    } else {
                        smsSent = true;
                        handleSendResult(STATUS_SEND_TIMEOUT);
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    public SmsPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    private void handleSendResult(int stat) {
        unregisterSentReceiver();
        progressDialog.dismiss();
        // Stop the timeout timer.
        mHandler.removeMessages(3);

        // STATUS_SEND_OK is -1, the value of Activity.RESULT_OK, which the receiver maps to it.
        if (stat == STATUS_SEND_OK) {
            // The sms was sent.
            onSmsSuccess();
        } else {
            String msg = null;
            if (stat == STATUS_SEND_TIMEOUT) {
                msg = RStringStr("m4399_rec_result_send_sms_timeout");
            } else {
                msg = RStringStr("m4399_rec_sms_send_error");
            }

            // The failure's code is the raw status: the broadcast result code, 5 for a timeout, or
            // 6 when sending threw.
            onPayResult(new PayResult(payType, stat, msg, payOrder, null));
        }
    }

    protected void onSmsSuccess() {
        showSmsTimer();
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        registerSentReceiver();
        SmsManager smsManager = SmsManager.getDefault();

        // Shown before sending, so handleSendResult can dismiss it even when sending throws.
        progressDialog = FtnnProgressDialog.show(activity, RStringStr("m4399_rec_on_recharging"));

        try {
            // Start the timeout timer, checked once a second.
            mHandler.sendEmptyMessageDelayed(3, 1000);

            smsManager.sendTextMessage(data.optString("phone_num"), null,
                    data.optString("order_msg"), sentIntent, null);
        } catch (Exception e) {
            // Runs the same cleanup as a normal failure, including stopping the timer started
            // above.
            handleSendResult(6);
            SdkLog.wtf("An error occured when send sms, maybe system intercept it: "
                    + e.getMessage());
        }
    }

    protected void registerSentReceiver() {
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";
        Intent sentIntentTemp = new Intent(SENT_SMS_ACTION);
        // The pending intent fires the broadcast the receiver below listens for, after the system
        // has tried to send.
        sentIntent = PendingIntent.getBroadcast(activity, 0, sentIntentTemp, 0);
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status;

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        status = STATUS_SEND_OK;
                        break;
                    default:
                        status = getResultCode();
                }

                smsSent = true;
                // Posted through the handler, so the result is handled on the same thread as the
                // timeout tick.
                mHandler.obtainMessage(1, status, 0).sendToTarget();
            }
        };
        activity.registerReceiver(sentReceiver, new IntentFilter(SENT_SMS_ACTION));
    }

    protected void unregisterSentReceiver() {
        if (null != sentReceiver) {
            activity.unregisterReceiver(sentReceiver);
        }
    }

    /**
     * SmsPayImpl factory.
     */
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payId) {
            return new SmsPayImpl(activity, payId);
        }
    }
}

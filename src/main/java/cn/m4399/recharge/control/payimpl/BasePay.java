/*
 * Holds the flow shared by pay channels. The constructor looks up the channel in OrderSession, and
 * startPay copies the order and checks maintenance and validation. Subclasses then send
 * buildParams to the pay server, keep the returned order number in payOrder and persist it with
 * saveOrder. Each final result goes through onPayResult, which updates the stored order status,
 * finishes the activity or shows the result page, and posts the outcome to RechargeCenter's
 * listener on the main thread. startPay must run first, because it sets the order and container
 * that the later steps use.
 */
package cn.m4399.recharge.control.payimpl;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.common.BaseDialog;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.LaunchHistory;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.config.store.OrderStore;
import cn.m4399.recharge.control.validate.PayValidator;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.listener.FragmentListener;
import cn.m4399.recharge.model.listener.PayResultListener;
import cn.m4399.recharge.service.smsm.SmsmRecord;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public abstract class BasePay {
    protected FragmentActivity activity;

    protected int payType; // Similar to pay channel id.
    protected PayType channel; // The pay channel detail information.
    protected PayValidator validator; // To validate the order
    protected Order order; // Which presents the recharging request
    protected FragmentListener container;
    /**
     * Empty until the server replies; clearOrder, saveOrder and the status updates in onPayResult
     * all use it as the OrderStore key.
     */
    protected String payOrder; // The order number returned by the pay server.

    public BasePay(FragmentActivity activity, int payType) {
        this.activity = activity;
        this.payType = payType;
        // Resolved once at construction and read later by validateAmount and startPay.
        channel = OrderSession.getPayType(payType);
    }

    /**
     * Checks the money against the channel's configured amountRange using the validator, which the
     * subclass constructor must assign.
     */
    public boolean validateAmount(String money) {// validate if money matches
        return this.validator.validateAmount(this.activity, channel.config.amountRange, money);
    }

    /**
     * Start pay. Returns false if the order is valid and the pay may go on.
     */
    public boolean startPay(Order order, FragmentListener fragmentContainer) {
        this.order = order.copy();
        this.container = fragmentContainer;

        // Returns false, meaning the pay may go on, only when the channel is not under maintenance
        // and the validator accepts the order. Maintenance shows the instruction dialog instead,
        // and a failed validation relies on the validator's own message.
        if (channel.isUnderMaintenance()) {
            showInstructionDialog(channel.config.instruction);
        } else if (validateOrder()) {
            return false;
        }
        return true;
    }

    protected boolean validateOrder() {
        return this.validator.validateOrder(this.activity, this.order, this.payType);
    }

    /**
     * Show the instruction dialog.
     */
    private void showInstructionDialog(String instruction) {
        String title = String.format(RStringStr("m4399_rec_mt_title"),
                RStringStr("m4399_rec_mt_channel"));
        ViewGroup panel = (ViewGroup) LayoutInflater.from(this.activity)
                .inflate(FtnnRes.RLayout("m4399_rec_dialog_instruction"), null);

        TextView content = (TextView) panel.findViewById(RId("instruction"));
        if (content != null) {
            content.setText(StringUtils.pucToSBC(instruction));
        }

        // Build the dialog, and show it.
        BaseDialog.Builder builder = new BaseDialog.Builder(this.activity);
        builder.setContentView(panel).setTitle(title)
                .setNegativeButton(RStringStr("m4399_rec_call_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                dlg.dismiss();
                            }
                        });
        builder.build().show();
    }

    /**
     * saveOrder stores a record built from the order, the pay type and payOrder, and clearOrder
     * removes it by payOrder, so both need payOrder set first.
     */
    protected void clearOrder() {
        OrderStore.getInstance().remove(payOrder);
    }

    protected void saveOrder() {
        OrderRecord record = order.toRecord(String.valueOf(payType), payOrder);
        OrderStore.getInstance().save(record);
    }

    protected RequestParams buildParams(String payType, Order order) {// build params for request
        final RequestParams params = new RequestParams();
        params.put("pay_type", payType);
        params.put("uid", order.getUid());
        params.put("uname", order.getUname());
        params.put("token", order.getToken());
        params.put("server", order.getServer());
        params.put("game_union", RechargeSettings.getSettings().getGameUnion());
        params.put("game_name", RechargeSettings.getSettings().getGameName());
        params.put("mark", order.getMark());
        params.put("pay_money", order.getMoney());
        params.put("jelock", "1");
        params.put("subject", order.getSubject().replace(" ", "").replace(" ", ""));
        // The signature is derived from the same pay type string that is sent as pay_type.
        params.put("sdk_sign", order.encode(payType));

        params.put("phone", AppEnv.getTelNum());
        params.put("device", AppEnv.getInstance().getNetworkParams());

        return params;
    }

    public void showOrderError(String message) {
        String errMsg = RStringStr("m4399_rec_result_order_error");
        if (!StringUtils.isEmpty(message)) {
            // A non-empty message is added in full-width parentheses, so "timeout" gives the error
            // text followed by （timeout）.
            errMsg = errMsg + "（" + String.format("%1$s", message) + "）";
        }

        FtnnToast.showToast(this.activity, errMsg, 2000);
    }

    public void onPayResult(PayResult result) {
        LaunchHistory.setPayFinished(true);
        onPaidResult(result);
        // Change the pay order status.
        int code = result.getCode();
        // 9000 marks the stored order SUCCESS, 9001 and 9002 leave its status as it is, and any
        // other code, 6001 included, marks it FAILED.
        if (code == 9000) {
            OrderStore.getInstance().setStatus(payOrder, OrderRecord.State.SUCCESS.getCode());
        } else if (code == 9001 || code == 9002) {
            // Nothing to do.
        } else {
            OrderStore.getInstance().setStatus(payOrder, OrderRecord.State.FAILED.getCode());
        }

        // Close the activity if cancelled; otherwise show the pay result fragment.
        if (result.getCode() == 6001) {
            // Code 6001 closes the activity instead of showing PayResultFragment; every other code
            // adds the result page through the container.
            this.activity.finish();
        } else {
            showResultPage(result);
        }

        // Notify listener on pay finished.
        onPayFinished();
        notifyListener(result);
    }

    private void notifyListener(final PayResult result) {
        // Posting to the main looper runs the SDK caller's onPayFinished on the UI thread, even
        // when onPayResult is reached from another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Notify sdk caller.
                boolean ok = result.isSuccess();
                RechargeCenter.sOnPayFinishedListener.onPayFinished(ok, result.getCode(),
                        result.getMessage());
            }
        });
    }

    private void showResultPage(PayResult result) {
        Bundle b = new Bundle();
        b.putParcelable("pay_result", result);
        PayResultFragment fragment = new PayResultFragment();
        fragment.setArguments(b);
        this.container.onFragmentAdded(fragment, this.payType);
    }

    public void onPaidResult(PayResult result) {
        // Only a successful result updates LaunchHistory and stores this order's uid as the last
        // user in SmsmRecord.
        if (result.isSuccess()) {
            LaunchHistory.setType(result.getId());
            LaunchHistory.increaseTimes();

            // 记录上次登录者
            new SmsmRecord(AppEnv.getContext()).setLastUid(this.order.getUid());
        }
    }

    public void showSmsTimer() {
        Bundle arguments = new Bundle();
        // The timer fragment gets payOrder under "porder" and hands its result back to
        // onPayResult, so payOrder must be set before this call.
        arguments.putString("porder", this.payOrder);
        SmsTimerFragment fragment = new SmsTimerFragment();
        fragment.setArguments(arguments);
        fragment.setPayResultListener(new PayResultListener() {
            @Override
            public void onPayResult(PayResult result) {
                BasePay.this.onPayResult(result);
            }
        });
        this.container.onFragmentRemoved(fragment, this.payType);
    }

    /**
     * Hook that runs after the result page step and before the caller notification is posted; it
     * is empty here so subclasses can override it.
     */
    public void onPayFinished() {

    }

    public static int R(String name, String type) {
        return FtnnRes.R(name, type);
    }

    public static String RStringStr(String id) {
        return FtnnRes.RStringStr(id);
    }

    public static int RId(String id) {
        return R(id, "id");
    }

    public String getResultMessage(int resultCode) {
        return PayResult.messageOf(resultCode);
    }

    /**
     * Creates the BasePay for a pay type; AlipayPayFactory is one implementation.
     */
    public interface PayFactory {
        BasePay create(FragmentActivity activity, int payType);
    }
}

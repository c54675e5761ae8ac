package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.config.order.OrderManager;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.listener.PayResultListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

import org.json.JSONObject;

/**
 * The wait page after a payment the channel accepted (the SMS sent, the
 * payment app done). The pay server learns the result of the order from the
 * channel, so it is asked every few seconds: paid or failed ends the wait.
 * When the count down ends first, the order is given as waiting for its
 * result; the history shows it as pending.
 */
public class SmsTimerFragment extends BaseFragment {
    private static final int WAIT_SECONDS = 10;
    private static final int INQUIRY_SECONDS = 2;

    private int channelId;
    private PayType channel;
    private String porder;
    private PayResultListener payResultListener;

    private Handler handler = new Handler();
    private int secondsLeft = WAIT_SECONDS;
    private TextView countDown;
    private boolean finished;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                showSecondsLeft();
                if (secondsLeft % INQUIRY_SECONDS == 0) {
                    inquire();
                }
                handler.postDelayed(this, 1000);
            } else {
                onTimeUp();
            }
        }
    };

    public void setPayResultListener(PayResultListener listener) {
        this.payResultListener = listener;
    }

    @Override
    protected void initData() {
        this.channelId = this.getChannelId();
        this.channel = OrderSession.getPayType(this.channelId);
        this.porder = this.getArguments().getString("porder");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(RLayout("m4399_rec_page_sms_timer"), container, false);
        this.initViews();
        return this.rootView;
    }

    protected void initViews() {
        TextView title = (TextView) this.findView("sdk_title");
        if (null != title) {
            title.setText(this.channel.config.title);
        }

        this.countDown = (TextView) this.findView("timer_count_down");
        this.showSecondsLeft();
        this.handler.postDelayed(this.tick, 1000);
    }

    private void showSecondsLeft() {
        if (null != this.countDown) {
            this.countDown.setText(String.format(RStringStr("m4399_rec_timer_count_down"), this.secondsLeft));
        }
    }

    private void inquire() {
        OrderManager.getInstance().inquire(this.porder, new OrderRequest.OrderCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, int code, String msg, JSONObject result) {
                String state = success ? result.optString("order_stat") : "";
                if ("1".equals(state)) {
                    finish(new PayResult(channelId, 9000, null, porder, null));
                } else if ("2".equals(state)) {
                    finish(new PayResult(channelId, 6002, null, porder, null));
                }
            }
        });
    }

    private void onTimeUp() {
        finish(new PayResult(this.channelId, 9001, null, this.porder,
                RStringStr("m4399_rec_timer_warm_tip")));
    }

    private void finish(PayResult result) {
        if (!this.finished) {
            this.finished = true;
            this.handler.removeCallbacks(this.tick);
            this.payResultListener.onPayResult(result);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.handler.removeCallbacks(this.tick);
    }
}

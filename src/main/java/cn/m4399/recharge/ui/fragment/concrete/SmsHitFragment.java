/*
 * Reuses NormalUnsupFragment's page, relabels the next button and routes payment by channel.
 * Channel 80 goes to WoCfmFragment, 79 or PayCodes.primarySmsCode to SmsCfmFragment, and 86 to
 * LiandongCfmFragment, each with the money under "money". Any other channel keeps TypeFragment's
 * startPay.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.widget.Button;

import cn.m4399.recharge.config.PayCodes;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.LiandongCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;

public class SmsHitFragment extends NormalUnsupFragment {
    @Override
    protected void initViews() {
        super.initViews();
        // Applied after the base views on every initViews, so the next-step text replaces the
        // layout's own label.
        applyNextStepLabel();
    }

    private void applyNextStepLabel() {
        Button next = (Button) findView("goto_pay");
        if (next != null) {
            next.setText(RString("m4399_rec_next_step"));
        }
    }

    @Override
    protected void startPay() {
        Bundle arg = new Bundle();
        arg.putString("money", order.getMoney());
        BaseFragment f = null;
        if (channel == 80) {
            f = new WoCfmFragment();
            f.setArguments(arg);
            listener.onNextFragment(f, channel);
        } else if (channel == 79 || channel == PayCodes.primarySmsCode) {
            f = new SmsCfmFragment();
            f.setArguments(arg);
            listener.onNextFragment(f, channel);
        } else if (channel == 86) {
            f = new LiandongCfmFragment();
            f.setArguments(arg);
            listener.onNextFragment(f, channel);
        } else {
            super.startPay();
        }
    }

}

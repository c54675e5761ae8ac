/*
 * Keeps NormalUnsupFragment's page but relabels the next button after each initViews. startPay
 * always sends the money under "money", with the channel, to a WyCfmFragment without calling the
 * superclass.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.widget.Button;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WyCfmFragment;

public class WyUnsupFragment extends NormalUnsupFragment {

    @Override
    protected void startPay() {
        Bundle arg = new Bundle();
        arg.putString("money", order.getMoney());
        BaseFragment f = new WyCfmFragment();
        f.setArguments(arg);
        listener.onNextFragment(f, channel);
    }

    @Override
    protected void initViews() {
        super.initViews();
        applyNextStepLabel();
    }

    private void applyNextStepLabel() {
        Button next = (Button) findView("goto_pay");
        if (next != null) {
            next.setText(RString("m4399_rec_next_step"));
        }
    }
}

package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.widget.EditText;

/**
 * Confirm page of the card chosen among the multi-card group: the serial and
 * password of the card, then pay.
 */
public class MultiCardCfmFragment extends CfmFragment {

    @Override
    protected String layoutName() {
        return "m4399_rec_page_confirm_multi_card";
    }

    @Override
    protected void startPay() {
        // Update the serial code and password.
        EditText etn = (EditText) findView("serial");
        if (etn != null) {
            order.setSerial(etn.getText().toString());
        }
        etn = (EditText) findView("passwd");
        if (etn != null) {
            order.setPassword(etn.getText().toString());
        }

        super.startPay();
    }
}

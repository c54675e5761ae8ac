/*
 * Reuses SmsMissFragment's preset amounts and channel routing on its own layout, and copies the
 * serial and password fields into the order before that routing runs.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class SingleCardMissFragment extends SmsMissFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The superclass inflates its own layout and runs initViews; rootView is then replaced and
        // initViews runs again on the new tree.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                RLayout("m4399_rec_page_sup_single_card_miss"), container, false);
        initViews();
        return rootView;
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

        // Continues in SmsMissFragment.startPay, which picks a confirmation fragment by channel.
        super.startPay();
    }

}

/*
 * Uses the single-card page layout. Just before paying, it copies the serial and password fields
 * into the order and then continues with TypeFragment's startPay.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

public class SingleCardHitFragment extends TypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_single_card"),
                container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void startPay() {
        // Update the serial code and password.
        EditText etn = (EditText) findView("serial");
        // A missing field leaves the order's existing value untouched rather than clearing it.
        if (etn != null) {
            order.setSerial(etn.getText().toString());
        }
        etn = (EditText) findView("passwd");
        if (etn != null) {
            order.setPassword(etn.getText().toString());
        }

        // Runs after both fields are stored, so the base payment sees them.
        super.startPay();
    }

}

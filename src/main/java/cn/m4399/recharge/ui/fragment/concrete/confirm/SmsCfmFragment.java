package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.widget.TextView;

/**
 * Confirm page of the sms pay: shows the tariff of the sms; confirm sends it.
 */
public class SmsCfmFragment extends CfmFragment {

    @Override
    protected String layoutName() {
        return "m4399_rec_page_confirm_sms";
    }

    @Override
    protected void initViews() {
        super.initViews();
        showTariff();
    }

    private void showTariff() {
        TextView tariff = (TextView) findView("sms_tariff");
        if (tariff != null) {
            tariff.setText(String.format(RStringStr("m4399_rec_sms_tariff"), order.getMoney(), unit));
        }
    }
}

package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Confirm page of the carrier (Unicom "Wo") pay.
 */
public class WoCfmFragment extends TypeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_wo"), container, false);
        initViews();

        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();

        try {
            String money = getArguments().getString("money");
            order.setMoney(money);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        setBackButtonText();
    }

    private void setBackButtonText() {
        TextView backText = (TextView) findView("back_text");
        if (backText != null) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
    }
}

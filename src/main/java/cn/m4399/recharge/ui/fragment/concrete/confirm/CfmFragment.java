package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * A confirm page: the money of the previous step comes in the "money"
 * argument, and the back button reads "previous step".
 */
public abstract class CfmFragment extends TypeFragment {

    /** @return the name of the page's layout */
    protected abstract String layoutName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout(layoutName()), container, false);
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

/*
 * Shows the result of a payment: a success or failure icon with the message, an optional warm tip,
 * the order number and a link to a help web dialog. initData reads the pay type for the channel
 * from OrderSession, the PayResult passed in the "pay_result" argument, and a copy of the order.
 * initViews then fills the title and result views from these. The help link is wired in bindClicks
 * and opens the dialog through the activity's support fragment manager.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.StringUtils;

public class PayResultFragment extends BaseFragment {
    protected int channelId;
    protected PayType channel;
    protected PayResult payResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(RLayout("m4399_rec_page_pay_result"), container, false);
        this.initViews();
        return this.rootView;
    }

    @Override
    protected void bindClicks() {
        super.bindClicks();
        TextView httpForm = (TextView) this.findView("sdk_help_link");
        if(null != httpForm) {
            httpForm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PayResultFragment.this.showHelpWeb();
                }
            });
        }

    }

    @Override
    protected void initData() {
        this.channelId = this.getChannelId();
        this.channel = OrderSession.getPayType(this.channelId);
        // The fragment needs a "pay_result" Parcelable argument; the views below read payResult
        // without null checks.
        this.payResult = this.getArguments().getParcelable("pay_result");
        this.order = Order.getInstance().copy();
    }

    protected void initViews() {
        this.setTitleText();
        this.showPayResultIcon();
        this.showWarmTip();
        this.showEorder();
    }

    protected void setTitleText() {
        TextView title = (TextView)this.findView("sdk_title");
        if(null != title) {
            // The title comes from the channel's config, so the channel id must map to a pay type
            // in OrderSession.
            title.setText(this.channel.config.title);
        }

    }

    private void showPayResultIcon() {
        int payResIcon = this.payResult.isSuccess()?RDrawable("m4399_rec_pay_success"):RDrawable("m4399_rec_pay_failed");
        TextView result = (TextView)this.findView("pay_result");
        if(null != result) {
            Drawable drawable = AppEnv.getContext().getResources().getDrawable(payResIcon);
            // The icon is scaled to a square of the text size so it matches the message height.
            int size = (int)result.getTextSize();
            drawable.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder("[image] " + this.payResult.getMessage());
            // "[image] ".length() - 1 is 7, so the drawable replaces characters 0 to 6 of the
            // placeholder and the space stays between icon and message.
            spannableBuilder.setSpan(span, 0, "[image] ".length() - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            result.setText(spannableBuilder);
        }

    }

    private void showWarmTip() {
        TextView wtv = (TextView)this.findView("warm_tip");
        String payResultTip = this.payResult.getWarmTip();
        // With no view or an empty tip, the view keeps its layout visibility.
        if(null != wtv && !StringUtils.isEmpty(payResultTip)) {
            wtv.setVisibility(View.VISIBLE);
            wtv.setText(payResultTip);
        }

    }

    private void showEorder() {
        TextView eorderResult = (TextView)this.findView("pay_eorder");
        String eorder = this.payResult.getOrderNumber();
        // The view's layout text serves as the format template: a template "No. %s" and order
        // "123" give "No. 123".
        String template = eorderResult.getText().toString();
        if(!StringUtils.isEmpty(eorder)) {
            eorderResult.setVisibility(View.VISIBLE);
            eorderResult.setText(String.format(template, eorder));
        } else {
            // Without an order number, both the prefix and the number are hidden.
            TextView prefixTv = (TextView)this.findView("pay_eorder_prefix");
            if(prefixTv != null) {
                prefixTv.setVisibility(View.GONE);
            }

            eorderResult.setVisibility(View.GONE);
        }

    }

    public void showHelpWeb() {
        FtnnHelpWebDialog webDialog = FtnnHelpWebDialog.newInstance();
        // Shown under the tag "HelpWebDialog" in the activity's support fragment manager.
        webDialog.show(this.getActivity().getSupportFragmentManager(), "HelpWebDialog");
    }
}

/*
 * Extends the normal amount page with a balance bar. It swaps in its own layout, sets an input
 * hint, and once the activity exists shows the balance cached in YoubiPayImpl or fetches it. A
 * fetch runs only when the cached value is the literal "UninquiryYoubi". A successful result is
 * stored back, so later instances show it without asking again.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.ui.widget.InquiryBar;

public class YbSupFragment extends NormalSupFragment {

    private InquiryBar inquiryBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // super.onCreateView has already inflated the normal page and run initViews; the youbi
        // layout replaces rootView and initViews runs again on it.
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_youbi"),
                container, false);
        initViews();
        setYoubiHint();
        setupInquiryBar();
        return rootView;
    }

    private void setupInquiryBar() {
        inquiryBar = (InquiryBar) findView("inquiry_bar");
        if (null != inquiryBar) {
            inquiryBar.setTextSize(16);
            // This prefix stays until setInquiryLabels swaps in the final prefix and the unit
            // suffix.
            inquiryBar.setInquiryPrefix(RStringStr("m4399_rec_youbi_inquiring"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The inquiry starts here rather than in onCreateView, after setupInquiryBar has located
        // the bar.
        super.onActivityCreated(savedInstanceState);

        // Update youbi balance
        startYoubiInquiry();
    }

    private void startYoubiInquiry() {
        String youbi = YoubiPayImpl.getBalance();
        // The request sends the order's uid and token with the game union from RechargeSettings; a
        // failed result leaves the labels and the cache as they were.
        if ("UninquiryYoubi".equals(youbi) && inquiryBar != null) {
            inquiryBar.startInquiry(order.getUid(), order.getToken(),
                    RechargeSettings.getSettings().getGameUnion(),
                    new InquiryBar.OnInquiryFinihsedListener() {

                        @Override
                        public void onInquiryFinished(boolean succeed,
                                String message, String balance) {
                            if (succeed) {
                                setInquiryLabels();
                                YoubiPayImpl.setBalance(balance);
                            }
                        }

                    });
        } else {
            setInquiryLabels();
            inquiryBar.setYoubiBalance(youbi);
        }
    }

    private void setYoubiHint() {
        if (amountInput != null) {
            amountInput.setHint(RString("m4399_rec_youbi_edittext_hint"));
        }
    }

    private void setInquiryLabels() {
        inquiryBar.setInquiryPrefix(RStringStr("m4399_rec_youbi_prefix"));
        inquiryBar.setInquirySuffix(RStringStr("m4399_rec_unit_youbi"));
    }
}

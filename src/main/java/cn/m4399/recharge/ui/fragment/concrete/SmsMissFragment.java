/*
 * Offers only the preset amounts from the pay type's config, with no free entry, and keeps one of
 * them selected. initViews builds the grid, then snaps the order's money to the preset index that
 * StringUtils.findMatchestSum picks. The adapter computes that same index when it is built, so the
 * highlighted button and the stored money agree. A tap moves the highlight and calls updateMoney.
 * startPay sends channels 80, 79 or PayCodes.primarySmsCode, and 86 to their confirmation
 * fragments, and leaves every other channel to TypeFragment.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.config.PayCodes;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.LiandongCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class SmsMissFragment extends TypeFragment {

    /**
     * Kept between initViews calls so its old children can be cleared before a new adapter is
     * attached.
     */
    protected GridView amountGrid;

    /**
     * Preset amount strings split from the current pay type's config.
     */
    protected String[] amounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_sms_miss"),
                container, false);
        initViews();
        applyNextStepLabel();
        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupAmountGrid();

        // setupAmountGrid must run first: it fills amounts, and the adapter it creates reads the
        // money before selectMatchedAmount changes it.
        selectMatchedAmount();
    }

    private void applyNextStepLabel() {
        Button next = (Button) findView("goto_pay");
        if (next != null) {
            next.setText(RString("m4399_rec_next_step"));
        }
    }

    /**
     * Passes to updateMoney the preset at the index findMatchestSum returns for the current money,
     * replacing a value that is not itself a preset.
     */
    private void selectMatchedAmount() {
        int choose = StringUtils
                .findMatchestSum(order.getMoney(), amounts);
        // Update money
        updateMoney(amounts[choose]);
    }

    private void setupAmountGrid() {
        amounts = payType.config.amounts.split(",");
        if (null != amountGrid) {
            amountGrid.removeAllViewsInLayout();
        }
        amountGrid = (GridView) findView("rmd_gridview");
        amountGrid.setAdapter(new SmsMissAmountAdapter());
    }

    private class SmsMissAmountAdapter extends BaseAdapter {

        /**
         * Evaluated when the adapter is constructed, before selectMatchedAmount runs and from the
         * same money and array, so it names the preset that selectMatchedAmount then applies.
         */
        private int selectedIndex = StringUtils
                .findMatchestSum(order.getMoney(), amounts);

        public SmsMissAmountAdapter() {
        }

        @Override
        public int getCount() {
            return SmsMissFragment.this.amounts.length;
        }

        @Override
        public Object getItem(int position) {
            return SmsMissFragment.this.amounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            // A recycled view that was greyed out is not reused.
            if (null == convertView || !convertView.findViewById(RId("rmd_item")).isEnabled()) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_rmd"), null);
            }
            final Button button = (Button) convertView
                    .findViewById(RId("rmd_item"));
            // When a subject is set, disable the items smaller than the least charge.
            if (isAmountDisabled(SmsMissFragment.this.amounts[position])) {
                button.setEnabled(false);
                button.setTextColor(0xFFAAAAAA);
            }

            // The label is the preset followed by the channel's unit.
            button.setText(new StringBuilder()
                    .append(SmsMissFragment.this.amounts[position])
                    .append(SmsMissFragment.this.unit).toString());

            // Selection is set both on and off here, so a recycled view keeps no stale highlight.
            button.setSelected(position == selectedIndex);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-tapping the selected preset is ignored.
                    if (selectedIndex != position) {
                        // Child views count from the first visible item; one scrolled off has none.
                        View selected = parent.getChildAt(selectedIndex - ((GridView) parent).getFirstVisiblePosition());
                        Button t = null == selected ? null : (Button) selected.findViewById(RId("rmd_item"));
                        if (null != t) {
                            t.setSelected(false);
                        }
                        button.setSelected(true);

                        // Update the money of order.
                        updateMoney(amounts[position]);

                        selectedIndex = position;
                    }
                }
            });

            return convertView;
        }

        /**
         * Same rule as in NormalSupFragment: with a non-empty subject and a least charge of 30,
         * "10" is disabled and "50" is not.
         */
        private boolean isAmountDisabled(String value) {
            int amount = StringUtils.str2Int(value, -1);
            int leastCharge = order.getLeastCharge();
            return !StringUtils.isEmpty(order.getSubject())
                    && amount < leastCharge;
        }
    }

    /**
     * Each matching branch builds its confirmation fragment with the money under "money" and hands
     * it, with the channel, to the listener.
     */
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

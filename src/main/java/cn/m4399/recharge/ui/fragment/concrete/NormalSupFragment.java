/*
 * Shows a grid of preset amounts, taken from the pay type's comma-separated config, plus a free
 * input field. Whichever the user picks is written into the order through updateMoney. Typing runs
 * amountWatcher, which highlights the preset matching the text and lets the processor reject each
 * keystroke. Tapping a preset clears the field with the watcher detached. When the order has a
 * subject, presets below its least charge are greyed out and disabled.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class NormalSupFragment extends TypeFragment {

    /**
     * Kept between initViews calls so its old children can be cleared before a new adapter is
     * attached.
     */
    protected GridView amountGrid;
    /**
     * The watcher is attached only when the layout has this field.
     */
    protected EditText amountInput;

    /**
     * Preset amount strings; a config of "10,50,100" gives three buttons for "10", "50" and "100",
     * in that order.
     */
    protected String[] amounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater
                .inflate(RLayout("m4399_rec_page_sup_normal"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        amountInput = (EditText) findView("input_sum");
        if (amountInput != null) {
            amountInput.addTextChangedListener(amountWatcher);
        }

        setupAmountGrid();
    }

    private void setupAmountGrid() {
        // Split again on every initViews call, from whatever payType holds at that moment.
        amounts = payType.config.amounts.split(",");
        if (null != amountGrid) {
            amountGrid.removeAllViewsInLayout();
        }
        amountGrid = (GridView) findView("rmd_gridview");
        amountGrid.setAdapter(new NormalAmountAdapter());
    }

    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String entered = amountInput.getText().toString();
            if (entered.equals("")) {
                // for empty string edit, set user's amount to original value.
                updateMoney(Order.getInstance().getMoney());
            } else {
                // check to high-light adaptive item.
                if (null != amountGrid) {
                    highlightMatchingAmount(entered);
                }

                // check to fit the limitation of amount designated by channel.
                if (!processor.validateAmount(entered)) {
                    // delete the last input char.
                    int selectionStart = amountInput.getSelectionStart();
                    // Deleting the character before the cursor edits the Editable, which runs
                    // afterTextChanged again on the shorter text. The money is then updated from
                    // the trimmed value or, if the text becomes empty, reset to the shared order's
                    // money.
                    s.delete(selectionStart - 1, selectionStart);
                } else {
                    // ok
                    updateMoney(entered);
                }
            }
        }
    };

    /**
     * Strips the unit from each visible button's text and compares the result with the entry. A
     * button that equals the entry and is not yet selected gets selected; any other selected
     * button is cleared. An entry of "50" matches a button showing "50" followed by the unit.
     */
    private void highlightMatchingAmount(String entered) {
        for (int i = 0; i < amountGrid.getChildCount(); i++) {
            Button item = (Button) amountGrid.getChildAt(i).findViewById(RId("rmd_item"));
            if (null != item) {
                String itemAmount = item.getText().toString().replace(unit, "");
                if (entered.equals(itemAmount) && !item.isSelected()) {
                    item.setSelected(true);
                } else if (item.isSelected()) {
                    item.setSelected(false);
                }
            }
        }
    }

    private class NormalAmountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return NormalSupFragment.this.amounts.length;
        }

        @Override
        public Object getItem(int position) {
            return NormalSupFragment.this.amounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled view that was greyed out is not reused.
            if (null == convertView || !convertView.findViewById(RId("rmd_item")).isEnabled()) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_rmd"), null);
            }
            final Button button = (Button) convertView.findViewById(RId("rmd_item"));
            button.setText(new StringBuilder()
                    .append(NormalSupFragment.this.amounts[position])
                    .append(RStringStr("m4399_rec_unit_yuan")).toString());
            // When a subject is set, disable the items smaller than the least charge.
            if (isAmountDisabled(NormalSupFragment.this.amounts[position])) {
                button.setEnabled(false);
                button.setTextColor(0xFFAAAAAA);
            }

            // Selected exactly when the order's money string equals this preset, so the preset
            // "50" matches the money "50" but not "50.0".
            button.setSelected(order.getMoney().equals(NormalSupFragment.this.amounts[position]));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Child indexes run from 0 to N - 1, so the counter is
                    // offset by 1.
                    int childCount = parent.getChildCount();

                    for (int i = childCount; i > 0; --i) {
                        Button t = (Button) parent.getChildAt(i - 1).findViewById(RId("rmd_item"));
                        if (null != t) {
                            t.setSelected(false);
                        }
                    }
                    button.setSelected(true);
                    onAmountSelected(position);
                }
            });
            return convertView;
        }

        /**
         * Disabled only when the order has a non-empty subject and the preset is below
         * getLeastCharge. With a least charge of 30, "10" is disabled and "50" is not. A preset
         * that fails to parse becomes -1 and is disabled as well.
         */
        private boolean isAmountDisabled(String value) {
            int amount = StringUtils.str2Int(value, -1);
            int leastCharge = order.getLeastCharge();
            return !StringUtils.isEmpty(order.getSubject()) && amount < leastCharge;
        }

    }

    /**
     * Detaching the watcher keeps setText("") out of its empty-text branch. That branch would
     * reset the money to the shared order's value just before updateMoney applies the chosen
     * preset.
     */
    public void onAmountSelected(int index) {
        // Clear the EditText without triggering the watcher.
        amountInput.removeTextChangedListener(amountWatcher);
        amountInput.setText("");
        amountInput.clearFocus();
        amountInput.addTextChangedListener(amountWatcher);
        // Update the money of order.
        updateMoney(amounts[index]);
    }

}

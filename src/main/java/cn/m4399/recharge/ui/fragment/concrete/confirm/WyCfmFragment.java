/*
 * Confirm page that lets the user pick a bank from a grid. initData runs the base setup, then
 * loadBanks parses the bank list from the pay-channel config into the banks array. initViews then
 * binds that array to the grid through BankAdapter. The adapter keeps the selected position and
 * writes the chosen bank code into the order in two cases: when the selected cell is drawn and
 * when another cell is clicked.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.config.RechargeConfig;

import org.json.JSONObject;

public class WyCfmFragment extends CfmFragment {
    /**
     * Starts empty so the adapter reports zero items when the config has no bank list.
     */
    protected BankItem[] banks = new BankItem[0];
    protected GridView bankGrid;

    @Override
    protected String layoutName() {
        return "m4399_rec_page_confirm_wangyin";
    }

    @Override
    protected void initData() {
        super.initData();

        loadBanks();
    }

    private void loadBanks() {
        JSONObject config = RechargeConfig.getInstance().getConfigJson();
        String bank = null;
        if (null != config) {
            // Reads the bank string of the channel keyed "710" under pay_channels; a missing
            // channel leaves bank null and banks unchanged.
            JSONObject pay = config.optJSONObject("pay_channels").optJSONObject("710");
            bank = (null == pay) ? null : pay.optString("bank", null);
        }
        if (null != bank) {
            // Bank list is encoded as "code,name|code,name|..."
            String[] entries = bank.split("\\|");
            banks = new BankItem[entries.length];
            for (int i = 0; i < entries.length; i++) {
                String[] item = entries[i].split(",");
                // Field 0 is the code and field 1 the display name, so "01,A|02,B" yields two
                // items with codes 01 and 02 and names A and B.
                banks[i] = new BankItem(item[0], item[1]);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupBankGrid();
    }

    private void setupBankGrid() {
        // On a repeat call the previous grid's children are cleared before a fresh adapter is set.
        if (bankGrid != null) {
            bankGrid.removeAllViewsInLayout();
        }
        bankGrid = (GridView) findView("rmd_gridview");
        bankGrid.setAdapter(new BankAdapter());
    }

    public final class BankItem {
        public String bankCode;
        public String name;

        public BankItem(String bankCode, String name) {
            this.bankCode = bankCode;
            this.name = name;
        }
    }

    private class BankAdapter extends BaseAdapter {
        /**
         * Defaults to 0, so the first bank starts selected and getView writes its code into the
         * order when cell 0 is drawn.
         */
        public int selectedPosition;

        @Override
        public int getCount() {
            return banks.length;
        }

        @Override
        public Object getItem(int position) {
            return banks[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(RLayout("m4399_rec_item_rmd"), null);
            }
            final Button bankButton = (Button) v.findViewById(RId("rmd_item"));
            bankButton.setText(banks[position].name);

            // Selection is reapplied on every draw because convertView may have shown a different
            // position before.
            bankButton.setSelected(position == selectedPosition);
            if (position == selectedPosition) {
                order.setBankCode(banks[position].bankCode);
            }

            // A new listener is set on each draw so the captured position matches the cell's
            // current item.
            bankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPosition != position) {
                        // Child views count from the first visible item; one scrolled off has none.
                        View lastView = parent.getChildAt(selectedPosition - ((GridView) parent).getFirstVisiblePosition());
                        Button last = lastView == null ? null
                                : (Button) lastView.findViewById(RId("rmd_item"));
                        if (last != null) {
                            last.setSelected(false);
                        }
                        bankButton.setSelected(true);
                        order.setBankCode(banks[position].bankCode);
                        selectedPosition = position;
                    }
                }
            });

            return v;
        }
    }
}

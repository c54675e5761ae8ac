/*
 * Lets the user pick one of several card payment channels from a grid and then moves to a
 * confirmation screen. onCreate first settles the channel. It then loads the order copy, pay type,
 * processor and unit for that channel, and lists the cards whose pay type accepts the order's
 * money. The grid adapter marks the card matching the channel. A tap changes the channel, tells
 * the listener, reloads the per-channel data and rebuilds the grid. startPay hands the money and
 * channel to a MultiCardCfmFragment instead of paying here.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.config.LaunchHistory;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.config.PayCodes;
import cn.m4399.recharge.control.payimpl.registry.PayImplRegistry;
import cn.m4399.recharge.control.subject.SubjectFormatters;
import cn.m4399.recharge.model.CardItem;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.MultiCardCfmFragment;

import java.util.ArrayList;

public class MultiCardUnsupFragment extends TypeFragment {
    /**
     * Kept between builds so setupCardGrid can clear the old child views before attaching a fresh
     * adapter.
     */
    private GridView cardGrid;

    /**
     * Cards whose pay type exists and accepts the money, in the order of PayCodes.multiCardCodes;
     * built once in onCreate and read by the adapter and by onCardSelected.
     */
    private ArrayList<CardItem> cardList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: initData looks up the pay type and processor by channel, and
        // buildCardList reads the order field that initData assigns.
        chooseInitialChannel();
        initData();
        buildCardList();
    }

    /**
     * Reuses the channel saved in LaunchHistory only when this is not the first launch, the
     * channel is one of the multi-card codes and its pay type accepts the money; every other case
     * takes findSupportedType. Money comes from the shared Order instance because the order field
     * is assigned only later, by initData.
     */
    private void chooseInitialChannel() {
        boolean first = LaunchHistory.getTimes() == 0;
        String money = Order.getInstance().getMoney();
        // Calculate the channel.
        if (!first) {
            // Fetch from history.
            int lastChannel = LaunchHistory.getType();
            // A saved channel outside the multi-card set is never reused, even if its pay type
            // would accept the money.
            if (PayCodes.multiCardCodeSet.contains(lastChannel)) {
                PayType lastPayType = OrderSession.getPayType(lastChannel);
                if (lastPayType != null && lastPayType.matchesRule(money)) {
                    channel = lastChannel;
                } else {
                    // The last channel is not allowed one, use the first
                    // supported one.
                    channel = findSupportedType();
                }
            } else {
                // The last channel is not allowed one, use the first supported
                // one.
                channel = findSupportedType();
            }
        } else {
            // Use the first supported one.
            channel = findSupportedType();
        }
    }

    /**
     * Returns the first code in PayCodes.multiCardCodes whose pay type is present and whose rule
     * accepts the money, or 68 when none does. For codes {a, b, c}, where a has no pay type and
     * b's rule rejects the money, c is returned.
     */
    private int findSupportedType() {
        int result = 68;
        String money = Order.getInstance().getMoney();
        for (int i = 0; i < PayCodes.multiCardCodes.length; i++) {
            int type = PayCodes.multiCardCodes[i];
            PayType pt = OrderSession.getPayType(type);
            if (pt != null && pt.matchesRule(money)) {
                result = type;
                break;
            }
        }
        return result;
    }

    @Override
    protected void initData() {
        // Works on a copy of the shared order, so each call, including those from onCardSelected,
        // starts from the shared order's current values.
        order = Order.getInstance().copy();

        payType = OrderSession.getPayType(channel);

        processor = PayImplRegistry.create(getActivity(), channel);
        // Read from the current channel's pay type, so it changes whenever onCardSelected switches
        // the channel.
        unit = payType.config.unit;

        subjectFormatter = SubjectFormatters.create();
    }

    private void buildCardList() {
        String money = order.getMoney();
        cardList = new ArrayList<CardItem>();
        // k counts only accepted cards and each add goes at index k, so entries are appended in
        // code order and rejected codes leave no gaps.
        for (int i = 0, k = 0; i < PayCodes.multiCardCodes.length; i++) {
            int type = PayCodes.multiCardCodes[i];
            PayType pt = OrderSession.getPayType(type);
            if (pt != null && pt.matchesRule(money)) {
                cardList.add(k, new CardItem(type, pt.config.name));
                k++;
            }
        }
    }

    private void applyNextStepLabel() {
        Button next = (Button) findView("goto_pay");
        if (next != null) {
            next.setText(RString("m4399_rec_next_step"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_multi_card"),
                container, false);
        initViews();
        applyNextStepLabel();
        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupCardGrid();
    }

    protected void setupCardGrid() {
        // The old grid's children are dropped before the grid is looked up again, because
        // onCardSelected calls initViews on the same view tree.
        if (null != cardGrid) {
            cardGrid.removeAllViewsInLayout();
        }
        cardGrid = (GridView) findView("card_type_gridview");
        cardGrid.setAdapter(new MultiCardTypeAdapter());
    }

    /**
     * Tracks one selected position; the constructor takes the index of the card whose code equals
     * the channel and leaves 0 when no card has that code.
     */
    private class MultiCardTypeAdapter extends BaseAdapter {
        private int selectedIndex;

        public MultiCardTypeAdapter() {
            for (int i = 0; i < MultiCardUnsupFragment.this.cardList.size(); ++i) {
                if (cardList.get(i).code == MultiCardUnsupFragment.this.channel) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return MultiCardUnsupFragment.this.cardList.size();
        }

        @Override
        public Object getItem(int position) {
            return cardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_card"), null);
            }
            final Button button = (Button) convertView
                    .findViewById(RId("rmd_item"));
            CardItem item = cardList.get(position);
            // Only the first button gets this separate background drawable.
            if (position == 0) {
                button.setBackgroundResource(RDrawable("m4399_rec_card_first_btn_bg"));
            }
            button.setText(item.name);

            // Selection is only switched on here, never off.
            if (position == selectedIndex) {
                button.setSelected(true);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the card that is already selected does nothing.
                    if (selectedIndex != position) {
                        Button t = (Button) parent.getChildAt(selectedIndex)
                                .findViewById(RId("rmd_item"));
                        if (null != t) {
                            t.setSelected(false);
                        }
                        button.setSelected(true);

                        // Runs before selectedIndex moves; it rebuilds the grid with a new adapter
                        // whose constructor recomputes the selection from the new channel.
                        MultiCardUnsupFragment.this.onCardSelected(position);

                        selectedIndex = position;
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Switches to the card at the given list position. The channel becomes its code and the
     * listener is told. initData then reloads the order copy, pay type, processor and unit, and
     * initViews rebuilds the grid.
     */
    private void onCardSelected(int item) {
        channel = cardList.get(item).code;

        listener.onChannelChanged(channel);

        initData();
        initViews();
    }

    /**
     * Does not call super.startPay; the money string goes in the arguments under "money", and the
     * listener gets the confirmation fragment together with the channel.
     */
    @Override
    protected void startPay() {
        Bundle arg = new Bundle();
        arg.putString("money", order.getMoney());

        BaseFragment f = new MultiCardCfmFragment();
        f.setArguments(arg);
        listener.onNextFragment(f, channel);
    }
}

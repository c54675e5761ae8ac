/*
 * Card-recharge screen with two grids, one for the card types that can take the order amount and
 * one for the channel's preset amounts. On create it picks a starting channel, prefers the last
 * used one when still valid, reloads the channel data and builds the card list. Picking a card
 * changes the channel, tells the host and rebuilds the data and views. Picking an amount updates
 * the money and subject. The next button does not pay here; it passes the chosen amount to a
 * MultiCardCfmFragment and asks the host to show it.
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
import cn.m4399.recharge.config.PayCodes;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.control.subject.SubjectFormatters;
import cn.m4399.recharge.control.payimpl.registry.PayImplRegistry;
import cn.m4399.recharge.model.CardItem;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.MultiCardCfmFragment;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;

/**
 * 多没充值卡片支付界面
 *
 */
public class MultiCardMissFragment extends TypeFragment {
	/**
	 * Preset amounts from the channel config, e.g. "10,50,100" becomes ["10","50","100"]; rebuilt
	 * on every initData.
	 */
	private String[] amounts;
	/**
	 * Card types whose PayType exists and accepts the order amount, in PayCodes.multiCardCodes
	 * order.
	 */
	private ArrayList<CardItem> cardList;
	private GridView remindGrid;
	private GridView cardTypeGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate already ran initData once, before a channel was chosen here; the initData
		// call below reloads the data for the chosen channel.
		super.onCreate(savedInstanceState);
		// 选择默认显示的支付类型
		chooseInitialChannel();
		initData();
		// 加载数据
		loadCardList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.rootView = inflater.inflate(RLayout("m4399_rec_page_sup_multi_card"), container, false);

		initViews();
		setNextButtonText();

		return this.rootView;
	}

	@Override
	protected void initData() {
		// Unlike TypeFragment, the channel is taken from the field rather than the listener, and a
		// fresh order copy is taken each time, so a card switch starts again from the shared
		// order's amount.
		order = Order.getInstance().copy();
		payType = OrderSession.getPayType(channel);
		processor = PayImplRegistry.create(getActivity(), channel);
		unit = payType.config.unit;
		subjectFormatter = SubjectFormatters.create();
		amounts = payType.config.amounts.split(",");
	}

	// 选择初始的支付方式
	// 原则是：如果是新用户，选择第一个可用的方式
	// 如果是老用户，优先选择上一次支付的方式
	private void chooseInitialChannel() {
		boolean noLaunch = LaunchHistory.getTimes() == 0;
		String orderSum = Order.getInstance().getMoney();
		if (noLaunch) {
			channel = findFirstAvailableChannel();
		} else {
			int code = LaunchHistory.getType();

			// A returning user gets the last used type only when it is a multi-card code, has a
			// PayType, and the order amount is below its maximum.
			if (PayCodes.multiCardCodeSet.contains(code)) {
				PayType type = OrderSession.getPayType(code);

				if (type != null && type.isBelowMaxLimit(orderSum)) {
					channel = code;
				} else {
					channel = findFirstAvailableChannel();
				}
			} else {
				channel = findFirstAvailableChannel();
			}
		}
	}
	
	/**
	 * 找到第一个可支持的支付类型
	 * 
	 * @return 支付类型编码，没有可用类型时为 68
	 */
	private int findFirstAvailableChannel() {
		// Checks candidates against the shared Order amount, in PayCodes.multiCardCodes order, and
		// returns the first that passes.
		String orderSum = Order.getInstance().getMoney();
		
		for (int i = 0; i < PayCodes.multiCardCodes.length; i++) {
			int code = PayCodes.multiCardCodes[i];
			PayType type = OrderSession.getPayType(code);
			if (type != null && type.isBelowMaxLimit(orderSum)) {
				return code;
			}
		}
		
		// Returned when no card type accepts the amount.
		return 68;
	}

	private void loadCardList() {
		String orderSum = order.getMoney();
		cardList = new ArrayList<CardItem>();
		int index = 0;

		for (int i = 0; i < PayCodes.multiCardCodes.length; i++) {
			int code = PayCodes.multiCardCodes[i];
			PayType type = OrderSession.getPayType(code);

			if (type != null && type.isBelowMaxLimit(orderSum)) {
				// index always equals the list size, so each card is appended in code order.
				cardList.add(index, new CardItem(code, type.config.name));
				// 更新add的位置
				index++;
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The grids need the amounts and unit loaded by initData; selectDefaultAmount comes last
		// so the displayed money and subject match the selected amount cell.
		initCardTypeGrid();
		initRemindGrid();
		selectDefaultAmount();
	}

	private void setNextButtonText() {
		Button nextStep = (Button) findView("goto_pay");
		if (nextStep != null) {
			nextStep.setText(RString("m4399_rec_next_step"));
		}
	}

	private void selectDefaultAmount() {
		// findMatchestSum returns an index into amounts, which is used directly.
		int defaultIndex = StringUtils.findMatchestSum(order.getMoney(), amounts);
		updateMoney(amounts[defaultIndex]);
	}

	/**
	 * 显示可选的充值卡类型
	 */
	protected void initCardTypeGrid() {
		if (cardTypeGrid != null) {
			// Clears the old grid children before a new adapter is set when views are rebuilt
			// after a card switch.
			cardTypeGrid.removeAllViewsInLayout();
		}
		cardTypeGrid = (GridView) findView("card_type_gridview");
		cardTypeGrid.setAdapter(new CardAdapter());
	}

	private void selectCard(int position) {
		// Position indexes cardList; the host is told first, then data and views are rebuilt for
		// the new channel.
		channel = cardList.get(position).code;
		// 选择新的支付类型
		listener.onChannelChanged(channel);
		// 更新数据
		initData();
		// 更新 ui 元素显示
		initViews();
	}

	/**
	 * 显示可选的充值金额
	 */
	private void initRemindGrid() {
		if (remindGrid != null) {
			remindGrid.removeAllViewsInLayout();
		}

		remindGrid = (GridView) findView("rmd_gridview");
		remindGrid.setAdapter(new AmountAdapter());
	}

	@Override
	protected void startPay() {
		Bundle bundle = new Bundle();
		// The amount travels to the confirm screen under the "money" key; no frequency check or
		// processor call happens at this step.
		bundle.putString("money", order.getMoney());
		BaseFragment fragMulCfm = new MultiCardCfmFragment();
		fragMulCfm.setArguments(bundle);
		listener.onNextFragment(fragMulCfm, channel);
	}

	private class CardAdapter extends BaseAdapter {
		private int selectedPos;

		public CardAdapter() {
			// If the current channel is not among the cards, selectedPos stays 0.
			for (int i = 0; i < cardList.size(); i++) {
				if (cardList.get(i).code == channel) {
					// 确定默认被选中的卡类型
					selectedPos = i;
					break;
				}
			}
		}

		@Override
		public int getCount() {
			return cardList.size();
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
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(RLayout("m4399_rec_item_card"),
						null);
			}

			final Button item = (Button) convertView.findViewById(RId("rmd_item"));
			final CardItem card = cardList.get(position);
			// Only the first cell gets the distinct first-button background.
			if (position == 0) {
				item.setBackgroundResource(RDrawable("m4399_rec_card_first_btn_bg"));
			}
			item.setText(card.name);
			if (position == selectedPos) {
				item.setSelected(true);
			}

			item.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if (selectedPos != position) {
						// The previously selected cell is looked up by its adapter position as a
						// child index.
						Button resetViewSelect = (Button) parent.getChildAt(selectedPos).findViewById(
								RId("rmd_item"));
						if (resetViewSelect != null) {
							resetViewSelect.setSelected(false);
						}

						item.setSelected(true);
						// 通知，选择了当前卡类型
						selectCard(position);

						// 设置新的选中位置
						selectedPos = position;
					}
				}
			});

			return convertView;
		}
	}

	private class AmountAdapter extends BaseAdapter {
		/**
		 * Starts on the amount closest to the order money, the same index selectDefaultAmount
		 * uses.
		 */
		private int selectedPos = StringUtils.findMatchestSum(order.getMoney(), amounts);

		public int getCount() {
			return amounts.length;
		}

		public Object getItem(int position) {
			return amounts[position];
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {
			// 置灰过的回收视图不再复用，重新创建
			if (convertView == null || !convertView.findViewById(RId("rmd_item")).isEnabled()) {
				convertView = LayoutInflater.from(getActivity()).inflate(RLayout("m4399_rec_item_rmd"),
						null);
			}

			final Button item = (Button) convertView.findViewById(RId("rmd_item"));
			// Disabled amounts are greyed and cannot be clicked; they can still show as selected.
			if (isAmountDisabled(amounts[position])) {
				item.setEnabled(false);
				item.setTextColor(0xffaaaaaa);
			}

			// Label is the amount followed by the channel unit, e.g. "50" plus the unit.
			item.setText(amounts[position] + unit);

			item.setSelected(position == selectedPos);

			item.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if (selectedPos != position) {
						// 子视图从第一个可见项数起，滚出屏幕的项没有子视图
						View selectedView = parent.getChildAt(selectedPos - ((GridView) parent).getFirstVisiblePosition());
						Button resetViewSelect = selectedView == null ? null
								: (Button) selectedView.findViewById(RId("rmd_item"));
						if (resetViewSelect != null) {
							resetViewSelect.setSelected(false);
						}

						item.setSelected(true);
						// Updates the order money and refreshes the sum and subject views.
						updateMoney(amounts[position]);

						selectedPos = position;
					}
				}
			});

			return convertView;
		}

		private boolean isAmountDisabled(String money) {
			// Non-numeric amounts become -1. Example: when the order already has a subject and a
			// least charge of 50, "30" is disabled and "100" is not; with no subject, nothing is
			// disabled.
			int intMoney = StringUtils.str2Int(money, -1);
			int leastCharge = order.getLeastCharge();
			// 订单已有商品名称时，小于订单金额的选项不可选
			return !StringUtils.isEmpty(order.getSubject()) && intMoney < leastCharge;
		}
	}
}

package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 充值记录列表的一行：订单号、支付方式、金额、下单时间和订单状态
 */
public class OrderRecordRow extends LinearLayout {

	public OrderRecordRow(Context context, OrderRecord record) {
		super(context);
		LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_rec_item_order_record"), this, true);

		setText("tv_order_number", String.format(FtnnRes.RStringStr("m4399_rec_record_order_number"),
				record.getOrderNumber()));
		// 支付配置中已没有的支付方式不显示名称
		PayType payType = OrderSession.getPayType(record.getPayType());
		setText("tv_order_channel", payType != null ? payType.config.name : "");
		setText("tv_order_money", record.getMoney() + FtnnRes.RStringStr("m4399_rec_unit_yuan"));
		setText("tv_order_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
				.format(new Date(record.getTime())));
		setText("tv_order_state", FtnnRes.RStringStr(stateName(record.getState())));
	}

	private static String stateName(OrderRecord.State state) {
		switch (state) {
		case SUCCESS:
			return "m4399_rec_record_state_success";
		case FAILED:
			return "m4399_rec_record_state_failed";
		default:
			return "m4399_rec_record_state_pending";
		}
	}

	private void setText(String id, String text) {
		((TextView) findViewById(FtnnRes.RId(id))).setText(text);
	}
}

package cn.m4399.recharge.config;

import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayIcon;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class PayIconVector {

	/**
	 * Both fields are static and shared by every instance. Constructing a new instance clears
	 * payIcons for all of them.
	 */
	private static SparseArray<PayIcon> payIcons;
	private static SparseArray<PayIcon> shownIcons;

	public PayIconVector() {
		payIcons = new SparseArray<PayIcon>();
	}

	// Fill payIcons with the pay channels, keyed by rank.
	public boolean parsePayIcons(JSONObject pay_channels) {
		boolean stuffed = true;
		if (payIcons == null) {
			payIcons = new SparseArray<PayIcon>();
		}

		try {
			Iterator<String> keys = pay_channels.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A non-numeric key or a non-object value throws. The catch below ends the loop,
				// so icons added before the error are kept.
				if (key.equals("71")) {
					continue;
				}
				int type = Integer.parseInt(key);
				JSONObject json = pay_channels.optJSONObject(key);
				// A missing sdk_rank gives 0. Channels with the same rank merge into the icon that
				// the first of them created.
				int rank = json.optInt("sdk_rank");

				// Of the SMS channels, only the primary one is kept.
				if (json.optInt("sdk_pay_type") == 3
						&& type != RechargeConfig.getInstance().getPrimarySms())
					continue;

				if (payIcons.get(rank, null) != null) {
					String shutdown;
					if (!json.isNull("shutdown")) {
						shutdown = json.optString("shutdown");
					} else {
						shutdown = String.format(FtnnRes.RStringStr("m4399_rec_mt_title"),
								json.optString("name"));
					}
					payIcons.get(rank).addChannel(
							type,
							json.optString("sdk_allow_money"),
							shutdown);
				} else {
					payIcons.put(rank, new PayIcon(type, json));
				}
			}
		} catch (Exception e) {
			stuffed = false;
			SdkLog.e("Stuff PayIcoVector error: " + e.getMessage());
		}

		// This runs even after a parse error, so shownIcons reflects whatever was parsed up to
		// that point.
		updateShownIcons();
		logIcons();

		return stuffed;
	}

	/**
	 * Repacks visible icons under keys 0..n-1 in ascending rank. For example, ranks 2, 5, 9 with 5
	 * hidden become 0 for rank 2 and 1 for rank 9.
	 */
	private static void updateShownIcons() {
		int indexOfShownIcons = 0;
		SparseArray<PayIcon> poolOfShownIcons = new SparseArray<PayIcon>();
		for (int i = 0; i < payIcons.size(); i++) {
			PayIcon icon = payIcons.valueAt(i);
			if (icon != null && icon.visible) {
				poolOfShownIcons.put(indexOfShownIcons, icon);
				indexOfShownIcons++;
			}
		}
		shownIcons = poolOfShownIcons;
	}

	// Marks the icons usable for the given money and returns the shown ones.
	public static SparseArray<PayIcon> filterIcons(String money) {
		if (payIcons == null) {
			// Nothing has been parsed yet.
			return null;
		}

		boolean isSupportExcess = RechargeSettings.getSettings()
				.isSupportExcess();
		// Filter over the PayIcons
		for (int i = 0; i < payIcons.size(); i++) {
			PayIcon icon = payIcons.valueAt(i);
			if (icon == null)
				continue;

			if (StringUtils.match(money, icon.allowMoney)) {
				icon.setVisible(true);
			} else if (isSupportExcess) {
				// Accept any money up to the largest allowed amount.
				icon.setVisible(isMoneyWithinLimit(money, icon.allowMoney));
			} else {
				icon.setVisible(false);
			}
		}

		updateShownIcons();
		return shownIcons;
	}

	/**
	 * For example, "10,50-100" splits into 10, 50 and 100, giving a max of 100, so "80" passes.
	 * Unparsable parts count as 0. money must be integer text, or parseInt throws.
	 */
	private static boolean isMoneyWithinLimit(String money, String balance) {
		// No allowed amounts means the money is not accepted.
		if (balance == null)
			return false;

		String[] limits = balance.split(",|-");

		// Find the max one.
		int maxBalance = -1;
		for (int i = limits.length; i > 0; i--) {
			int val = StringUtils.str2Int(limits[i - 1], 0);
			maxBalance = maxBalance <= val ? val : maxBalance;
		}

		return Integer.parseInt(money) <= maxBalance;
	}

	// Log payIcons
	public void logIcons() {
		for (int i = 0; i < payIcons.size(); i++) {
			PayIcon ico = payIcons.valueAt(i);
			SdkLog.v(i + ": " + ico);
		}
	}
}

package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.m4399.recharge.RechargeCenter;

/**
 * 游币余额栏：显示“前缀 + 余额 + 后缀”，余额向服务器查询
 */
public class InquiryBar extends TextView {

	private String prefix = "";
	private String suffix = "";
	private String balance = null;

	public interface OnInquiryFinihsedListener {
		void onInquiryFinished(boolean success, String message, String balance);
	}

	public InquiryBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInquiryPrefix(String prefix) {
		this.prefix = prefix;
		showBalance();
	}

	public void setInquirySuffix(String suffix) {
		this.suffix = suffix;
		showBalance();
	}

	public void setYoubiBalance(String balance) {
		this.balance = balance;
		showBalance();
	}

	/**
	 * 查询游币余额，查到后显示在栏中并通知 listener
	 */
	public void startInquiry(String uid, String token, String gameUnion,
			final OnInquiryFinihsedListener listener) {
		balance = null;
		showBalance();
		RechargeCenter.inquiryYoubi(getContext(), uid, token, gameUnion,
				new RechargeCenter.YoubiInquiryCallback() {

					@Override
					public void onInquiryResult(boolean result, int statusCode,
							String msg, String youbi) {
						if (result) {
							setYoubiBalance(youbi);
						} else if (!TextUtils.isEmpty(msg)) {
							setText(msg);
						}

						listener.onInquiryFinished(result, msg, youbi);
					}
				});
	}

	// 未查到余额时只显示前缀
	private void showBalance() {
		if (balance == null) {
			setText(prefix);
		} else {
			setText(prefix + balance + suffix);
		}
	}
}

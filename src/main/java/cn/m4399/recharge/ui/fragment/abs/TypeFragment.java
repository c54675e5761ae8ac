/*
 * Common screen for a single pay type. initData reads the channel from the host activity, then
 * loads that channel's PayType config, a pay processor and a formatter, and copies the shared
 * Order. initViews fills title, amount, subject, unit, role, hotline and instruction from this
 * state, and updateMoney refreshes the amount and subject together. The pay button calls startPay,
 * which writes the formatted subject into the order and, after the frequency check, hands the
 * order to the processor. Any fragment the processor adds or removes is forwarded to the activity
 * as the next fragment.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.control.subject.SubjectFormatters;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.listener.FragmentListener;
import cn.m4399.recharge.control.payimpl.registry.PayImplRegistry;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Fragment Base for pay type within a recharging process.
 * 
 * 
 */
public abstract class TypeFragment extends BaseFragment {
	/**
	 * May be null when the registry has nothing for the channel; startPay then does nothing.
	 */
	protected BasePay processor;
	protected PayType payType;
	protected int channel;
	protected String unit;
	/**
	 * Written by showSubject and copied into the order by startPay, so the subject matches the
	 * last amount displayed.
	 */
	protected String subject;

	@Override
	protected void bindClicks() {
		super.bindClicks();

		LinearLayout otherType = (LinearLayout) findView("other_type");
		if (otherType != null) {
			otherType.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// "Other pay types" simply goes back through the activity's back handling.
					getActivity().onBackPressed();
				}
			});
		}

		Button pay = (Button) findView("goto_pay");
		if (pay != null) {
			pay.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// startPay runs synchronously on this click, so the button is disabled only
					// while that call runs; repeat taps are mainly held off by checkPayFrequency.
					v.setEnabled(false);
					startPay();
					v.setEnabled(true);
				}
			});
		}

		TextView instruction = (TextView) findView("sdk_instruction");
		if (instruction != null) {
			instruction.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					String insCb = payType.config.insContent;
					showInstructionDialog(payType.config.insTitle, insCb);
				}
			});
		}
	}

	@Override
	protected void initData() {
		// The channel comes from the host listener, which BaseFragment.onCreate guarantees is
		// already attached.
		channel = getChannelId();
		payType = OrderSession.getPayType(channel);
		processor = PayImplRegistry.create(getActivity(), channel);
		unit = payType.config.unit;
		subjectFormatter = SubjectFormatters.create();
		// Works on the object returned by copy() rather than on the shared instance.
		order = Order.getInstance().copy();
	}

	protected void initViews() {
		showTitle();
		showSum();
		showSubject();
		showUnit();
		showRoleInfo();
		showHotline();
		showInstruction();
	}

	protected void showTitle() {
		TextView title = (TextView) findView("sdk_title");
		if (title != null) {
			title.setText(payType.config.title);
		}
	}

	protected void showSum() {
		TextView sum = (TextView) rootView.findViewById(RId("sum"));
		if (sum != null) {
			sum.setText(order.getMoney());
		}
	}

	protected void showSubject() {
		// The formatter turns the amount into a subject, which is then inserted into the
		// m4399_rec_good_subject template.
		subject = subjectFormatter.format(order.getMoney());
		String goods = String.format(RStringStr("m4399_rec_good_subject"), subject);
		TextView subjectView = (TextView) rootView.findViewById(RId("subject"));
		if (subjectView != null) {
			subjectView.setText(goods);
		}
	}

	protected void showUnit() {
		unit = payType.config.unit;
		TextView goodUnit = (TextView) findView("unit");
		if (goodUnit != null) {
			goodUnit.setText(unit);
		}
	}

	protected void showRoleInfo() {
		TextView roleInfo = (TextView) findView("role_info");
		if (roleInfo != null) {
			roleInfo.setText(order.getRoleInfo());
		}
	}

	public void showHotline() {
		TextView hotLine = (TextView) findView("sdk_telephone");
		// The text is a fixed hotline string; BaseFragment's telephone click dials whatever text
		// ends up here.
		if (hotLine != null && payType != null) {
			TextPaint tp = hotLine.getPaint();
			tp.setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
			hotLine.setText(RStringStr("m4399_rec_hotline_4399"));
		}
	}

	/**
	 * 动态展示充值说明
	 * */
	protected void showInstruction() {
		TextView instruction = (TextView) findView("sdk_instruction");
		if (instruction != null) {
			// 给充值说明添加下划线
			TextPaint insTp = instruction.getPaint();
			insTp.setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
			String ins = payType.config.insLabel;
			// When insLabel is empty, the layout's own label text is kept and only the underline
			// is added.
			if (!StringUtils.isEmpty(ins)) {
				instruction.setText(ins);
			}
		}
	}

	protected void updateMoney(String amount) {
		// The subject is derived from the amount, so both views are refreshed after the money
		// changes.
		order.setMoney(amount);		
		showSum();
		showSubject();
	}

	protected void startPay() {
		// The subject is stored before the checks, so a click rejected as too frequent still
		// updates it.
		order.setSubject(subject);

		// Short-circuit order: with no processor, checkPayFrequency is never called and no click
		// time is recorded.
		if (processor != null && checkPayFrequency()) {
			// Whether the processor reports a fragment added or removed, the host is asked to show
			// it as the next fragment.
			processor.startPay(order, new FragmentListener() {				
				public void onFragmentRemoved(final BaseFragment fragment, int fragmentNumber) {
					listener.onNextFragment(fragment, fragmentNumber);
				}

				public void onFragmentAdded(final BaseFragment fragment, int fragmentNumber) {
					listener.onNextFragment(fragment, fragmentNumber);
				}
			});
		}
	}
}

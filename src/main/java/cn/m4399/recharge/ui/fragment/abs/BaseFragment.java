/*
 * Base screen of the recharge flow: the host activity must implement FragChangedListener, and is
 * cast to it on attach, so subclasses can ask for the current pay channel and ask for the next
 * fragment. Lifecycle order matters: onAttach swaps in the activity listener, onCreate runs the
 * subclass initData, the subclass inflates rootView in onCreateView, and onActivityCreated binds
 * clicks on views found in that rootView. Each resume resizes rootView to the page dimensions for
 * the configured orientation. The class also holds shared dialogs (support call, instructions), a
 * 2.5 second guard against repeated pay clicks, and resource-lookup shortcuts by name.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.BaseDialog;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.control.subject.SubjectFormatters;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 基类 Fragment
 *
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * Inflated by subclasses in onCreateView; findView dereferences it without a null check, so
	 * view lookups must wait until after inflation.
	 */
	protected View rootView;
	/**
	 * Assigned by subclass initData and used by TypeFragment.showSubject to turn the order amount
	 * into a subject text.
	 */
	protected SubjectFormatters.SubjectFormatter subjectFormatter;

	/**
	 * 切换 fragment 监听
	 * 
	 * 
	 */
	public interface FragChangedListener {
		int getChannel();
		void onChannelChanged(int payCode);
		void onFragmentSwitched(BaseFragment fragment, int payCode, int payFrequency);
		void onNextFragment(BaseFragment fragment, int payCode);
		void onBackFragment(BaseFragment fragment, int steps);
		void onPayFinished(int result);
		void selectPayType(int payCode);
	}
	// 用于两次点击充值
	private long lastPayTime = 0;
	/**
	 * A no-op default so calls made before attach do not hit null; until onAttach replaces it,
	 * getChannel returns 0.
	 */
	protected FragChangedListener listener = new FragChangedListener() {
		public void onBackFragment(BaseFragment fragment, int steps) { }
		public void onNextFragment(BaseFragment fragment, int payCode) { }
		public void onFragmentSwitched(BaseFragment fragment, int payCode, int payFrequency) { }		
		public void onPayFinished(int result) { }
		public void onChannelChanged(int payCode) { }
		public int getChannel() { return 0; }
		public void selectPayType(int payCode) { }
    };
	/**
	 * Set by subclass initData; each screen edits its own order object.
	 */
	protected Order order;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate comes after onAttach in the fragment lifecycle, so initData already sees the
		// activity listener and getChannelId returns its real channel.
		initData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (FragChangedListener) activity;

			// Resetting on every attach means the first pay click after the fragment is
			// re-attached is never rejected as too frequent.
			lastPayTime = 0;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragChangedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so rootView exists and findView can locate the buttons.
		bindClicks();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateLayoutSize();
	}
	
	protected void updateLayoutSize() {
		if (rootView == null)
			return;

		ViewGroup.LayoutParams param = rootView.getLayoutParams();
		if (param == null) {
			return ;
		}

		// Both dimensions are read and then ordered by size. For example, 600 and 400 give height
		// 600 and min 400, which makes the page 400 wide by 600 tall in portrait or reverse
		// portrait, and 600 wide by 400 tall in any other orientation.
		int width = AppEnv.getContext().getResources().getDimensionPixelSize(FtnnRes
				.R("m4399_rec_page_width", "dimen"));
		int h = AppEnv.getContext().getResources().getDimensionPixelSize(FtnnRes.R("m4399_rec_page_height",
						"dimen"));
		int height = Math.max(width, h);
		int min = Math.min(width, h);
		SdkLog.v("[W, H] = [%s, %s]", width, h);
		int orientation = RechargeSettings.getSettings().getOrientation();
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
			param.width = min;
			param.height = height;
		} else {
			param.width = height;
			param.height = min;
		}
		SdkLog.v("[width, height] = [%s, %s]", param.width, param.height);
		rootView.setLayoutParams(param);
	}

	protected abstract void initData();

	protected void bindClicks() {
		// Each view looked up here may be missing from a given layout, so every listener is set
		// only when the view is found.
		LinearLayout cancel = (LinearLayout) findView("sdk_cancel");
		if (cancel != null) {
			cancel.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					closeActivity();
				}
			});
		}

		final TextView telephone = (TextView) findView("sdk_telephone");
		if (telephone != null) {
			telephone.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// The number dialed is whatever text the view shows; TypeFragment.showHotline
					// fills it from a string resource.
					final String phoneNum = ((TextView) v).getText().toString();
					showCallDialog(phoneNum);
				}
			});
		}
	}
	
	public final int getChannelId() {
		return listener.getChannel();
	}

	/**
	 * The positive button dials the number and then dismisses the dialog; the negative button only
	 * dismisses it.
	 */
	protected void showCallDialog(final String phone) {
		ViewGroup customView = (ViewGroup) LayoutInflater.from(getActivity())
				.inflate(FtnnRes.RLayout("m4399_rec_dialog_ask_phone"), null);
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setContentView(customView).setNegativeButton(
				RStringStr("m4399_rec_call_cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(RStringStr("m4399_rec_call_ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialCall(phone);
						dialog.dismiss();
					}
				});
		BaseDialog askPhoneDialog = builder.build();
		askPhoneDialog.show();
	}

	private void dialCall(String phone) {
		// Builds a tel: URI from the displayed text and starts an ACTION_CALL intent with it.
		Uri uri = Uri.parse("tel:" + phone);
		Intent call = new Intent(Intent.ACTION_CALL, uri);
		call.setData(uri);
		startActivity(call);
	}
	
	/**
	 * 显示提示信息对话框
	 * 
	 * @param title
	 *            对话框标题
	 * @param message
	 *            信息内容
	 */
	protected void showInstructionDialog(String title, String message) {
		ViewGroup customView = (ViewGroup) LayoutInflater.from(getActivity())
				.inflate(FtnnRes.RLayout("m4399_rec_dialog_instruction"), null);

		// The message goes through StringUtils.pucToSBC before it is shown; if the layout has no
		// "instruction" view, the dialog still opens with only its title.
		TextView instruction = (TextView) customView.findViewById(RId("instruction"));
		if (instruction != null) {
			instruction.setText(StringUtils.pucToSBC(message));
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setContentView(customView).setTitle(title)
				.setNegativeButton(RStringStr("m4399_rec_ins_close"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		BaseDialog dialog = builder.build();
		// 显示Dialog
		dialog.show();
	}
	
	public void closeActivity() {
		getActivity().finish();
	}

	/**
	 * 两次点击充值限制
	 * 
	 */
	protected boolean checkPayFrequency() {
		// Example: the first click stores time T and returns true. A click at T+1000 is within
		// 2500 ms, so it shows a toast and returns false. A click at T+2600 is accepted and
		// becomes the new reference.
		long curTime = System.currentTimeMillis();
		if (lastPayTime == 0) {
			lastPayTime = curTime;
		} else if (curTime - lastPayTime > 2500L) {
			lastPayTime = curTime;
		} else {
			// A rejected click does not update lastPayTime, so the window is always measured from
			// the last accepted click.
			Toast.makeText(getActivity(), RStringStr("m4399_rec_too_frequent_pay"),
					Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	//~ Utility Shortcut..
	
	public static int R(String name, String type) {
		return FtnnRes.R(name, type);
	}
	
	/**
	 * RString, RLayout, RDrawable and RId all delegate to R with a fixed resource type; RStringStr
	 * returns the resolved text instead of an id.
	 */
	public static int RString(String name) {
		return R(name, "string");
	}

	public static String RStringStr(String name) {
		return FtnnRes.RStringStr(name);
	}

	public static int RLayout(String name) {
		return R(name, "layout");
	}

	public static int RDrawable(String name) {
		return R(name, "drawable");
	}

	public static int RId(String name) {
		return R(name, "id");
	}

	protected View findView(String idname) {
		// Resolves the id by name through FtnnRes and searches only rootView, so it works only
		// once rootView has been inflated.
		return this.rootView.findViewById(RId(idname));
	}

	protected String getResultMessage(int resultCode) {
		// Maps a pay result code to display text through PayResult.messageOf.
		return PayResult.messageOf(resultCode);
	}
}

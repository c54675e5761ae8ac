/*
 * Shows the signed-in user's avatar, nickname, username, account-type icon and a balance inquiry
 * bar, all inflated from one layout and cached in init. Callers fill the fields through the
 * setters, and either start a balance lookup with showInquiry or set a known balance with
 * setYoubiBalance. They learn of the switch-user button through SwitchUserListener, and get the
 * avatar ImageView from getAvatar to load an image into.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * user center view
 * 
 */
public class UserInfoView extends LinearLayout{
	private ImageView avatarView = null;
	private TextView nicknameView = null;
	private TextView usernameView = null;
	private ImageView accountTypeView = null;
	private InquiryBar inquiryBar = null;
	
	private SwitchUserListener switchUserListener;
	public UserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		//初始化布局
		View rootView = LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_view_user_info"), this);
		avatarView = (ImageView)rootView.findViewById(FtnnRes.RId("userinfo_avatar"));
		nicknameView = (TextView)rootView.findViewById(FtnnRes.RId("userinfo_nickname"));
		usernameView = (TextView)rootView.findViewById(FtnnRes.RId("userinfo_username"));
		Button switchButton = (Button)rootView.findViewById(FtnnRes.RId("userinfo_switch_user"));
		accountTypeView = (ImageView)rootView.findViewById(FtnnRes.RId("userinfo_account_type"));
		inquiryBar = (InquiryBar)rootView.findViewById(FtnnRes.RId("inquiry_bar"));
		// Text size 16 is applied once here and holds for every later inquiry.
		inquiryBar.setTextSize(16);

		
		switchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks before a listener is registered are dropped.
				if(switchUserListener != null)
					switchUserListener.onSwitchUser();
			}
		});
	}
	
	public void setNickname(String nickname){
		if(nicknameView != null)
			nicknameView.setText(nickname);
	}
	/**
	 * Sets the prefix and suffix labels before starting the lookup, so the result is framed by
	 * them; the listener is passed through to the inquiry bar.
	 */
	public void showInquiry(String uid, String token, String gameUnion, InquiryBar.OnInquiryFinihsedListener listener ){
		if(inquiryBar != null) {
			inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
			inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
			inquiryBar.startInquiry(uid, token, gameUnion, listener);
		}
	}
	public void setYoubiBalance(String balance){
		// Sets the same labels as showInquiry, so a balance set directly reads the same way as one
		// found by a lookup.
		inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
		inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));

		if(inquiryBar != null)
			inquiryBar.setYoubiBalance(balance);
	}
	
	public void setUsername(String username){
		if(usernameView != null) 
			usernameView.setText(FtnnRes.RStringStr("m4399_ope_usercenter_username_label") + username);
	}

	public ImageView getAvatar() {
		return avatarView;
	}
	
	public void setOnSwitchUserListener(SwitchUserListener listener){
		this.switchUserListener = listener;
	}
	
	public interface SwitchUserListener{
		public void onSwitchUser();
	}
	
	public void setAccountType(String accountType){
		// "4399" accounts hide both the username and the type icon. "qq" and "weibo" get their own
		// icons, and any other value gets an unknown-type icon, with both views shown again.
		// Comparisons are case-sensitive, and accountType must be non-null.
		if(accountType.equals("4399")){
			usernameView.setVisibility(View.GONE);
			accountTypeView.setVisibility(View.GONE);
		}else{
			usernameView.setVisibility(View.VISIBLE);
			accountTypeView.setVisibility(View.VISIBLE);
			if(accountType.equals("qq"))
				accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_qq"));
			else if(accountType.equals("weibo"))
				accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo"));
			else
				accountTypeView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_unknow"));
		}
	}
	
}

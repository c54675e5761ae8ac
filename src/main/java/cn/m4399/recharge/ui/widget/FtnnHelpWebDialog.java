package cn.m4399.recharge.ui.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 充值帮助页面：在对话框中打开支付配置给出的帮助论坛地址（help_forums_url）
 */
public class FtnnHelpWebDialog extends DialogFragment {

	public static FtnnHelpWebDialog newInstance() {
		return new FtnnHelpWebDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(FtnnRes.RLayout("m4399_rec_dialog_help_web"), container, false);

		rootView.findViewById(FtnnRes.RId("help_close")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		WebView webView = (WebView) rootView.findViewById(FtnnRes.RId("help_web"));
		// 页面内的链接仍在对话框中打开
		webView.setWebViewClient(new WebViewClient());
		String url = RechargeConfig.getInstance().getHelpForumsUrl();
		if (!StringUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
		return rootView;
	}
}

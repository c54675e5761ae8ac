/*
 * Wraps a web page in a BaseDialog. The constructor loads the page into a WebView and prepares a
 * builder, and showDialog builds the dialog at a width taken from a dimension resource. The dialog
 * is shown from onPageFinished once both the page and the dialog exist. Links followed inside the
 * page are handed to other apps instead of the WebView.
 */
package cn.m4399.operate.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.FtnnRes;

public class WebPageDialog{
	
	private Context mContext = null;
	private BaseDialog.Builder builder = null;
	private BaseDialog dialog = null;
	private WebView webView = null;
	private LinearLayout container = null;
	
	public WebPageDialog(Context context , String title, String URL, boolean closeable){
		mContext = context;
	
		container = (LinearLayout)LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_dialog_contain_web_page"), null);
		//load web, and update dialog
		webView = new WebView(context);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Uses cached content even if expired, and goes to the network only when nothing is
		// cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// URL is expected without a scheme; http is always added.
		String urlString = "http://" + URL;
		webView.loadUrl(urlString);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The parent check avoids adding the WebView a second time when the callback fires
				// more than once, which would throw.
				if(container != null && webView != null && webView.getParent() == null)
				container.addView(webView);
				// If the page finishes before showDialog, dialog is still null and nothing is
				// shown from this callback.
				if(dialog != null)
					dialog.show();
				
			}	
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent =new Intent(Intent.ACTION_VIEW ,Uri.parse(url));
				// Needed to start an activity from a non-Activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 没有能打开此链接的应用
				}
				// Returning true stops the WebView from loading the link itself.
				return true;
			}
				
			});
		
		builder = new BaseDialog.Builder(context);		
		builder.setTitle(title,closeable)
			.setCancelable(closeable)
			.setContentView(container);
	}
	
	public void showDialog(){
		int pageWidth = OperateCenter.getInstance().getConfig().getAppContext().getResources().getDimensionPixelSize(FtnnRes.R("m4399_rec_page_width", "dimen"));
		// -2 is the WRAP_CONTENT value, so the height follows the content.
		builder.setSize(new Pair<Integer, Integer>(pageWidth, -2));	
		// Only builds the dialog; showing it waits for onPageFinished.
		dialog = builder.build();
	}
	
}

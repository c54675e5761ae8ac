/*
 * Shows one web page full-screen inside a CustomWebFragment. The title and target page come from
 * the launching intent's "custom.web.title" and "custom.web.url" extras, and the fragment is added
 * into a container built in code. When the fragment closes its web view, the activity finishes.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebViewCallback;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 通用webView Activity
 */
public class CustomWebActivity extends FragmentActivity {

	/**
	 * Fixed id given to the code-built container so the fragment transaction in onCreate can add
	 * the fragment into it.
	 */
	private int containerId = 1134100481;
	
	private String pageUrl;

    CustomWebFragment webFragment = null;

    // 跳转页面固定 Title
    private String pageTitle = null;

    @Override
   	protected void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
        
        // 默认不调整大小
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        pageTitle = getIntent().getStringExtra("custom.web.title");

        // Takes the orientation from the shared OperateCenter config, so this page matches the
        // other SDK screens.
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        LinearLayout container = new LinearLayout(this);
		container.setId(containerId);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView( container );

        webFragment = new CustomWebFragment();

        // fragment 设置相关
        if (pageTitle != null) {
            webFragment.setTitle(pageTitle);
        } else {
            webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
        }

        pageUrl = getIntent().getStringExtra("custom.web.url");
        // 跳转 url 设置
        webFragment.setUrl(pageUrl);

        // Closing the web view from inside the fragment runs the default callback work, then ends
        // this activity.
        webFragment.setWebViewCallback(new WebViewCallback() {
            @Override
        	public void onCloseWebView(CustomWebFragment webFragment) {
                super.onCloseWebView(webFragment);
                CustomWebActivity.this.finish();
            }
        });

        webFragment.enableJsExtension();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, webFragment);
        ft.commit();
   	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through the fragment's page history; returning false reports the key as not
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null) {
			webFragment.goBack();
		}
        return false;
	}	
}

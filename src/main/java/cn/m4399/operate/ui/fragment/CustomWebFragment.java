package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.config.PersonalMessageManager;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

/**
 * 通用网页 Fragment：顶部是返回按钮和标题，下面是 WebView。
 * 网页载入的各个状态通过 {@link WebViewCallback} 通知使用方。
 */
public class CustomWebFragment extends Fragment {

    // js 扩展接口在页面中的名字
    private static final String JS_EXTENSION_NAME = "OperateJsExtension";

    // 有网页正在打开或正在显示时为 true，防止重复打开
    private static boolean busy = false;

    private String title = null;
    private String backText = null;
    private String url = null;
    private WebViewCallback callback = new WebViewCallback();
    // WebView 创建之前加入的 js 接口先存起来，创建时再加上
    private Map<String, Object> jsInterfaces = new LinkedHashMap<String, Object>();
    private boolean pageLoadedNotify = false;

    private WebView webView = null;
    private TextView titleView = null;
    private Button backButton = null;
    private ProgressBar progressBar = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public CustomWebFragment() {
        busy = true;
    }

    public static boolean isBusy() {
        return busy;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_custom_web"), container, false);

        titleView = (TextView) view.findViewById(FtnnRes.RId("custom_web_title"));
        backButton = (Button) view.findViewById(FtnnRes.RId("custom_web_back"));
        progressBar = (ProgressBar) view.findViewById(FtnnRes.RId("custom_web_progress"));
        webView = (WebView) view.findViewById(FtnnRes.RId("custom_web_view"));

        if (title != null) {
            titleView.setText(title);
        }
        if (backText != null) {
            backButton.setText(backText);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        for (Map.Entry<String, Object> entry : jsInterfaces.entrySet()) {
            webView.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        webView.setWebViewClient(new InnerWebViewClient());
        // 页面中的下载链接（如游戏盒安装包）交给系统处理
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                openBrowser(url);
            }
        });

        if (url != null) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        destroyWebView();
        busy = false;
        super.onDestroyView();
    }

    /**
     * 设置标题，可在 Fragment 显示前调用
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 设置返回按钮的文字
     */
    public void setBackText(String backText) {
        this.backText = backText;
        if (backButton != null) {
            backButton.setText(backText);
        }
    }

    /**
     * 设置页面创建后要载入的 url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 立即载入 url；WebView 还没有创建时，等创建后再载入
     */
    public void loadUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void setWebViewCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        jsInterfaces.put(name, object);
        if (webView != null) {
            webView.addJavascriptInterface(object, name);
        }
    }

    /**
     * 打开 js 扩展：页面可通过 window.OperateJsExtension 关闭本页或用浏览器打开链接
     */
    public void enableJsExtension() {
        addJavascriptInterface(new JsExtension(), JS_EXTENSION_NAME);
    }

    /**
     * 页面载入完成后通知消息管理器重新拉取投诉消息状态
     */
    public void enablePageLoadedNotify() {
        pageLoadedNotify = true;
    }

    /**
     * 网页能后退就后退，不能后退就关闭
     */
    public void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            callback.onCloseWebView(this);
        }
    }

    /**
     * 停止载入并销毁 WebView
     */
    public void closeWebView() {
        destroyWebView();
        busy = false;
    }

    private void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    private void openBrowser(String url) {
        if (getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 没有能打开此链接的应用，留在本页
            }
        }
    }

    private class InnerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return callback.shouldOverrideUrl(CustomWebFragment.this, view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            callback.onPageStarted(CustomWebFragment.this, view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            if (pageLoadedNotify) {
                PersonalMessageManager.getInstance().refresh();
            }
            callback.onPageFinished(CustomWebFragment.this, view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            callback.onLoadResource(CustomWebFragment.this, view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            progressBar.setVisibility(View.GONE);
            callback.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            callback.onReceivedSslError(CustomWebFragment.this, view, handler, error);
        }
    }

    /**
     * 给商店、每日一荐等页面用的 js 扩展，在 JavaBridge 线程被调用
     */
    private class JsExtension {
        @JavascriptInterface
        public void closeWebView() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCloseWebView(CustomWebFragment.this);
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(final String url) {
            SdkLog.d("JsExtension openBrowser:URL=" + url);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CustomWebFragment.this.openBrowser(url);
                }
            });
        }
    }
}

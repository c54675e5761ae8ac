/*
 * Supplies the default callbacks that CustomWebFragment calls while a page loads; callers subclass
 * it and override only the hooks they need. By default the WebView loads URLs itself, page,
 * resource and error events are logged, loads with certificate errors are cancelled, and the
 * fragment is closed on request.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.recharge.utils.common.SdkLog;

/**
 * 供使用方调用 {@link CustomWebFragment}，自定义监听器，监听网页载入的状态。
 *
 */
public class WebViewCallback {

    /**
     * Returning false leaves the URL to the WebView; an override returns true to handle the URL
     * itself.
     */
    public boolean shouldOverrideUrl(CustomWebFragment fragment, WebView view, String url) {
        return false;
    }

    public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap icon) {
        SdkLog.d("onPageStarted:URL=" + url);
    }

    public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
        SdkLog.d("onPageFinished:URL=" + url);
    }

    public void onLoadResource(CustomWebFragment fragment, WebView view, String url) {
        SdkLog.d("onLoadResource:URL=" + url);
    }

    public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode,
            String description, String failingUrl) {
        SdkLog.d("onReceivedError:errorCode=" + errorCode + ";description=" + description
                + ";failingUrl=" + failingUrl);
    }

    // 证书校验失败时取消请求
    public void onReceivedSslError(CustomWebFragment fragment, WebView view,
            SslErrorHandler handler, SslError error) {

        handler.cancel();
        SdkLog.d("onReceivedSslError:error=" + error.toString());
    }

    /**
     * 当接收到该回调时，说明当前的webview需要关闭
     */
    public void onCloseWebView(CustomWebFragment fragment) {
        // With a null fragment, the request is only logged.
        if (fragment != null) {
            fragment.closeWebView();
        }
        SdkLog.i("onCloseWebView");
    }
}

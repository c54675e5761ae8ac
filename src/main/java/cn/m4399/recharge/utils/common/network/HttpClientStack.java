/*
 * Sends every request as a form-encoded POST through an AndroidHttpClient, with the body built
 * from the params it inherits from HttpStack. performRequest stores the params first because
 * createHttpRequest reads them back through getBody. It then applies the caller's headers and the
 * timeouts before the request runs.
 */
package cn.m4399.recharge.utils.common.network;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientStack extends HttpStack {
    protected final HttpClient mClient;

    public HttpClientStack() {
        mClient = AndroidHttpClient.newInstance("volley/0");
    }

    private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers) {
        for (String key : headers.keySet()) {
            // setHeader replaces any header of the same name, so a Content-Type passed by the
            // caller overrides the one set in createHttpRequest.
            httpRequest.setHeader(key, headers.get(key));
        }
    }

    @Override
    public HttpResponse performRequest(String url, Map<String, String> headers,
            Map<String, String> params) throws IOException {
        mParams = params;
        HttpUriRequest httpRequest = createHttpRequest(url, headers);
        addHeaders(httpRequest, headers);

		HttpParams httpParams = httpRequest.getParams();
		int timeoutConnection = 5000;
		// Connecting may take up to 5000 ms, and each read waits up to INQ_TIME_OUT, which is 8000
		// ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, INQ_TIME_OUT);
		
        return mClient.execute(httpRequest);
    }

    private HttpUriRequest createHttpRequest(String url, Map<String, String> headers) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader(HEADER_CONTENT_TYPE, getBodyContentType());
            setEntityIfNonEmptyBody(httpPost);
            return httpPost;
    }
    
    private void setEntityIfNonEmptyBody(HttpEntityEnclosingRequestBase httpRequest) {
        byte[] body = getBody();
        // With no params, the POST is sent with no entity at all.
        if (body != null) {
            httpRequest.setEntity(new ByteArrayEntity(body));
        }
    }
}

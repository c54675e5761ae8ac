/*
 * Base class for HTTP clients that post form-encoded parameters and read back a JSON object.
 * Subclasses implement the three-argument performRequest, store the params in mParams, and take
 * the body and content type from getBody and getBodyContentType. The two-argument performRequest
 * wraps that call and turns the response into JSON, or into null on any failure.
 */
package cn.m4399.recharge.utils.common.network;

import android.os.Build;

import cn.m4399.recharge.utils.common.SdkLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpStack {

    protected static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
    protected static final String HEADER_CONTENT_TYPE = "Content-Type";
    protected static final int INQ_TIME_OUT = 8000;
    /**
     * Each subclass request sets this at its start and getBody reads it, so it is per-instance
     * state carried between those steps.
     */
    protected Map<String, String> mParams;
    
    public static HttpStack newHttpStack() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                ? new HurlStack()
                : new HttpClientStack();
    }

    public JSONObject performRequest(String url) {
        // A null params map means the request goes out with no body.
        return performRequest(url, null);
    }
    
	public JSONObject performRequest(String url, Map<String, String> params) {
    	try {
			HttpResponse response = this.performRequest(url, new HashMap<String, String>(), params);
            if (response != null) {  
                int statusCode = response.getStatusLine().getStatusCode();  
                // Only status 200 is parsed, with the body read as UTF-8 JSON. Other codes are
                // logged, their entity is drained so the connection can be released, and null is
                // returned. IO, parse and JSON errors also give null after a stack trace, so
                // callers cannot tell the failure kinds apart.
                if (statusCode == HttpStatus.SC_OK) {  
                    HttpEntity httpEntity = response.getEntity();  
                    String s = EntityUtils.toString(httpEntity, DEFAULT_PARAMS_ENCODING);
                    return new JSONObject(s);
                } else {  
                	SdkLog.i("Http request error with statusCode: " + statusCode);
                	EntityUtils.consume(response.getEntity());
                	return null;
                }
            } 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return null;
    }
	
	
    public abstract HttpResponse performRequest(String url, Map<String, String> headers,
            Map<String, String> params) throws IOException;
    
    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }
    
    protected byte[] getBody() {
        Map<String, String> params = getParams();
        // Null or empty params give null, and the subclass then sends no body.
        if (params != null && params.size() > 0) {
            return encodeParameters(params, getParamsEncoding());
        }
        return null;
    }
    
    private Map<String, String> getParams() {
		return mParams;
	}
	
    private String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }
	
    /**
     * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Each pair is URL-encoded and followed by '&', so {a=1, b=x y} becomes "a=1&b=x+y&"
            // with a trailing ampersand; the order of the pairs follows the map's iteration order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }
}

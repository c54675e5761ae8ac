/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient (Android's legacy Apache HTTP
 * library, on the device but not in the SDK 35 jar): hands on to Apache HttpClient 4.5.
 */
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient {

    public static HttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        return client;
    }
}

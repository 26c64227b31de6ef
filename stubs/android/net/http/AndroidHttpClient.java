/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which no served jar holds.
 * It hands each request on to Apache HttpClient 4.5, with the given user agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient client = new DefaultHttpClient();

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient androidClient = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(androidClient.client.getParams(), userAgent);
        return androidClient;
    }

    /**
     * This runs on any thread, unlike Android's client, which refuses requests made on the main
     * thread.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}

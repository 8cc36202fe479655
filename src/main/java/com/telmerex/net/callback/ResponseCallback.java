package com.telmerex.net.callback;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Receives the response of an HttpPostTask on the UI thread, or null when the request failed.
 */
public interface ResponseCallback {

    public void onResponse(CloseableHttpResponse response);
}

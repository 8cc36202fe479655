/*
 * Runs one HTTP POST off the UI thread and hands the result to a ResponseCallback. setRequest must
 * come before execute, which takes the client as its first argument; onPostExecute passes the
 * response, or null when execute threw, to the callback on the UI thread. The task never closes
 * the response.
 */
package com.telmerex.wallet.tasks;

import android.os.AsyncTask;

import com.telmerex.net.callback.ResponseCallback;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

public final class HttpPostTask extends AsyncTask<CloseableHttpClient, CloseableHttpClient, CloseableHttpResponse> {
    private ResponseCallback callback;
    private HttpPost request;

    public HttpPostTask(ResponseCallback responseCallback) {
        this.callback = responseCallback;
    }

    public final void setRequest(HttpPost httpPost) {
        this.request = httpPost;
    }

    private CloseableHttpResponse post(CloseableHttpClient... closeableHttpClientArr) {
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            // Only the first client is used; execute with no client throws
            // ArrayIndexOutOfBoundsException here.
            closeableHttpResponse = closeableHttpClientArr[0].execute(this.request);
        } catch (ClientProtocolException e) {
        } catch (IOException e2) {
        }
        return closeableHttpResponse;
    }

    @Override
    public final void onPostExecute(CloseableHttpResponse closeableHttpResponse) {
        this.callback.onResponse(closeableHttpResponse);
    }

    @Override
    public final CloseableHttpResponse doInBackground(CloseableHttpClient... closeableHttpClientArr) {
        return post(closeableHttpClientArr);
    }
}

/*
 * Sends one JSON request over a prepared HttpURLConnection on a background thread and passes the
 * reply to a BaseServerHandler on the UI thread. sendRequest writes the body, stores session
 * cookies for OperationHandler listeners in the WalletServerClient, then returns the parsed body,
 * a synthetic error object or null. The connection is disconnected and dropped after the run, so
 * each task uses its connection once.
 */
package com.telmerex.wallet.tasks;

import android.os.AsyncTask;

import com.telmerex.wallet.WalletServerClient;
import com.telmerex.wallet.handlers.BaseServerHandler;
import com.telmerex.wallet.handlers.OperationHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRequestTask extends AsyncTask<Void, Void, JSONObject> {
    private HttpURLConnection connection;
    private BaseServerHandler listener;
    private JSONObject request;
    private WalletServerClient sessionManager;

    public JsonRequestTask(HttpURLConnection httpURLConnection, BaseServerHandler baseServerHandler, JSONObject request, WalletServerClient walletServerClient) {
        this.connection = httpURLConnection;
        this.listener = baseServerHandler;
        this.request = request;
        this.sessionManager = walletServerClient;
        try {
            new StringBuilder("JSON Request: ").append(request.toString(5));
        } catch (JSONException e) {
        }
    }

    private JSONObject sendRequest() {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            OutputStream outputStream = this.connection.getOutputStream();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(this.request.toString());
            bufferedWriter.flush();
            // Closing the writer ends the request body; the first getResponseCode call completes
            // the exchange and later calls reuse the stored status.
            bufferedWriter.close();
            outputStream.close();
            new StringBuilder("HttpUrlConnectionTask = Response Code: ").append(this.connection.getResponseCode());
            if (this.listener instanceof OperationHandler) {
                // Only OperationHandler responses touch the session: each Set-Cookie value
                // containing sessionId goes to setCookie in header order, and a response without
                // Set-Cookie makes no call.
                List<String> list = this.connection.getHeaderFields().get("Set-Cookie");
                if (list != null) {
                    for (String str : list) {
                        if (str.contains("sessionId")) {
                            this.sessionManager.setCookie(str);
                        }
                    }
                }
            }
            if (this.connection.getResponseCode() == 200) {
                // Lines are joined without their terminators and decoded with the platform default
                // charset; a body that is not a JSON object ends in the JSONException branch and
                // gives null.
                bufferedReader = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));
                String readLine;
                while ((readLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(readLine);
                }
                return new JSONObject(stringBuilder.toString());
            }
            // Any status other than 200, even another 2xx, becomes the error shape from
            // buildErrorResponse.
            return buildErrorResponse(this.connection.getResponseCode(), this.connection.getResponseMessage());
        } catch (SSLHandshakeException e) {
            // This catch must come before the IOException one, since SSLHandshakeException is an
            // IOException subclass; a failed handshake becomes code -999 with description
            // cancelled instead of null.
            try {
                return buildErrorResponse(-999, "cancelled");
            } catch (JSONException e2) {
                return null;
            }
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            // Runs on every path, so the connection is released even when null or an error object
            // is returned.
            this.connection.disconnect();
            this.connection = null;
        }
    }

    /**
     * For 401 and Unauthorized this returns
     * {"unauthorisedResponse":{"status":{"code":401,"description":"Unauthorized"}}}; every status
     * uses the same key.
     */
    private static JSONObject buildErrorResponse(int responseCode, String responseMessage) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject unauthorisedResponse = new JSONObject();
        JSONObject status = new JSONObject();
        status.put("code", responseCode);
        status.put("description", responseMessage);
        unauthorisedResponse.put("status", status);
        response.put("unauthorisedResponse", unauthorisedResponse);
        return response;
    }

    @Override
    protected final void onPostExecute(JSONObject response) {
        // Runs on the UI thread. response may be null.
        this.listener.handleResponse(response);
    }

    @Override
    protected final JSONObject doInBackground(Void... voids) {
        return sendRequest();
    }
}

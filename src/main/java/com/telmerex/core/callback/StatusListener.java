package com.telmerex.core.callback;

public interface StatusListener {

    // Callback method returning an error together with a boolean indicating whether a retry follows.
    public void onFailure(Exception exception, boolean willRetry);

    // Callback returning whether the connection ended with the final step of the exchange.
    public void onConnectionChanged(boolean connected);
}

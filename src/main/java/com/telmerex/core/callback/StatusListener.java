package com.telmerex.core.callback;

public interface StatusListener {

    // Callback method returning an error together with whether the application was not running.
    public void onFailure(Exception exception, boolean applicationNotRunning);

    // Callback at the end of the exchange, returning whether the application was not running.
    public void onConnectionChanged(boolean applicationNotRunning);
}

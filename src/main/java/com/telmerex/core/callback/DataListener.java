package com.telmerex.core.callback;

public interface DataListener {

    // Callback method returning received data
    public void onData(byte[] data);

    // Callback method returning any errors encountered
    public void onError(Exception exception);
}

package com.telmerex.core.callback;

public interface StatusListener {

    // Callback method returning an error together with a boolean indicating whether a retry follows.
    public void onFailure(Exception exception, boolean willRetry);

    // Callback returning a boolean related to the installation of certificates.
    public void installCertificates(boolean allowTelmerexSlotUpdate);
}

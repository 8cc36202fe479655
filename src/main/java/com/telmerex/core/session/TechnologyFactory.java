package com.telmerex.core.session;

import android.os.Handler;
import android.os.Looper;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.callback.StatusListener;

/**
 * Creates the session for a wallet app's technology: BLE runs on the BLE plugin, every other
 * technology on the SIM or microSD element. Sessions report each result on the main thread, after
 * the call that asked for it has returned.
 */
public final class TechnologyFactory {

    public static Activatable createTechnology(Technologies technology, SecureElement secureElement,
                                               BLEListener listener, StatusListener statusListener) {
        if (technology == Technologies.BLE) {
            return new BleSession(secureElement, listener);
        }
        return new AppletSession(secureElement, listener);
    }

    /**
     * Reports a session's result on the main thread: success when failure is null.
     */
    static void report(final BLEListener listener, final SeConnectionException failure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.success();
                } else {
                    listener.failure(failure);
                }
            }
        });
    }
}

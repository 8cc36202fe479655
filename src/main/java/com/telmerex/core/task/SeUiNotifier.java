package com.telmerex.core.task;

import android.os.Handler;
import android.os.Looper;

import com.elrevia.sdk.enums.BLEPluginTypes;
import com.elrevia.sdk.enums.PluginMessageTypes;
import com.elrevia.sdk.listeners.SeUIListener;

/**
 * Hands one plugin message to the app's SeUIListener on the main thread. A Bluetooth state
 * message carries its BLEPluginTypes state in data[0]; data may be null.
 */
public final class SeUiNotifier implements Runnable {

    private final SeUIListener listener;
    private final int code;
    private final byte[] data;

    public SeUiNotifier(SeUIListener listener, int code, byte[] data) {
        this.listener = listener;
        this.code = code;
        this.data = data;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public void run() {
        if (listener == null) {
            return;
        }
        PluginMessageTypes type = PluginMessageTypes.getTypeFromState(code);
        if (type == PluginMessageTypes.BLUETOOTH_STATE && data != null && data.length > 0) {
            listener.bleStateChanged(BLEPluginTypes.getTypeFromState(data[0]));
        } else {
            listener.pluginMessage(type, data);
        }
    }
}

/*
 * Keeps one process-wide text log. writeToLog appends a message from any thread, trims the buffer
 * and posts a notification to the main thread, where the registered listener's logHasChanged runs;
 * getLogText reads the current text and clear empties it.
 */
package com.telmerex.bleplugin;

import android.os.Handler;
import android.os.Looper;

/**
 * The type Log manager.
 * Provides a singleton that will collect all log output into a buffer
 */
public class LogManager {

    private StringBuffer    logBuffer;
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile LogManager instance = null;
    public static  final String DEVWALLET_TAG  = "Acme-DevWallet";
    public static final String PLUGIN_TAG = "Acme-BLE-Plugin";

    private LogManager() {
        logBuffer = new StringBuffer("");
    }

    public static LogManager getInstance() {
        if (instance == null )
        {
            synchronized (LogManager.class) {
                if (instance==null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    private LogManagerListener listener = null;

    // executed in Main Thread
    private Runnable notifier = new Runnable() {
        @Override
        public void run() {
            if (listener!=null) {
                listener.logHasChanged();
            }
        }
    };

    public void setListener(LogManagerListener listener) {
        this.listener=listener;
    }

    // executed from any Thread
    public void writeToLog(String msg, String tag) {
        Handler mainHandler   = new Handler(Looper.getMainLooper());

        // A newline separates messages, so the first message after creation or clear has none in
        // front of it.
        if (logBuffer.length() > 0 ) {
            logBuffer.append("\n");
        }
        logBuffer.append(msg);
        // Past 5000 characters only the last 100 are kept: a buffer of 5010 loses its first 4910.
        if (logBuffer.length()>5000) {
            logBuffer.delete(0,(logBuffer.length()-100));
        }
        // notifier runs on the main looper, so the listener is called there even when writeToLog
        // runs on another thread.
        mainHandler.post(notifier);
    }

    public static String dataToByteString(byte[] input) {
        StringBuffer dataString=new StringBuffer();

        if (input==null) {
            return "";
        }
        for (int i = 0; i < input.length; i++) {
            // Each byte becomes two uppercase hex digits and a space, so {0x0A, (byte)0xFF} gives
            // "0A FF ".
            dataString.append(String.format("%02X ", input[i]));
        }
        return(dataString.toString());
    }

    public String getLogText() {
        return logBuffer.toString();
    }

    public void clear() {
        logBuffer.delete(0,logBuffer.length());
        // Unlike writeToLog, clear calls the listener directly on the calling thread.
        if (listener!=null) {
            listener.logHasChanged();
        }
    }
}

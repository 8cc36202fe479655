package com.telmerex.bleplugin;

/**
 * Told on the main thread whenever LogManager's buffer changed.
 */
public interface LogManagerListener {
    void logHasChanged();
}

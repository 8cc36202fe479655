package com.calrolix;

/**
 * Listener that ListenerRelay holds for the platform's trace and close hooks.
 */
public interface PlatformHooks {
}

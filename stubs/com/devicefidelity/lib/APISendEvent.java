/*
 * Stand-in for com.devicefidelity.lib.APISendEvent of the DeviceFidelity In2Pay microSD library,
 * a device library no registry serves. The SDK implements it without calling or overriding any
 * event method, so the stand-in declares none.
 */
package com.devicefidelity.lib;

public interface APISendEvent {
}

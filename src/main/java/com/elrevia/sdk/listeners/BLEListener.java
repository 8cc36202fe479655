/*
 * Callback for a Bluetooth operation: success, or failure carrying the connection exception.
 */
package com.elrevia.sdk.listeners;

import com.calrolix.secureelement.SeConnectionException;

public interface BLEListener
{
	public void success();
	public void failure(SeConnectionException e);
}

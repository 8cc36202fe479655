/*
 * Callbacks through which GattServerManager reports connection changes, service registration and
 * removal, and remote characteristic reads and writes, letting the listener allow or deny each
 * read.
 */
package com.telmerex.ble.gattserver;

import com.telmerex.ble.gattserver.BleTypes.ConnectionState;

import java.util.UUID;

public interface GattServerListener
{
	public void onConnectionStateChanged(final ConnectionState state);
	public void onServiceAdded(final GattServiceWrapper service);
	public void onServiceRemoved(final GattServiceWrapper service);
	/**
	 * Asked once at the first request of a read; false answers the request with success and no
	 * data.
	 */
	public boolean shouldAllowRead(final GattServiceWrapper service, final GattCharacteristicBuffer charbuffer,
                                   final UUID deviceUuid, final int readOffset);
	public void onReadCompleted(final GattServiceWrapper service, final GattCharacteristicBuffer charbuffer,
                                final UUID deviceUuid, final int readOffset);
	public void onWriteCompleted(final GattServiceWrapper service, final GattCharacteristicBuffer charbuffer,
                                 final UUID deviceUuid, final int writeOffset);
}

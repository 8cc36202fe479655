/*
 * Pairs an Android primary BluetoothGattService with the characteristic buffers behind it, a
 * lifecycle state that GattServerManager reads and sets, and a separate tag UUID. The platform
 * service is built from the buffers in the constructor and can be rebuilt later unless the service
 * is Enabled. The wrapper's UUID comes from the platform service, and equality and hashing use
 * that UUID alone.
 */
package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothGattService;

import com.telmerex.ble.gattserver.BleTypes.ServiceState;

import java.util.ArrayList;
import java.util.UUID;

final class GattServiceWrapper
{
	private ArrayList<GattCharacteristicBuffer> characteristics = new ArrayList<GattCharacteristicBuffer>(10);
	private ServiceState state;
	private BluetoothGattService gattService;
    private UUID tag;

    static
    {
        BleLibLoader.load();
    }

    public GattServiceWrapper(final UUID uuid, final ArrayList<GattCharacteristicBuffer> characteristics,
                              final UUID tag) throws ServiceCreateException
    {
    	// Copies the entries into this object's own list, so later changes to the caller's list do
    	// not affect it; the buffers themselves are shared.
    	for (final GattCharacteristicBuffer ch : characteristics)
    		this.characteristics.add(ch);

        state = ServiceState.ServiceStateInit;

        boolean success = createGattService(uuid);

        if (success == false)
            throw new ServiceCreateException("Error while create the Bluetooth Service");

        this.tag = tag;
    }

    private boolean createGattService(final UUID uuid)
    {
        // Returns false without rebuilding while the service is Enabled.
        if (state == ServiceState.ServiceStateEnabled)
            return false;

        // Each call makes a fresh primary service and adds each buffer's characteristic in list
        // order.
        gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        for (final GattCharacteristicBuffer charbuffer : characteristics)
            gattService.addCharacteristic(charbuffer.getGattCharacteristic());

        return true;
    }

    public final boolean rebuildGattService(final UUID uuid) throws BleException
    {
        return createGattService(uuid);
    }

    public final void setTag(final UUID tag)
    {
        this.tag = tag;
    }

    public final UUID getUuid()
    {
        return gattService.getUuid();
    }

    public final BluetoothGattService getGattService()
    {
        return gattService;
    }

    public final ArrayList<GattCharacteristicBuffer> getCharacteristics()
    {
        return characteristics;
    }

    public final void setState(final ServiceState state)
    {
        this.state = state;
    }

    public final ServiceState getState()
    {
        return state;
    }

    public final UUID getTag()
    {
        return tag;
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Bluetooth Service with UUID" + gattService.getUuid());
        return sb.toString();
    }

    @Override
    public final int hashCode()
    {
        return gattService.getUuid().hashCode();
    }

    /**
     * Two wrappers are equal when their platform services share a UUID, which matches hashCode;
     * tag, state and characteristics are ignored.
     */
    @Override
    public final boolean equals(final Object obj)
    {
        if (this == obj)
            return true;

        if (obj instanceof GattServiceWrapper == false)
            return false;

        GattServiceWrapper other = (GattServiceWrapper)obj;

        if (other.gattService.getUuid().equals(this.gattService.getUuid()))
            return true;
        else
            return false;
    }
}

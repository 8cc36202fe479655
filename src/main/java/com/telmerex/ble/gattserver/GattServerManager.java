/*
 * Runs an Android GATT server for one tracked peer. It keeps a list of service wrappers and moves
 * each through Added, Enabled_BLE_not_ready, Enabled and Disabled as the adapter and server allow,
 * answering remote characteristic reads and writes from their buffers. A service becomes Enabled
 * only when the platform confirms it in onServiceAdded, so open() must come before enableService
 * for registration to happen at once; otherwise the service waits for resumeServices. Read and
 * write requests share cached state that carries a long read or a prepared write across several
 * requests, and reset() or any error response clears it. Remote callbacks are ignored unless they
 * come from the device held by the DeviceManager.
 */
package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.telmerex.ble.gattserver.BleLibTypes.Mode;
import com.telmerex.ble.gattserver.BleTypes.AdapterState;
import com.telmerex.ble.gattserver.BleTypes.AttError;
import com.telmerex.ble.gattserver.BleTypes.ConnectionState;
import com.telmerex.ble.gattserver.BleTypes.ServiceState;

import java.util.ArrayList;
import java.util.UUID;

public final class GattServerManager extends BluetoothGattServerCallback
{
	private DeviceManager deviceTracker;
	private Context context = null;
    private BluetoothGattServer gattServer = null;
    private BluetoothManager bluetoothManager = null;
    private BleAdapterWrapper hardware;
    private GattServerListener listener;
    /**
     * Last connection state seen for the tracked device; open, close and reset set it back to
     * disconnected.
     */
    private ConnectionState connState;
    private ArrayList<GattServiceWrapper> services;

    /**
     * Shortcuts for the service and characteristics touched by the latest requests; all are nulled
     * on error, in reset() and in clearCachedCharacteristics().
     */
    private GattServiceWrapper lastService;
    private GattCharacteristicBuffer lastWriteCharacteristic;
    private GattCharacteristicBuffer lastReadCharacteristic;
    /**
     * Together these flags mark a prepared-write sequence that has begun and not yet been
     * executed; while preparedWrite is set, incoming writes stay pending instead of being
     * committed.
     */
    private boolean prepareWriteStarted;
    private boolean preparedWrite;
    /**
     * These fields span a read made of several requests: permission is asked once, and readOffset
     * keeps the first request's offset for onReadCompleted.
     */
    private boolean readInProgress;
    private boolean readAllowed;
    private int readOffset;

    /**
     * In BleLibModeSlave, an incoming connection picks the tracked device; otherwise only
     * connect() sets it.
     */
    private Mode mode;

    static
    {
        BleLibLoader.load();
    }

    public GattServerManager(final Context context, final BluetoothManager bluetoothManager, final BleAdapterWrapper hardware,
                             final DeviceManager deviceTracker, final GattServerListener listener)
    {
        gattServer = null;
        this.bluetoothManager = null;
    	this.context = context;
    	this.bluetoothManager = bluetoothManager;
    	this.hardware = hardware;
    	this.deviceTracker = deviceTracker;
    	this.listener = listener;
        services = new ArrayList<GattServiceWrapper>(50);
        lastService = null;
        lastWriteCharacteristic = null;
        lastReadCharacteristic = null;
        prepareWriteStarted = false;
        preparedWrite = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;
        mode = Mode.BleLibModeMaster;

        connState = ConnectionState.BleConnectionStateDisconnected;
    }

    /**
     * Opens the platform server with this object as its callback. The connection state is reset
     * first, even when a server is already held and the call returns early.
     */
    public final void open() throws AttException
    {
    	connState = ConnectionState.BleConnectionStateDisconnected;
        // Makes up to five openGattServer attempts, counted by tries, and waits 100 ms after the
        // third and fourth null results; a platform exception ends the loop at once as an
        // AttException.
        int tries = 0;

        if (gattServer != null)
            return;

        while (gattServer == null)
        {
            try
            {
                gattServer = bluetoothManager.openGattServer(context, this);
            }
            catch (final Exception e)
            {
                throw new AttException(e);
            }

            tries++;

            if (tries > 4)
                break;

            if (tries > 2)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (final InterruptedException e)
                {
                }
            }
        }

        if (gattServer == null)
            throw new AttException("No Gatt Server found");

        // Starts from an empty platform server; the wrappers' services are registered later
        // through enableService.
        gattServer.clearServices();
    }

    /**
     * Close errors are ignored. The field is nulled so isServerOpen() reports false and open() can
     * run again, while service states are left untouched.
     */
    public final void close()
    {
        if (gattServer == null)
            return;

        try
        {
            gattServer.close();
        }
        catch (final Exception e)
        {
        }

        connState = ConnectionState.BleConnectionStateDisconnected;
        gattServer = null;
    }

    public final boolean hasEnabledService()
    {
        for (final GattServiceWrapper service : services)
        {
            if (service.getState() == ServiceState.ServiceStateEnabled)
                return true;
        }

        return false;
    }

    public final boolean isAdapterOn()
    {
        if (hardware.getAdapterState() == AdapterState.BleAdapterStateOn)
            return true;
        else
            return false;
    }

    public final void setMode(final Mode mode)
    {
        this.mode = mode;
    }

    /**
     * Clears every request-tracking field and each characteristic buffer of every service, keeping
     * the service list and its states.
     */
    public final void reset()
    {
        lastService = null;
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        prepareWriteStarted = false;
        preparedWrite = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;
        connState = ConnectionState.BleConnectionStateDisconnected;

        for (final GattServiceWrapper service : services)
        {
            for (final GattCharacteristicBuffer charBuffer : service.getCharacteristics())
                charBuffer.reset();
        }
    }

    /**
     * Rejects a service whose UUID is already listed; otherwise it is recorded as Added. Nothing
     * reaches the platform until enableService.
     */
    public final void addService(final GattServiceWrapper service) throws ServiceAddException
    {
        boolean alreadyfound = false;

        for (final GattServiceWrapper cmpSvc : services)
        {
            if (cmpSvc.getUuid().equals(service.getUuid()))
                alreadyfound = true;
        }

        if (alreadyfound)
            throw new ServiceAddException("Service already found.");

        service.setState(ServiceState.ServiceStateAdded);
        services.add(service);
    }

    /**
     * Accepts a service in Added, Disabled or Enabled_BLE_not_ready; any other state throws
     * CallbackException.
     */
    public final void enableService(final UUID uuid) throws AttException, ServiceNotFoundException,
                                                            CallbackException
    {
        final GattServiceWrapper service = findService(uuid);

        if (service == null)
            throw new ServiceNotFoundException("Service " + uuid + "not found");

        final ServiceState state = service.getState();

        if (state != ServiceState.ServiceStateAdded && state != ServiceState.ServiceStateDisabled &&
            state != ServiceState.ServiceStateEnabled_BLE_not_ready)
        {
            throw new CallbackException("Service in wrong state: " + state);
        }

        // With the adapter off or no server open, the service is parked as Enabled_BLE_not_ready
        // so resumeServices can register it later.
        if (isAdapterOn() == false)
        {
            service.setState(ServiceState.ServiceStateEnabled_BLE_not_ready);
            return;
        }

        if (isServerOpen() == false)
        {
            service.setState(ServiceState.ServiceStateEnabled_BLE_not_ready);
            return;
        }

        // The state is left as it is here; onServiceAdded sets Enabled once the platform reports
        // success.
        registerService(service);
    }

    /**
     * The state becomes Disabled before the platform call, so a closed server needs only the state
     * change; if removal fails, AttException is thrown with the state already Disabled.
     */
    public final void disableService(final UUID uuid) throws BleException
    {
        final GattServiceWrapper service = findService(uuid);

        if (service == null)
            throw new ServiceNotFoundException("Service not found");

        if (service.getState() != ServiceState.ServiceStateEnabled &&
            service.getState() != ServiceState.ServiceStateEnabled_BLE_not_ready)
        {
            throw new CallbackException("Service has wrong state");
        }

        service.setState(ServiceState.ServiceStateDisabled);

        if (isServerOpen() == false)
            return;

        unregisterService(service);
    }

    /**
     * An Enabled service is unregistered first; a service in any other state is just dropped from
     * the list.
     */
    public final void removeService(final UUID uuid) throws BleException
    {
        final GattServiceWrapper service = findService(uuid);

        if (service == null)
            throw new ServiceNotFoundException("Service not found");

        if (service.getState() == ServiceState.ServiceStateEnabled)
            disableService(uuid);

        services.remove(service);
    }

    /**
     * Unregisters each Enabled service, then replaces the Disabled state that disableService set
     * with Enabled_BLE_not_ready, marking the service for resumeServices.
     */
    public final void suspendServices() throws BleException
    {
        for (final GattServiceWrapper service : services)
        {
            if (service.getState() == ServiceState.ServiceStateEnabled)
            {
                disableService(service.getUuid());
                service.setState(ServiceState.ServiceStateEnabled_BLE_not_ready);
            }
        }
    }

    public final ArrayList<GattServiceWrapper> getServices()
    {
    	return services;
    }
    
    /**
     * Does nothing while the adapter is off. Otherwise each parked service goes through
     * enableService, which parks it again if no server is open.
     */
    public final void resumeServices() throws BleException
    {
        if (isAdapterOn() == false)
            return;

        for (final GattServiceWrapper service : services)
        {
            if (service.getState() == ServiceState.ServiceStateEnabled_BLE_not_ready)
            {
                enableService(service.getUuid());
            }
        }
    }

    /**
     * Collects the tags of Enabled services, not their UUIDs, skipping duplicates: two enabled
     * services that share one tag give a one-entry list.
     */
    public final ArrayList<UUID> getEnabledServiceUuids()
    {
        final ArrayList<UUID> uuids = new ArrayList<UUID>(services.size());

        for (final GattServiceWrapper svc : services)
        {
             if (svc.getState() == ServiceState.ServiceStateEnabled)
             {
                 if (uuids.contains(svc.getTag()) == false)
                    uuids.add(svc.getTag());
             }
        }

        return uuids;
    }

    /**
     * Needs an open server. Each Enabled service is unregistered, then the list is emptied
     * whatever the other states are.
     */
    public final void clearServices() throws BleException
    {
        if (gattServer == null)
            throw new AttException("No Valid GATT Server found");

        for (final GattServiceWrapper svc : services)
        {
            if (svc.getState() == ServiceState.ServiceStateEnabled)
                disableService(svc.getUuid());
        }

        services.clear();
    }

    /**
     * Requests a direct connection (autoConnect false). On success the device becomes the tracked
     * peer that every later remote callback is checked against, and a false platform result throws
     * instead of returning false.
     */
    public final boolean connect(final BleDevice device) throws AttException
    {
        if (gattServer == null)
            throw new AttException("No Valid GATT Server found");

        if (device == null)
            throw new AttException("No Valid device found");

        if (device.hasDevice() == false)
            throw new AttException("No Valid device found");

        boolean success;

        try
        {
            success = gattServer.connect(device.getDevice(), false);
        }
        catch (final Exception e)
        {
            throw new AttException(e);
        }

        if (success == false)
            throw new AttException("Error while conneting to device.");

        deviceTracker.setDevice(device);
        return success;
    }

    /**
     * The device is read from the tracker before the server check, and the tracker is cleared only
     * after cancelConnection succeeds.
     */
    public final void disconnect() throws AttException
    {
        final BleDevice device = deviceTracker.getDevice();

        if (gattServer == null)
            throw new AttException("No Valid GATT Server found");

        if (device == null)
            throw new AttException("No Valid device found");

        if (device.hasDevice() == false)
            throw new AttException("No Valid device found");

        try
        {
            gattServer.cancelConnection(device.getDevice());
        }
        catch (final Exception e)
        {
            throw new AttException(e);
        }

        deviceTracker.clearDevice();
     }

    /**
     * Local update of a characteristic value, written from its start whatever commitedLen is. The
     * commit makes it readable at once, because remote reads are bounded by getCommittedLength().
     */
    public final boolean writeCharacteristic(final UUID serviceUuid, final UUID charUuid, final byte[] value,
                                             final int commitedLen) throws ServiceNotFoundException, CallbackException,
                                                                  CharacteristicNotFoundException
    {
        final GattServiceWrapper service = findService(serviceUuid);

        if (service == null)
            throw new ServiceNotFoundException("Service not found");

        // Only Enabled services can be updated locally.
        if (service.getState() != ServiceState.ServiceStateEnabled)
            throw new CallbackException("Service in wrong state");

        GattCharacteristicBuffer characteristic = null;

        for (final GattCharacteristicBuffer charbuffer : service.getCharacteristics())
        {
            if (charbuffer.getUuid().equals(charUuid))
            {
                characteristic = charbuffer;
                break;
            }
        }

        if (characteristic == null)
            throw new CharacteristicNotFoundException("Characteristic not found");

        characteristic.write(value, 0);
        characteristic.commit();
        return true;
    }

    public final boolean isServerOpen()
    {
        if (gattServer == null)
            return false;
        else
            return true;
    }

    public final void clearCachedCharacteristics()
    {
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        lastService = null;
    }

    @Override
    public void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState)
    {
        // In slave mode a new connection adopts the connecting device as the tracked peer, unless
        // a connection is already recorded.
        if(mode == Mode.BleLibModeSlave)
        {
            switch (newState)
            {
                case BluetoothGattServer.STATE_CONNECTED:
                    if (connState == ConnectionState.BleConnectionStateConnected)
                        return;
                    deviceTracker.setDevice(device);
                    break;

                default:
                    break;
            }
        }

        final BleDevice bleDevice = deviceTracker.getDevice();

        if (bleDevice == null)
            return;

        // Events from another device are dropped; a tracker entry that holds no device lets the
        // event through.
        if (bleDevice.hasDevice() && bleDevice.getDevice().equals(device) == false)
            return;

        // Failed transitions leave connState unchanged and are not reported.
        if (status != BluetoothGatt.GATT_SUCCESS)
            return;

        switch (newState)
        {
            case BluetoothProfile.STATE_CONNECTED:
                connState = ConnectionState.BleConnectionStateConnected;
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                connState = ConnectionState.BleConnectionStateDisconnected;
                break;

            default:
                break;
        }

        // The listener also hears the current state for newState values other than connected or
        // disconnected.
        if (listener != null)
            listener.onConnectionStateChanged(connState);
    }

    /**
     * Completes enableService: on success the matching wrapper becomes Enabled and the listener is
     * told, while a failure status leaves the wrapper in its previous state.
     */
    @Override
    public void onServiceAdded(final int status, final BluetoothGattService gattService)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            final GattServiceWrapper service = findService(gattService.getUuid());
            service.setState(ServiceState.ServiceStateEnabled);

            if (listener != null)
                listener.onServiceAdded(service);
        }
    }

    @Override
    public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset,
                                            final BluetoothGattCharacteristic gattCharacteristic)
    {
        // Requests from any device other than the tracked one are ignored and get no response.
        final BleDevice bleDevice = deviceTracker.getDevice();

        if (bleDevice == null)
            return;

        if (device == null)
            return;

        if (bleDevice.getDevice().equals(device) == false)
            return;

        try
        {
            // Only Enabled services are served; an unknown or inactive service is answered with
            // AttErrorInvalidHandle.
            final GattServiceWrapper service = findCachedService(gattCharacteristic.getService().getUuid());

            if (service == null)
                throw new AttException(AttError.AttErrorInvalidHandle);

            if (service.getState() != ServiceState.ServiceStateEnabled)
                throw new AttException(AttError.AttErrorInvalidHandle);

            final UUID charUuid = gattCharacteristic.getUuid();

            // Reuse the last read characteristic while it still belongs to this service
            GattCharacteristicBuffer characteristic =
                (lastReadCharacteristic != null && lastReadCharacteristic.getUuid().equals(charUuid) &&
                 service.getCharacteristics().contains(lastReadCharacteristic))
                    ? lastReadCharacteristic : findCharacteristic(service, charUuid);

            if (characteristic == null)
                throw new AttException(AttError.AttErrorInvalidHandle);

            // A read of another characteristic starts a new read, even if the last one was left
            // unfinished.
            if (characteristic != lastReadCharacteristic)
                readInProgress = false;

            lastService = service;
            lastReadCharacteristic = characteristic;

            // An offset equal to the committed length is accepted; any larger offset gives
            // AttErrorInvalidOffset.
            if (offset > characteristic.getCommittedLength())
                throw new AttException(AttError.AttErrorInvalidOffset);

            // moreDataAvailable holds while offset + 22 still fits in the committed length. With
            // 50 committed bytes, offsets 0 and 22 leave the read open, and offset 44 (66 > 50)
            // ends it.
            final boolean moreDataAvailable = offset + 22 > characteristic.getCommittedLength() ? false : true;

            // Permission is asked on the first request of a read and reused for its follow-up
            // requests.
            if (readInProgress == false)
            {
                readInProgress = true;
                readOffset = offset;

                if (listener != null)
                    readAllowed = listener.shouldAllowRead(service, characteristic, bleDevice.getDeviceUuid(), readOffset);
                else
                    readAllowed = false;
            }

            // A denied read is answered with success and no data, and the read state is cleared so
            // the next request asks again.
            if (readAllowed == false)
            {
                sendResponseData(requestId, 0, null);
                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
                return;
            }

            final byte[] response = characteristic.getDataFrom(offset);
            sendResponseData(requestId, offset, response);

            // After the last piece, the listener gets the starting offset of the whole read, and
            // the read state is cleared.
            if (moreDataAvailable == false)
            {
                if (listener != null)
                    listener.onReadCompleted(service, characteristic, bleDevice.getDeviceUuid(), readOffset);

                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
            }
        }
        catch (final AttException e)
        {
            // sendErrorResponse also wipes all cached request state.
            sendErrorResponse(requestId, e.getCode().getCode());
        }
    }

    @Override
    public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId,
                                             final BluetoothGattCharacteristic gattCharacteristic,
                                             final boolean prepareWrite, final boolean responseNeeded,
                                             final int offset, final byte[] value)
    {
        final BleDevice bleDevice = deviceTracker.getDevice();

        if (bleDevice == null)
            return;

        if (device == null)
            return;

        if (bleDevice.getDevice().equals(device) == false)
            return;

        GattCharacteristicBuffer characteristic = null;

        try
        {
            final GattServiceWrapper service = findCachedService(gattCharacteristic.getService().getUuid());

            if (service == null)
                throw new AttException(AttError.AttErrorInvalidHandle);

            if (service.getState() != ServiceState.ServiceStateEnabled)
                throw new AttException(AttError.AttErrorInvalidHandle);

            final UUID charUuid = gattCharacteristic.getUuid();

            // Reuse the last written characteristic while it still belongs to this service
            characteristic =
                (lastWriteCharacteristic != null && lastWriteCharacteristic.getUuid().equals(charUuid) &&
                 service.getCharacteristics().contains(lastWriteCharacteristic))
                    ? lastWriteCharacteristic : findCharacteristic(service, charUuid);

            if (characteristic == null)
                throw new AttException(AttError.AttErrorInvalidHandle);

            lastService = service;
            lastWriteCharacteristic = characteristic;

            // A non-prepared write clears preparedWrite, so this write is committed right away
            // below.
            if (prepareWrite == false && preparedWrite)
                preparedWrite = false;

            // The first prepared write of a sequence sets both flags; later prepared writes leave
            // them set until onExecuteWrite or an error clears them.
            if (prepareWrite == true && prepareWriteStarted == false)
            {
                prepareWriteStarted = true;
                preparedWrite = true;
            }

            // Rejects data that would run past the buffer's capacity: capacity 20, offset 18 and 4
            // bytes give 22 > 20 and AttErrorInvalidHandle.
            if (offset + value.length > characteristic.getCapacity())
                throw new AttException(AttError.AttErrorInvalidHandle);

            characteristic.write(value, offset);
            // The success response echoes the received offset and bytes.
            sendResponseData(requestId, offset, value);

            // Prepared writes stay pending in the buffer; only a plain write is committed and
            // reported as complete.
            if (prepareWrite == false && preparedWrite == false)
            {
                characteristic.commit();

                if (listener != null)
                    listener.onWriteCompleted(service, characteristic, bleDevice.getDeviceUuid(), offset);
            }

        }
        catch (final AttException e)
        {
            // Drops the uncommitted bytes of the failed write before answering with the error
            // code.
            if (characteristic != null)
                characteristic.clearPending();

            sendErrorResponse(requestId, e.getCode().getCode());
        }
    }

    @Override
    public void onDescriptorReadRequest(final BluetoothDevice device, final int requestId, final int offset,
                                        final BluetoothGattDescriptor descriptor)
    {
        // Request is not supported !
    }

    @Override
    public void onDescriptorWriteRequest(final BluetoothDevice device, final int requestId,
                                         final BluetoothGattDescriptor descriptor,
                                         final boolean preparedWrite, final boolean responseNeeded,
                                         final int offset, final byte[] value)
    {
        // Request is not supported !
    }

    @Override
    public void onExecuteWrite(final BluetoothDevice device, final int requestId, final boolean execute)
    {
        if (execute == false)
        {
            // The peer cancelled: drop the prepared data and confirm.
            if (lastWriteCharacteristic != null)
                lastWriteCharacteristic.clearPending();
            preparedWrite = false;
            prepareWriteStarted = false;
            sendResponseData(requestId, 0, null);
            return;
        }

        // With execute true, nothing is done unless a prepared write is open on a known
        // characteristic.
        if (preparedWrite == false)
            return;

        if (lastWriteCharacteristic == null)
            return;

        final BleDevice bleDevice;

        try
        {
            bleDevice = deviceTracker.getDevice();
            // Commits the pending data of the last written characteristic and reports it to the
            // listener with offset 0.
            lastWriteCharacteristic.commit();
            sendResponseData(requestId, 0, null);

            if (listener != null)
                listener.onWriteCompleted(lastService, lastWriteCharacteristic, bleDevice.getDeviceUuid(), 0);
        }
        catch (final Exception e)
        {
        }
        finally
        {
            // Exceptions in the block above, including from the listener, are swallowed; the
            // prepared-write sequence is closed either way.
            preparedWrite = false;
            prepareWriteStarted = false;
        }
    }

    @Override
    public void onNotificationSent(final BluetoothDevice device, final int status)
    {
        // not supported
    }

    /**
     * Replies to the tracked device with GATT_SUCCESS every time; callers pass null data for empty
     * answers.
     */
    private void sendResponseData(final int requestId, final int offset, final byte[] data)
    {
        final BleDevice bleDevice = deviceTracker.getDevice();
        gattServer.sendResponse(bleDevice.getDevice(), requestId, BluetoothGatt.GATT_SUCCESS, offset, data);
    }

    /**
     * Clears every request-tracking field before replying, so a failed read or write leaves no
     * half-finished sequence for the next request. The response carries the ATT error code, offset
     * 0 and no data.
     */
    private void sendErrorResponse(final int requestId, final int errorCode)
    {
        lastWriteCharacteristic = null;
        lastReadCharacteristic = null;
        lastService = null;
        prepareWriteStarted = false;
        readInProgress = false;
        preparedWrite = false;
        readAllowed = false;
        readOffset = 0;

        final BleDevice bleDevice = deviceTracker.getDevice();
        gattServer.sendResponse(bleDevice.getDevice(), requestId, errorCode, 0, null);
    }

    /**
     * Skips the list search when the request targets the same service as the previous one.
     */
    private GattServiceWrapper findCachedService(final UUID serviceUuid)
    {
        if (lastService != null && lastService.getUuid().equals(serviceUuid))
            return lastService;
        else
            return findService(serviceUuid);
    }

    /**
     * Hands the wrapper's BluetoothGattService to the platform; any exception or a false result
     * becomes an AttException, and confirmation arrives later in onServiceAdded.
     */
    private boolean registerService(final GattServiceWrapper service) throws AttException
    {
        boolean success = false;

        try
        {
            final BluetoothGattService gattService = service.getGattService();

            if (gattService != null)
                success = gattServer.addService(gattService);
            else
                throw new AttException("Gatt service is null");

        }
        catch (final Exception e)
        {
            // 		Failed to add service
            throw new AttException(e);
        }

        if (success == false)
            throw new AttException("Error while add Gatt Service");

        return success;
    }

    /**
     * The listener is told right after the platform accepts the removal; a failure throws before
     * the listener is called.
     */
    private boolean unregisterService(final GattServiceWrapper service) throws AttException
    {
        boolean success = false;

        try
        {
            success = gattServer.removeService(service.getGattService());
        }
        catch (final Exception e)
        {
            // 		Failed to remove service
            throw new AttException(e);
        }

        if (success == false)
            throw new AttException("Error during Gatt Service removal");

        if (listener != null)
            listener.onServiceRemoved(service);

        return success;
    }

    /**
     * Linear search by UUID; returns null when no service matches.
     */
    private GattServiceWrapper findService(final UUID uuid)
    {
        for (final GattServiceWrapper service : services)
        {
            if (service.getUuid().equals(uuid))
                return service;
        }

        return null;
    }

    private static GattCharacteristicBuffer findCharacteristic(final GattServiceWrapper service, final UUID charUuid)
    {
        for (final GattCharacteristicBuffer charbuffer : service.getCharacteristics())
        {
            if (charbuffer.getUuid().equals(charUuid))
                return charbuffer;
        }

        return null;
    }
}

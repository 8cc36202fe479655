package com.telmerex.ble.gattserver;

import android.bluetooth.BluetoothGattCharacteristic;

import com.telmerex.ble.gattserver.BleTypes.AccessType;

import java.util.Arrays;
import java.util.UUID;

/**
 * Describes a Buffer used for Bluetooth Characteristics.
 */
final class GattCharacteristicBuffer {

    static {
        // Runs BleLibLoader.load() once, when this class is first initialized.
        BleLibLoader.load();
    }

    /**
     * Data byte array.
     */
    private byte[] committedData;

    /**
     * Data byte array
     */
    private byte[] pendingData;

    /**
     * Maximum capacity in Bytes.
     */
    private int capacity;

    /**
     * Pending length of the communication buffer.
     */
    private int pendingLength;

    /**
     * Committed length of the communication buffer.
     */
    private int committedLength;

    /**
     * Android characteristic for this buffer.
     */
    private BluetoothGattCharacteristic gattCharacteristic;

    /**
     * UUID for this buffer.
     */
    private UUID characteristicUuid;

    /**
     * UUID for the associated service.
     */
    private UUID serviceUuid;

    /**
     * Access condition for this Characteristic.
     */
    private AccessType access;

    /**
     * Creates and initializes a new object of type {@link GattCharacteristicBuffer}.
     *
     * @param _characteristicUuid
     *            UUID of the GATT Characteristic.
     * @param _serviceUuid
     *            UUID of the GATT Service associated with this characteristic.
     * @param _access
     *            Access condition for the communication.
     * @throws BleException
     */
    public GattCharacteristicBuffer(UUID _characteristicUuid, UUID _serviceUuid,
                                    AccessType _access) throws BleException {
        characteristicUuid = _characteristicUuid;

        // Fixed size for both arrays. A write where index + buffer.length exceeds 250 (e.g. 60
        // bytes at index 200) throws IndexOutOfBoundsException and changes nothing.
        capacity = 250;

        access = _access;
        serviceUuid = _serviceUuid;

        // Both arrays have the same size, so commit() can swap them instead of copying bytes.
        committedData = new byte[capacity];
        pendingData = new byte[capacity];
        committedLength = 0;
        pendingLength = 0;

        // Determine access type for Android BluetoothGattCharacteristic.
        int properties = 0;
        int permissions = 0;
        // BleAccessNotSet gets its own message. A null access passes this check, and the switch
        // below then throws NullPointerException.
        if (access == AccessType.BleAccessNotSet) {
            throw new BleException("Error during BluetoothCharacteristic init, set Access condition.");
        }
        switch (access) {
            case BleAccessReadOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_READ;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ;
                break;
            case BleAccessWriteOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
            case BleAccessReadWrite:
                // Read/write sets both property bits and both permission bits.
                properties = BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ
                        | BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
            default:
                throw new BleException("Error during BluetoothCharacteristic init");
        }

        // Any failure from the Android constructor is rethrown as BleException, so callers handle
        // a single exception type.
        try {
            gattCharacteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    properties, permissions);
        } catch (Exception ex) {
            // Try to catch any kind of exception.
            throw new BleException("Error during BluetoothCharacteristic init", ex);
        }
    }

    /**
     * Writes a buffer dynamically with a given length
     *
     * @param buffer
     *            The Buffer which should be copied to the internal
     *            communication buffer.
     * @param index
     *            The index of the array from which to start copying.
     *
     * @return void
     */
    public void write(byte[] buffer, int index) {
        // In range, pendingLength grows by buffer.length whatever the index, so chunks are
        // expected in order: 20 bytes at 0, then 20 at 20, gives 40. A null buffer throws
        // NullPointerException here.
        if (buffer.length + index > capacity) {
            // Data exceeds the buffer capacity.
            throw new IndexOutOfBoundsException("Data exceeds the buffer capacity");
        } else {
            // Count up the write offset for pending data when buffer is
            // addressed multiple times.
            pendingLength += buffer.length;
        }

        System.arraycopy(buffer, 0, pendingData, index, buffer.length);
    }

    /**
     * Clears the communication buffer and writes Zeros to hide traces of the
     * used data.
     *
     * @return void
     */
    public void reset() {

        // Reset the pending communication buffer.
        Arrays.fill(pendingData, 0, pendingLength, (byte) 0x00);
        pendingLength = 0;

        // Reset the committed communication buffer.
        Arrays.fill(committedData, 0, committedLength, (byte) 0x00);
        committedLength = 0;
    }

    /**
     * Clears the pending data associated with the buffer.
     */
    public void clearPending() {
        Arrays.fill(pendingData, 0, pendingLength, (byte) 0x00);
        pendingLength = 0;
    }

    /**
     * Commits the pending data.
     */
    public void commit() {
        // Take the length before swapping. The committed side then owns the pending bytes, and the
        // previous committed array becomes the pending one.
        committedLength = pendingLength;

        byte[] buffer = committedData;
        committedData = pendingData;
        pendingData = buffer;

        // Zeroes the pending side and sets pendingLength to 0, so the next write starts a new
        // message.
        clearPending();
    }

    /**
     * Obtains the committed data from the buffer.
     *
     * @return Committed byte array.
     */
    public byte[] getCommittedData() {
        // Returns a copy trimmed to committedLength, so callers never hold the internal array.
        return Arrays.copyOfRange(committedData, 0, committedLength);
    }

    /**
     * Obtains the data from the buffer, with a certain offset. (This is to get
     * the remaining of the committed data).
     *
     * @return Requested byte array with given offset from the committed data.
     */
    public byte[] getDataFrom(int offset) {
        // Example: committedLength 10 and offset 4 give 6 bytes. An offset equal to the length
        // gives an empty copy, a larger one an explicit empty array, and a negative one makes
        // copyOfRange throw.
        if (offset > committedLength) {
            return new byte[0];
        } else {
            return Arrays.copyOfRange(committedData, offset, committedLength);
        }
    }

    /**
     * Obtains the length of committed data in the internal buffer.
     *
     * @return Length of useful data in the communication buffer.
     */
    public int getCommittedLength() {
        return committedLength;
    }

    /**
     * Obtains the capacity associated with the buffer.
     *
     * @return The maximum size of the buffer in Bytes.
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * Obtains the UUID associated with this characteristic.
     *
     * @return UUID.
     */
    public UUID getUuid() {
        return gattCharacteristic.getUuid();
    }

    /**
     * Obtains the Android BluetoothGattCharacteristic.
     *
     * @return BluetoothGattCharacteristic.
     */
    public BluetoothGattCharacteristic getGattCharacteristic() {
        return gattCharacteristic;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
                .append(new StringBuilder()
                        .append("Bluetooth Characteristic with UUID ")
                        .append(gattCharacteristic.getUuid())
                        .append(" and ").append(capacity).append(" Bytes")
                        .toString());
        return sb.toString();
    }

    /**
     * Compare two GattCharacteristicBuffer objects for equality
     *
     * @param other
     *            the other object
     *
     * @return True if both objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object other) {

        // instanceof is false for null, so null is rejected before the cast.
        if (!(other instanceof GattCharacteristicBuffer)) {
            return false;
        }
        if (other == this) {
            return true;
        }

        GattCharacteristicBuffer otherCharacteristic = ((GattCharacteristicBuffer) other);

        // Equality uses only the characteristic and service UUIDs. The same characteristic UUID in
        // two services gives two distinct buffers; access type and data are ignored.
        if (!otherCharacteristic.characteristicUuid.equals(characteristicUuid))
            return false;

        if (!otherCharacteristic.serviceUuid.equals(serviceUuid))
            return false;

        return true;
    }

    /**
     * Hash GattCharacteristicBuffer objects for storage in a hash table or set
     */
    @Override
    public int hashCode() {
        /*
         * Hash over the characteristic and service UUIDs, the same data
         * compared in equals().
         */

        int result = 1;

        // Hashes the same two fields that equals compares; a null field contributes 0.
        result = 181
                * result
                + (characteristicUuid != null ? characteristicUuid.hashCode() : 0);

        result = 181 * result + (serviceUuid != null ? serviceUuid.hashCode() : 0);

        return result;
    }
}

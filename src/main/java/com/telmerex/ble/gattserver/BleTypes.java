/*
 * Defines the package-internal enums passed between BleLib, BleAdapterWrapper and the state
 * machine: characteristic access, adapter power states, ATT error codes, controller states,
 * connection states and service states. Five of the six keep a private number read only by their
 * toString, while AttError exposes its number through getCode and has no toString. BleLib turns
 * BleState into the public BleLibTypes.State and checks ServiceState when re-keying services;
 * BleAdapterWrapper produces AdapterState.
 */
package com.telmerex.ble.gattserver;

/**
 * Package-private enums shared between BleLib and the controller.
 */
final class BleTypes {
    public enum AccessType {
        BleAccessNotSet(0),
        /**
         * BleLib gives its write characteristic BleAccessWriteOnly and its read characteristic
         * BleAccessReadOnly; the numbers satisfy 1 | 2 == 3 for ReadWrite, though only toString
         * reads them here.
         */
        BleAccessReadOnly(1),
        BleAccessWriteOnly(2),
        BleAccessReadWrite(3);
        
        private int value;

        private AccessType(int i) {
            this.value = i;
        }

        public final String toString() {
            switch (this.value) {
                case 0:
                    return "BLE Access Not Set";
                case 1:
                    return "BLE Access Read Only";
                case 2:
                    return "BLE Access Write Only";
                case 3:
                    return "BLE Access Read/Write";
                default:
                    return "Unknown State";
            }
        }
    }

    public enum AdapterState {
        /**
         * BleAdapterWrapper returns Unknown for any adapter state number outside 10 to 13; the
         * other numbers equal Android's BluetoothAdapter STATE_ constants for off, turning on, on
         * and turning off.
         */
        BleAdapterStateUnknown(0),
        BleAdapterStateOff(10),
        BleAdapterStateTurningOn(11),
        BleAdapterStateOn(12),
        BleAdapterStateTurningOff(13);

        private int value;

        private AdapterState(int i) {
            this.value = i;
        }

        public final String toString() {
            switch (this.value) {
                case 0:
                    return "BLE Adapter State Unknown";
                case 10:
                    return "BLE Adapter State Off";
                case 11:
                    return "BLE Adapter Turning On";
                case 12:
                    return "BLE Adapter State On";
                case 13:
                    return "BLE Adapter Turning Off";
                default:
                    return "Unknown Ble Adapter State";
            }
        }
    }

    public enum AttError {
        /**
         * Codes follow the ATT protocol's error numbering with 0 for success, e.g. 13 for an
         * invalid attribute value length and 17 for insufficient resources; getCode is the only
         * way the number leaves the enum.
         */
        AttErrorSuccess(0),
        AttErrorInvalidHandle(1),
        AttErrorReadNotPermitted(2),
        AttErrorWriteNotPermitted(3),
        AttErrorInvalidPdu(4),
        AttErrorInsufficientAuthentication(5),
        AttErrorRequestNotSupported(6),
        AttErrorInvalidOffset(7),
        AttErrorInsufficientAuthorization(8),
        AttErrorPrepareQueueFull(9),
        AttErrorAttributeNotFound(10),
        AttErrorAttributeNotLong(11),
        AttErrorInsufficientEncryptionKeySize(12),
        AttErrorInvalidAttributeValueLength(13),
        AttErrorUnlikelyError(14),
        AttErrorInsufficientEncryption(15),
        AttErrorUnsupportedGroupType(16),
        AttErrorInsufficientResources(17);
        
        private int code;

        private AttError(int i) {
            this.code = i;
        }

        public final int getCode() {
            return this.code;
        }
    }

    /**
     * BleLib ignores the transitional and connection states. TurningOff, TurningOffForced and
     * Unknown fall to its default branch and become ErrorGeneral.
     */
    public enum BleState {
        BleStateReset(0),
        BleStateTurningOff(1),
        BleStateTurningOffForced(2),
        BleStateWaitForRadio(3),
        BleStateBleAdapterReady(4),
        /**
         * InitDone is the one state after which BleLib asks the state machine to flush.
         */
        BleStateInitDone(5),
        BleStateDisabled(6),
        BleStateIdle(7),
        BleStateAdvertising(8),
        BleStateScanning(9),
        BleStateConnecting(10),
        BleStateConnected(11),
        BleStateDisconnecting(12),
        BleStateDisconnected(13),
        /**
         * Of the error states, 14 and 15 map to their own public states, while 16 joins 17 as
         * ErrorGeneral.
         */
        BleStateErrorNotActivated(14),
        BleStateErrorNotSupported(15),
        BleStateErrorGattServerNotFound(16),
        BleStateErrorGeneral(17),
        BleStateUnknown(18);
        
        private int value;

        private BleState(int i) {
            this.value = i;
        }

        public final String toString() {
            // Every value from 0 to 18 has its own case, so no constant reaches the default
            // string.
            switch (this.value) {
                case 0:
                    return "Ble State Reset";
                case 1:
                    return "Ble State Turning off";
                case 2:
                    return "Ble State Turning off forced";
                case 3:
                    return "Ble State Wait For Radio";
                case 4:
                    return "Ble State Ble Adapter Ready";
                case 5:
                    return "Ble State Init Done";
                case 6:
                    return "Ble State Disabled";
                case 7:
                    return "Ble State Idle";
                case 8:
                    return "Ble State Advertising";
                case 9:
                    return "Ble State Scanning";
                case 10:
                    return "Ble State Connecting";
                case 11:
                    return "Ble State Connected";
                case 12:
                    return "Ble State Disconnecting";
                case 13:
                    return "Ble State Disconnected";
                case 14:
                    return "Ble State Error Not Activated";
                case 15:
                    return "Ble State Error Not Supported";
                case 16:
                    return "Ble State Error Gatt Server Not Found";
                case 17:
                    return "Ble State Error General";
                case 18:
                    return "Ble State Unknown";
                default:
                    return "Unknown State";
            }
        }
    }

    public enum ConnectionState {
        BleConnectionStateConnecting(0),
        BleConnectionStateConnected(1),
        BleConnectionStateDisconnected(2);
        
        private int value;

        private ConnectionState(int i) {
            this.value = i;
        }

        public final String toString() {
            switch (this.value) {
                case 0:
                    return "BLE State connecting";
                case 1:
                    return "BLE State connected";
                case 2:
                    return "BLE State disconnected";
                default:
                    return "Unknown Status";
            }
        }
    }

    public enum ServiceState {
        /**
         * Enabled_BLE_not_ready (3) is separate from Enabled (2), so BleLib's mode-change loop,
         * which compares against Enabled only, does not disconnect a service in state 3.
         */
        ServiceStateInit(0),
        ServiceStateAdded(1),
        ServiceStateEnabled(2),
        ServiceStateEnabled_BLE_not_ready(3),
        ServiceStateDisabled(4);
        
        private int value;

        private ServiceState(int i) {
            this.value = i;
        }

        public final String toString() {
            switch (this.value) {
                case 0:
                    return "BLE Service State Init";
                case 1:
                    return "BLE Service State Added";
                case 2:
                    return "BLE Service State Enabled";
                case 3:
                    return "BLE Service State Enabled, BLE not ready";
                case 4:
                    return "BLE Service State Disabled";
                default:
                    return "Unknown State";
            }
        }
    }
}

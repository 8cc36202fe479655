/*
 * Holds the public Mode, PowerLevel and State enums that BleLib takes from callers or reports to
 * them. Each constant carries a private number used by its toString, and PowerLevel also exposes
 * that number through getValue.
 */
package com.telmerex.ble.gattserver;

/**
 * Public enums of the BleLib API. Each toString switches on its numeric value, so a constant's
 * value and its case label must stay in step.
 */
public final class BleLibTypes {
    public enum Mode {
        BleLibModeSlave(0),
        /**
         * BleLib builds service UUIDs with third group 1100 in Master and 1000 in Slave.
         */
        BleLibModeMaster(1);
        
        private int value;

        private Mode(int i) {
            this.value = i;
        }

        public final String toString() {
            switch (this.value) {
                case 0:
                    return "BLE Lib Mode Slave";
                case 1:
                    return "BLE Lib Mode Master";
                default:
                    return "Unknown Ble Lib Mode";
            }
        }
    }

    public enum PowerLevel {
        /**
         * Numbers rise with power, from UltraLow 0 to High 3; getValue is the only accessor for
         * them.
         */
        BleLibPowerLevelHigh(3),
        BleLibPowerLevelMedium(2),
        BleLibPowerLevelLow(1),
        BleLibPowerLevelUltraLow(0);
        
        private int value;

        private PowerLevel(int i) {
            this.value = i;
        }

        public final int getValue() {
            return this.value;
        }

        public final String toString() {
            switch (this.value) {
                case 0:
                    return "BLE lib Power Level Ultra Low";
                case 1:
                    return "BLE lib Power Level Low";
                case 2:
                    return "BLE Lib Power Level Medium";
                case 3:
                    return "BLE Lib Power Level High";
                default:
                    return "Unknown Power Level";
            }
        }
    }

    public enum State {
        /**
         * BleLib starts in Unknown and never sets it again; state machine events move it to the
         * other constants.
         */
        BleLibStateUnknown(0),
        BleLibStateInitDone(1),
        BleLibStateDisabled(2),
        BleLibStateEnabled(3),
        /**
         * The numbering skips 4 and 5. BleLib maps controller states onto these constants.
         */
        BleLibStateErrorNotSupported(6),
        BleLibStateErrorNotActivated(7),
        BleLibStateErrorGeneral(8);
        
        private int value;

        private State(int i) {
            this.value = i;
        }

        public final String toString() {
            switch (this.value) {
                case 0:
                    return "BLE Lib State Unknown";
                case 1:
                    return "BLE Lib State Init Done";
                case 2:
                    return "BLE Lib State Disabled";
                case 3:
                    return "BLE Lib State Enabled";
                case 6:
                    return "BLE Lib State Error BLE not supported";
                case 7:
                    return "BLE Lib State Error BLE not activated";
                case 8:
                    return "BLE Lib State Error General";
                default:
                    return "Unknown State";
            }
        }
    }
}

package com.telmerex.bleplugin;

/**
 * Constants used in the messages sent by the plugin
 */

public class PluginTypes {

    /**
     * Byte codes carried in plugin messages. The values are part of the message format, so
     * existing codes keep their numbers.
     */
    public static class PluginMessageType {
        /** A message from an IDC */
        public static final byte PluginMessageTypeIdcMessage = 0x00;
        /** The Bluetooth state has changed */
        public static final byte PluginMessageTypeBluetoothState = 0x01;
        /** The state of the project has changed */
        public static final byte PluginMessageTypeProjectState = 0x02;
        /** An IDC polling event */
        public static final byte PluginMessageTypeIdcPolling = 0x03;
        /** An IDC has read a file of this project*/
        public static final byte PluginMessageTypeIdcFileWasRead = 0x04;
    }

    public static class PluginProjectState {
        public static final byte PluginProjectStateDisabled = (byte)0x00;
        public static final byte pluginProjectStateEnabled = (byte)0x01;
    }

    public static class PluginBLEState {
        public static final byte PluginBLEStateUnknown = (byte)0x00;
        public static final byte PluginBLEStateInitDone = (byte)0x01;
        public static final byte PluginBLEStateDisabled = (byte)0x02;
        public static final byte PluginBLEStateEnabled = (byte)0x03;
        /**
         * Codes 0x04 and 0x05 are unassigned; the error states start at 0x06.
         */
        public static final byte PluginBLEStateErrorNotSupported = (byte)0x06;
        public static final byte PluginBLEStateErrorNotActivated = (byte)0x07;
        public static final byte PluginBLEStateErrorGeneral = (byte)0x08;
    }
}

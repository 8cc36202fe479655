/*
 * Checks what the plugin does when the rig opens under different device conditions. Each test
 * builds its own BleRig, sets BLE support with the first flag and Bluetooth on with the second,
 * and may fill rig.config before open. tearDown releases whichever rig the test made. The recorded
 * messages show the start-up outcome, and engine fields read through BleRig.field show the
 * configuration that was applied.
 */
package com.telmerex.bleplugin;

import static com.telmerex.bleplugin.BleRig.op;
import static com.telmerex.bleplugin.BleRig.uid;
import static com.telmerex.bleplugin.BleRig.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattServer;

import com.telmerex.ble.gattserver.BleLibTypes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import reader.BleReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {
    private BleRig rig;

    @After
    public void tearDown() {
        rig.release();
    }

    @Test
    public void startWithBluetoothOnOpensServerAndAppliesConfig() throws Exception {
        rig = new BleRig(true, true);
        // Config must be filled before open, which applies it at start-up; the rssi of -500 is
        // refused while the other two keys take effect.
        rig.config.put("fileselectionmode", "preselected_file");
        rig.config.put("rssi", "-500");
        rig.config.put("powerlevel", "low");
        rig.open();

        // With Bluetooth on, start-up records a single message and leaves the GATT server open.
        assertEquals(Arrays.asList("1:01"), rig.messages);
        assertFalse(rig.shadowServer().isClosed());
        assertEquals(SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile,
                SettingsManager.getInstance().getBLECommunicationMode());
        // An out-of-range rssi is dropped and the start-up value stays; the later power level
        // still applies.
        assertEquals(-60, BleRig.field(rig.engine("controller"), "rssiThreshold"));
        assertEquals(BleLibTypes.PowerLevel.BleLibPowerLevelLow, BleRig.field(rig.engine("controller"), "powerLevel"));
    }

    @Test
    public void startWithBluetoothOffWaitsForAdapterThenRegistersActivatedFile() throws Exception {
        rig = new BleRig(true, false);
        rig.open();
        // With Bluetooth off, start-up records a different message and no GATT server exists yet,
        // though files can still be written and activated.
        assertEquals(Arrays.asList("1:07"), rig.messages);
        assertNull(BleRig.field(rig.engine("gattServer"), "gattServer"));
        assertEquals(0, rig.status(write(uid(3, 1), "app", 1, new byte[16], 16)));
        assertEquals(0, rig.status(op("ACTIVATE", ",\"walletCustomerAppId\":\"app\",\"qualifier\":1")));

        // Once the adapter is on, the plugin opens the server, records 1:01 and registers the
        // service of the file that was activated while Bluetooth was off.
        rig.turnOn();

        assertTrue(rig.messages.contains("1:01"));
        assertNotNull(rig.server().getService(BleReaderStandIn.serviceUuid(3)));
    }

    @Test
    public void startWithoutBleFeatureReportsNotSupported() throws Exception {
        rig = new BleRig(false, true);
        rig.open();
        // Without the BLE feature, start-up records its own message and BLUETOOTH_SUPPORTED
        // answers 0.
        assertEquals(Arrays.asList("1:06"), rig.messages);
        assertEquals(0, rig.exchange(op("BLUETOOTH_SUPPORTED", "")).getInt("supported"));
    }

    @Test
    public void releaseClearsServicesAndRefusesExchange() throws Exception {
        rig = new BleRig(true, true);
        rig.open();
        rig.status(write(uid(3, 1), "app", 1, new byte[16], 16));
        rig.status(op("ACTIVATE", ""));
        rig.serviceAdded(3);
        assertEquals(1, rig.server().getServices().size());
        BluetoothGattServer server = rig.server();

        // Releasing the connection closes the GATT server and removes its services; any later
        // request, even GET_INFO, answers -102.
        rig.connection.release();

        assertTrue(shadowOf(server).isClosed());
        assertTrue(server.getServices().isEmpty());
        assertEquals(-102, rig.status(op("GET_INFO", "")));
        rig.connection = null;
    }
}

/*
 * Runs BleLib under Robolectric with an in-memory listener and a shadowed adapter. The tests drive
 * the GATT server manager's callbacks by hand, because the shadows never fire them. They check
 * replies, read access, prepared writes, the first Bluetooth-on broadcast, service equality and a
 * legacy scan stopped right after it starts. start() must run before any lib call, and serve()
 * builds on it to reach a connected slave.
 */
package com.telmerex.ble.gattserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static reader.BleReaderStandIn.serviceUuid;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.telmerex.bleplugin.BleRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import reader.BleReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class GattServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothManager manager = app.getSystemService(BluetoothManager.class);
    private final BluetoothAdapter adapter = manager.getAdapter();
    /**
     * Fixed address for the one remote device that every request in these tests comes from.
     */
    private final BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
    /** Projects whose reads the listener grants. */
    private final Set<Integer> granted = new HashSet<>();
    /**
     * Every state the listener reports, in order; a test compares the whole list, so an extra or
     * repeated state fails it.
     */
    private final List<BleLibTypes.State> states = new ArrayList<>();
    /**
     * Bytes from the most recent onCharacteristicWrite, or null if none has arrived.
     */
    private byte[] written;
    private BleLib lib;
    private BluetoothGattServer server;

    /**
     * The shadow settings come first so BleLib sees LE support and the chosen adapter state from
     * the moment it is constructed.
     */
    private void start(boolean bluetoothOn) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(adapter).setState(bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        lib = new BleLib(app);
        lib.setListener(new BleEventListener() {
            public void onStateChanged(BleLibTypes.State state) { states.add(state); }
            public void onServiceAdded(int i) { }
            // A project's read is granted only if a test added that project to granted first.
            public boolean onAccessRequest(int i, UUID uuid) { return granted.contains(i); }
            public void onCharacteristicWrite(int i, byte[] bArr, UUID uuid) { written = bArr; }
            public void onServiceRemoved(int i) { }
            public void onCharacteristicRead(int i, byte[] bArr, UUID uuid) { }
        });
    }

    /** Slave mode, projects 1 and 2 registered and enabled, the peer connected. */
    private GattServerManager serve() throws Exception {
        start(true);
        lib.setMode(BleLibTypes.Mode.BleLibModeSlave);
        // Reaches the private lib.stateMachine.gattServer chain by reflection, and then the
        // manager's platform server object.
        GattServerManager gsm = (GattServerManager) BleRig.field(lib, "stateMachine", "gattServer");
        server = (BluetoothGattServer) BleRig.field(gsm, "gattServer");
        for (int p = 1; p <= 2; p++) {
            lib.addProject(p);
            lib.activateProject(p);
            // The shadow never confirms a registration, so the test passes the just-registered
            // service to the manager's callback itself, as the platform would.
            gsm.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(serviceUuid(p)));
        }
        // Connects the peer, so the read and write requests that follow come from a connected
        // device.
        gsm.onConnectionStateChange(peer, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gsm;
    }

    /**
     * Sends a read at offset 0 for the project's reply characteristic and returns the value of the
     * newest response the shadow recorded; that value is null when the server answered without
     * data.
     */
    private byte[] read(GattServerManager gsm, int project) {
        gsm.onCharacteristicReadRequest(peer, 1, 0, server.getService(serviceUuid(project))
                .getCharacteristic(BleReaderStandIn.REPLY_CHARACTERISTIC));
        List<byte[]> responses = shadowOf(server).getResponses();
        return responses.get(responses.size() - 1);
    }

    @Test
    public void repliesAreWrittenWholeAndReadsAskPerCharacteristic() throws Exception {
        GattServerManager gsm = serve();
        granted.add(1);
        // The test expects a 251-byte reply to be rejected with BleLibException.
        assertThrows(BleLibException.class, () -> lib.writeData(1, new byte[251], 0));
        lib.writeData(1, new byte[] {1, 2, 3}, 2);
        assertArrayEquals(new byte[] {1, 2, 3}, read(gsm, 1));

        // A long read left after its first chunk does not open another project's reply.
        lib.writeData(1, new byte[30], 0);
        // Project 2 also gets a reply, but granted holds only project 1, so onAccessRequest
        // refuses reads of project 2.
        lib.writeData(2, new byte[30], 0);
        // The reply is read whole: 30 bytes back from a 30-byte write.
        assertEquals(30, read(gsm, 1).length);
        // Even with project 1's read still open, the read of project 2 is answered with no data
        // because its own access request returns false.
        assertNull(read(gsm, 2));
    }

    @Test
    public void cancelledPreparedWriteIsAnsweredAndDropped() throws Exception {
        GattServerManager gsm = serve();
        BluetoothGattCharacteristic command = server.getService(serviceUuid(1))
                .getCharacteristic(BleReaderStandIn.COMMAND_CHARACTERISTIC);
        // Prepared write (preparedWrite true, responseNeeded true, offset 0) of {9, 9}, queued and
        // not yet delivered.
        gsm.onCharacteristicWriteRequest(peer, 1, command, true, true, 0, new byte[] {9, 9});
        // execute false cancels the queued write.
        gsm.onExecuteWrite(peer, 2, false);
        // Both the prepare and the cancel must be answered, which gives exactly two responses.
        assertEquals(2, shadowOf(server).getResponses().size());
        gsm.onCharacteristicWriteRequest(peer, 3, command, false, true, 0, new byte[] {5});
        // Exactly {5} is expected, so the cancelled {9, 9} must not be carried into this later
        // write.
        assertArrayEquals(new byte[] {5}, written);
    }

    @Test
    public void bluetoothOnBeforeAnyModeOpensServer() throws Exception {
        // Starts with Bluetooth off and no mode set.
        start(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The shadow changes the state without broadcasting it, so the test sends the platform's
        // broadcast itself.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Runs the main looper so the registered receiver handles the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one state, InitDone, must follow the switch-on.
        assertEquals(Arrays.asList(BleLibTypes.State.BleLibStateInitDone), states);
    }

    @Test
    public void servicesWithEqualUuidsAreEqual() throws Exception {
        // Same UUID but separate list objects, so equality must rest on the UUID.
        GattServiceWrapper a = new GattServiceWrapper(new UUID(1, 2), new ArrayList<>(), null);
        GattServiceWrapper b = new GattServiceWrapper(new UUID(1, 2), new ArrayList<>(), null);
        assertEquals(a, b);
        // HashSet lookup checks hashCode as well as equals, so equal wrappers must also hash
        // alike.
        assertTrue(new HashSet<>(Arrays.asList(a)).contains(b));
    }

    @Test
    public void legacyScanStoppedRightAfterStartEnds() {
        // No second argument is given (null).
        LegacyBleScanner scanner = new LegacyBleScanner(new BleAdapterWrapper(manager), null);
        scanner.startScan(new ArrayList<>());
        // The stop comes before any posted start work has run, and must still report success.
        assertTrue(scanner.stopScan());
        // Runs the work posted to the main looper, including anything the start queued.
        shadowOf(Looper.getMainLooper()).idle();
        // No LE scan callback may stay registered once that posted work has run.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}

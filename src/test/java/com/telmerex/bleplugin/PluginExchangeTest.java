/*
 * Drives the plugin's JSON request path from end to end. Each test builds request strings with
 * BleRig's static helpers and sends them through rig.status or rig.exchange. It then checks the
 * reply status, the stored files, the GATT services and the messages the rig records. setUp opens
 * a fresh rig before each test and tearDown releases it, so everything written is checked only
 * within its own test. Steps are chained on purpose: write, ACTIVATE, DEACTIVATE and DELETE each
 * rely on the state the earlier steps left.
 */
package com.telmerex.bleplugin;

import static com.telmerex.bleplugin.BleRig.b64;
import static com.telmerex.bleplugin.BleRig.op;
import static com.telmerex.bleplugin.BleRig.uid;
import static com.telmerex.bleplugin.BleRig.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.ParcelUuid;
import android.util.Base64;

import com.telmerex.ble.gattserver.BleLibTypes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import reader.BleReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class PluginExchangeTest {
    /**
     * The flags are the ones PluginStartTest varies: a false first flag reports no BLE support,
     * and a false second flag leaves the GATT server unopened until turnOn, so true, true gives a
     * fully working rig.
     */
    private final BleRig rig = new BleRig(true, true);

    @Before
    public void setUp() {
        rig.open();
    }

    @After
    public void tearDown() {
        rig.release();
    }

    /**
     * Returns a fragment that starts with a comma because op appends it after the request's own
     * fields; ids("a", 1) gives ,"walletCustomerAppId":"a","qualifier":1 with the qualifier as a
     * JSON number.
     */
    private static String ids(String wcaid, int qualifier) {
        return ",\"walletCustomerAppId\":\"" + wcaid + "\",\"qualifier\":" + qualifier;
    }

    /**
     * Same comma-led fragment form, carrying the uid as Base64 in the filename field.
     */
    private static String file(byte[] uid) {
        return ",\"filename\":\"" + b64(uid) + "\"";
    }

    @Test
    public void writeReadInventoryAndDeleteFiles() throws Exception {
        // 32 bytes are written with a filesize of 20; READ below returns all 32 data bytes yet
        // reports filesize 20, so the data length and the filesize are kept apart.
        byte[] data = BleRig.bytes(32, 0x40);
        assertEquals(0, rig.status(write(uid(7, 1), "app", 2, data, 20)));

        JSONArray files = rig.exchange(op("INVENTORY", "")).getJSONArray("files");
        assertEquals(1, files.length());
        assertArrayEquals(uid(7, 1), Base64.decode(files.getJSONObject(0).getString("filename"), Base64.DEFAULT));
        assertEquals("app", files.getJSONObject(0).getString("walletCustomerAppId"));
        assertEquals(2, files.getJSONObject(0).getInt("qualifier"));

        JSONObject read = rig.exchange(op("READ", file(uid(7, 1))));
        assertEquals(0, read.getInt("status"));
        assertArrayEquals(data, Base64.decode(read.getString("data"), Base64.DEFAULT));
        assertArrayEquals(BleRig.KEY_RW, Base64.decode(read.getString("keyRW"), Base64.DEFAULT));
        assertEquals(20, read.getInt("filesize"));
        // Trimmed so no surrounding whitespace enters the hand-built JSON below.
        String precondition = read.getString("precondition").trim();

        // A precondition must match the file as stored; the one read back does, until it changes.
        String rewrite = write(uid(7, 1), "app", 2, new byte[32], 32);
        // String.replace inserts the precondition field just before the closing brace, turning the
        // rewrite into a conditional write.
        String withPrecondition = rewrite.replace("}", ",\"precondition\":\"" + precondition + "\"}");
        // A precondition other than the one read back answers -2 and leaves the file as it was, so
        // the next line still matches.
        assertEquals(-2, rig.status(rewrite.replace("}", ",\"precondition\":\"" + b64(new byte[16]) + "\"}")));
        assertEquals(0, rig.status(withPrecondition));
        // The same conditional write fails the second time because the first one replaced the
        // contents with 32 zero bytes and filesize 32.
        assertEquals(-2, rig.status(withPrecondition));
        // DELETE checks a precondition in the same way, so the stale one refuses the delete and
        // the file survives for the binding check below.
        assertEquals(-2, rig.status(op("DELETE", file(uid(7, 1)) + ",\"precondition\":\"" + precondition + "\"")));
        // The filename stays bound to its walletCustomerAppId and qualifier.
        assertEquals(-103, rig.status(write(uid(7, 1), "other", 2, data, 32)));

        // A DELETE without a precondition succeeds; after it, both READ and a second DELETE answer
        // -100.
        assertEquals(0, rig.status(op("DELETE", file(uid(7, 1)))));
        assertEquals(-100, rig.status(op("READ", file(uid(7, 1)))));
        assertEquals(-100, rig.status(op("DELETE", file(uid(7, 1)))));
        assertEquals(0, rig.exchange(op("INVENTORY", "")).getJSONArray("files").length());
    }

    @Test
    public void activateRegistersAndAdvertisesDeactivateWithdraws() throws Exception {
        // Three files over two projects. The first uid argument selects the project whose service
        // uuid is serviceUuid(n), so app a owns project 1 and app b owns project 2.
        rig.status(write(uid(1, 1), "a", 1, new byte[16], 16));
        rig.status(write(uid(1, 2), "a", 2, new byte[16], 16));
        rig.status(write(uid(2, 1), "b", 1, new byte[16], 16));

        assertEquals(0, rig.status(op("ACTIVATE", ids("a", 1))));
        assertNotNull(rig.server().getService(BleReaderStandIn.serviceUuid(1)));
        assertNull(rig.server().getService(BleReaderStandIn.serviceUuid(2)));
        // Once project 1's service is reported added, the advertiser's last data carries
        // serviceUuid(0) rather than the project's own uuid.
        rig.serviceAdded(1);
        assertEquals(Arrays.asList(new ParcelUuid(BleReaderStandIn.serviceUuid(0))),
                shadowOf(rig.adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
        // After advertisingStarted the rig holds exactly these three messages, in this order.
        rig.advertisingStarted();
        assertEquals(Arrays.asList("1:01", "2:01", "1:03"), rig.messages);

        // A second file of an active project finds its service enabled already.
        assertEquals(0, rig.status(op("ACTIVATE", ids("a", 2))));
        // Still one service: the second file of project 1 adds no duplicate.
        assertEquals(1, rig.server().getServices().size());
        // The service goes only with the project's last active file.
        assertEquals(0, rig.status(op("DEACTIVATE", ids("a", 1))));
        assertEquals(1, rig.server().getServices().size());
        // With a/2 withdrawn, project 1 has no active file left, so its service goes and two
        // messages are appended to the earlier three.
        assertEquals(0, rig.status(op("DEACTIVATE", ids("a", 2))));
        assertTrue(rig.server().getServices().isEmpty());
        assertEquals(Arrays.asList("1:01", "2:01", "1:03", "2:00", "1:02"), rig.messages);

        // ACTIVATE without walletCustomerAppId or qualifier activates every stored file, enabling
        // the services of projects 1 and 2.
        assertEquals(0, rig.status(op("ACTIVATE", "")));
        assertEquals(2, rig.server().getServices().size());
        rig.serviceAdded(1);
        rig.serviceAdded(2);
        // Activating all again lists each file once, so deactivating one unlists it.
        assertEquals(0, rig.status(op("ACTIVATE", "")));
        assertEquals(0, rig.status(op("DEACTIVATE", ids("a", 1))));
        assertFalse(FileRegistry.getInstance().containsUid(uid(1, 1)));
        // DEACTIVATE without ids withdraws every remaining service at once.
        assertEquals(0, rig.status(op("DEACTIVATE", "")));
        assertTrue(rig.server().getServices().isEmpty());
        // An app with no stored file answers -100 to both ACTIVATE and DEACTIVATE.
        assertEquals(-100, rig.status(op("ACTIVATE", ids("c", 1))));
        assertEquals(-100, rig.status(op("DEACTIVATE", ids("c", 1))));

        // Deleting an active file withdraws its service first.
        rig.status(op("ACTIVATE", ids("b", 1)));
        rig.serviceAdded(2);
        assertEquals(0, rig.status(op("DELETE", file(uid(2, 1)))));
        assertTrue(rig.server().getServices().isEmpty());

        // A file whose project is gone fails to activate and is not listed, so it activates once
        // the project is back.
        BleManager.getInstance().removeDevice(1);
        // After removeDevice(1), ACTIVATE for a/1 answers -200; writing the file again is what
        // lets the next ACTIVATE answer 0 and bring serviceUuid(1) back.
        assertEquals(-200, rig.status(op("ACTIVATE", ids("a", 1))));
        rig.status(write(uid(1, 1), "a", 1, new byte[16], 16));
        assertEquals(0, rig.status(op("ACTIVATE", ids("a", 1))));
        assertNotNull(rig.server().getService(BleReaderStandIn.serviceUuid(1)));
        // Without a UI listener the service callbacks send nothing.
        SettingsManager.getInstance().setSdkListener(null);
        rig.serviceAdded(1);
        // The request itself still answers 0 with the listener cleared.
        assertEquals(0, rig.status(op("DEACTIVATE", ids("a", 1))));
    }

    @Test
    public void settingsDeviceIdMessagesAndRegistration() throws Exception {
        // These operations answer with their own fields, so exchange is used to read the whole
        // reply, not just status.
        assertEquals("1.0.3.0", rig.exchange(op("GET_INFO", "")).getString("version"));
        assertEquals(1, rig.exchange(op("BLUETOOTH_SUPPORTED", "")).getInt("supported"));

        // All three settings arrive as strings in one request; the capitalised RSSI and PowerLevel
        // keys are applied here, and the lowercase keys below are validated as well.
        assertEquals(0, rig.status(op("CONFIG_PARAM_UPDATED",
                ",\"RSSI\":\"-80\",\"PowerLevel\":\"ultralow\",\"fileselectionmode\":\"preselected_file\"")));
        // The string "-80" ends up as the number -80 in the controller's rssiThreshold field.
        assertEquals(-80, BleRig.field(rig.engine("controller"), "rssiThreshold"));
        assertEquals(BleLibTypes.PowerLevel.BleLibPowerLevelUltraLow, BleRig.field(rig.engine("controller"), "powerLevel"));
        assertEquals(SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile,
                SettingsManager.getInstance().getBLECommunicationMode());
        // Each bad value answers -102: a non-numeric rssi, an rssi sent as a JSON number instead
        // of a string, an unknown power level and an unknown file selection mode.
        assertEquals(-102, rig.status(op("CONFIG_PARAM_UPDATED", ",\"rssi\":\"near\"")));
        assertEquals(-102, rig.status(op("CONFIG_PARAM_UPDATED", ",\"rssi\":-70")));
        assertEquals(-102, rig.status(op("CONFIG_PARAM_UPDATED", ",\"powerlevel\":\"max\"")));
        assertEquals(-102, rig.status(op("CONFIG_PARAM_UPDATED", ",\"fileselectionmode\":\"some\"")));

        // The device id travels as Base64 and is stored as the raw bytes 9, 8, 7; a missing
        // deviceId answers -202 and a numeric one -102.
        assertEquals(0, rig.status(op("SET_DEVICE_ID", ",\"deviceId\":\"" + b64(new byte[] {9, 8, 7}) + "\"")));
        assertArrayEquals(new byte[] {9, 8, 7}, SettingsManager.getInstance().getUniqueDeviceID());
        assertEquals(-202, rig.status(op("SET_DEVICE_ID", "")));
        assertEquals(-102, rig.status(op("SET_DEVICE_ID", ",\"deviceId\":5")));

        // IDC_MESSAGE queues its decoded data, which getNextMessageFromQueue then returns; without
        // a code the request answers -202.
        assertEquals(0, rig.status(op("IDC_MESSAGE", ",\"code\":0,\"data\":\"" + b64(new byte[] {5}) + "\"")));
        assertArrayEquals(new byte[] {5}, SettingsManager.getInstance().getNextMessageFromQueue());
        assertEquals(-202, rig.status(op("IDC_MESSAGE", ",\"data\":\"" + b64(new byte[] {5}) + "\"")));

        // AFTER_REGISTRATION empties the inventory, as the file written here is gone from it
        // afterwards.
        rig.status(write(uid(4, 1), "a", 1, new byte[16], 16));
        assertEquals(0, rig.status(op("AFTER_REGISTRATION", "")));
        assertEquals(0, rig.exchange(op("INVENTORY", "")).getJSONArray("files").length());
    }

    @Test
    public void malformedRequestsAnswerTheirStatus() throws Exception {
        // A null request gets the same -200 reply as text that is not JSON, so exchange still
        // returns a parseable reply.
        assertEquals(-200, new JSONObject(new String(rig.connection.exchange(null, null))).getInt("status"));
        assertEquals(-200, rig.status("not json"));
        // -201 marks a missing or unknown operation, -202 a missing required field, and -102 a
        // field of the wrong type or size.
        assertEquals(-201, rig.status("{}"));
        assertEquals(-201, rig.status(op("FORMAT", "")));
        assertEquals(-202, rig.status(op("READ", "")));
        assertEquals(-202, rig.status(op("WRITE", file(uid(1, 1)))));
        assertEquals(-102, rig.status(op("READ", ",\"filename\":\"" + b64(new byte[4]) + "\"")));
        assertEquals(-102, rig.status(op("READ", ",\"filename\":7")));
        // 32 data bytes are refused with a filesize of 16, although the first test stored 32 bytes
        // with filesize 20; a filesize of 70000 is refused too.
        assertEquals(-102, rig.status(write(uid(1, 1), "a", 1, new byte[32], 16)));
        assertEquals(-102, rig.status(write(uid(1, 1), "a", 1, new byte[16], 70000)));
        assertEquals(-102, rig.status(op("ACTIVATE", ",\"walletCustomerAppId\":5,\"qualifier\":1")));
        assertEquals(-202, rig.status(op("ACTIVATE", ",\"walletCustomerAppId\":\"a\"")));
        // None of the refused writes left a file behind.
        assertEquals(0, rig.exchange(op("INVENTORY", "")).getJSONArray("files").length());
    }
}

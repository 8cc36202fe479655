/*
 * Runs the SDK manager made by IDConnectFactory end to end under Robolectric, against a local
 * wallet server and a scripted microSD card. It covers registration, adding, syncing and removing
 * apps, card activation over BLE and on the microSD card, BLE plugin messages, push tokens, push
 * messages and refused calls. setUp runs AsyncTasks inline, reports BLE as on, scripts the card
 * and starts the server. Each test then calls create and usually register, and reads the
 * Recorder's events through await, idle or lastEvent. tearDown releases the shared
 * WalletSyncManager singleton.
 */
package com.elrevia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.devicefidelity.lib.SdCard;
import com.elrevia.core.api.IDConnectFactory;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.enums.BLEPluginTypes;
import com.elrevia.sdk.enums.PluginMessageTypes;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.bleplugin.BleManager;
import com.telmerex.bleplugin.BleRig;
import com.telmerex.bleplugin.SettingsManager;
import com.telmerex.core.WalletSyncManager;
import com.telmerex.core.c.EncryptedWalletStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import reader.BleReaderStandIn;
import walletserver.RemoteAdminServer;
import walletserver.WalletServer;

/** The SDK's jobs from IDConnectFactory, against the wallet server and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IDConnectManagerTest {

    /**
     * The one applet that the card's GET STATUS lists, and also the SDCARD catalogue entry, used
     * under qualifier 1.
     */
    private static final String SD_AID = "A0000000041010";
    /**
     * writeDoorFile sends these bytes, base64 encoded, as the filename of its WRITE operation.
     */
    private static final byte[] DOOR_FILE = {0x00, 0x00, 0x00, 0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The hex of every APDU the setUp responder sees, used to check the exact SET STATUS commands.
     */
    private final List<String> cardCommands = new ArrayList<>();
    private WalletServer server;
    private IDConnectManager manager;
    /** The status word the microSD card answers SET STATUS with. */
    private String setStatusAnswer = "9000";

    /** Every SDK callback, recorded as a line. */
    private final class Recorder implements SynchroniseListener, BLEListener, SeUIListener, RegistrationListener,
            ConnectionListener, TechnologiesListener {
        @Override public void synchronisationComplete() { events.add("syncComplete"); }
        @Override public void synchronisationStarted() { events.add("syncStarted"); }
        /**
         * Only the code is kept, so assertions can match a failure without its message.
         */
        @Override public void synchronisationFailed(int code, String message) { events.add("syncFailed " + code); }
        @Override public void cardsUpdated() { events.add("cardsUpdated"); }
        @Override public void success() { events.add("success"); }
        @Override public void failure(SeConnectionException e) { events.add("failure " + e.getMessage()); }
        @Override public void bleStateChanged(BLEPluginTypes state) { events.add("ble " + state); }
        @Override public void pluginMessage(PluginMessageTypes type, byte[] data) { events.add("message " + type); }
        /**
         * Logged as "registered <done> <token>", the form that register() splits on spaces to take
         * the token. A null token prints as null.
         */
        @Override public void success(boolean done, String token) { events.add("registered " + done + " " + token); }
        @Override public void fail(int code, String message) { events.add("fail " + code); }
        @Override public void supportedTechnologies(List<ProfileIDs> ids) { events.add("technologies " + ids); }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline on the calling thread. Work they post to the main looper still
        // waits for it, which is why the tests call idle or await.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The shadowed device reports BLE low energy, multiple advertisement and an enabled
        // adapter, for the BLE profile.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // A microSD card whose Contactless Registry lists one applet.
        SdCard.setResponder(apdu -> {
            String hex = ByteArray.bytesToHexString(apdu, "");
            cardCommands.add(hex);
            // GET STATUS answers one record naming SD_AID and SET STATUS answers setStatusAnswer.
            // Every other APDU, selects included, gets 9000.
            if (hex.startsWith("80F2")) {
                return ByteArray.hexStrToBytes("61094F07" + SD_AID + "9000");
            }
            return ByteArray.hexStrToBytes(hex.startsWith("80F0") ? setStatusAnswer : "9000");
        });
        // The catalogue holds "door" under qualifier 3 on BLE and SD_AID under qualifier 1 on
        // SDCARD: the same pairs that the tests pass to activateCard and removeApp.
        server = new WalletServer().addUser("user", "pw")
                .addCatalogueEntry("door", 3, "ble", "BLE", Collections.singletonMap("NAME", "Door"))
                .addCatalogueEntry(SD_AID, 1, "advant", "SDCARD", Collections.singletonMap("NAME", "Pay"))
                .start();
    }

    @After
    public void tearDown() throws Exception {
        // Some tests end with the singleton already gone, after finalise or a push run, hence the
        // null check.
        if (WalletSyncManager.getInstance() != null) {
            WalletSyncManager.getInstance().release();
        }
        SdCard.setResponder(null);
        server.stop();
    }

    private IDConnectManager create(ProfileIDs... profiles) throws Exception {
        // The recorder fills every listener role. The connection settings are set right after
        // creation, so every later call finds the URL, user, password and wallet id.
        manager = IDConnectFactory.createIDConnectManager(app, recorder, "wallet-1", "push-1", PushTypes.GCM,
                Arrays.asList(profiles), recorder, recorder);
        manager.setServerURL(server.url());
        manager.setUsername("user");
        manager.setPassword("pw");
        manager.setWalletID("wallet-1");
        return manager;
    }

    /** Runs the main looper until the condition holds; the detector and the server run on threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 5 ms sleep, about five seconds in all. The final
        // assert prints the events if the wait timed out.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastEvent() {
        // An empty list gives "" so that startsWith checks come out false instead of throwing.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    /** registerWallet, then completeRegistration with the server's token; returns the wallet id. */
    private String register() throws Exception {
        manager.registerWallet(recorder, Collections.singletonList(new Property("model", "Pixel")), "se-1",
                ConfirmationMethod.SMS);
        await(() -> lastEvent().startsWith("registered"));
        // The token is the third word of "registered <done> <token>".
        String token = lastEvent().split(" ")[2];
        // The server's wallet is found under the instance id that the SDK stored, which ties the
        // client state to the server state.
        WalletServer.Wallet wallet = server.wallet(WalletSyncManager.getInstance().getStorage().getWalletInstanceId());
        assertEquals(token, wallet.token);
        manager.completeRegistration(recorder, token);
        // Completion is reported through the same callback, with false and a null token.
        await(() -> lastEvent().equals("registered false null"));
        return wallet.instanceId;
    }

    /** One sync run: synchronize, then the looper's delayed polls until the run completes. */
    private void synchronize() throws Exception {
        manager.synchronize();
        // Sixteen seconds of looper time let the run's delayed polls fire; after them, the last
        // event must be syncComplete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("syncComplete", lastEvent());
    }

    private static String writeDoorFile() {
        Base64.Encoder b64 = Base64.getEncoder();
        // Builds the JSON of a WRITE operation for "door" under qualifier 3. Filename, keys and
        // data are base64, and the 16 data bytes match filesize.
        return "{\"operation\":\"WRITE\",\"filename\":\"" + b64.encodeToString(DOOR_FILE)
                + "\",\"walletCustomerAppId\":\"door\",\"qualifier\":3,\"keyRO\":\"" + b64.encodeToString(new byte[16])
                + "\",\"keyRW\":\"" + b64.encodeToString(new byte[16]) + "\",\"keyDeriveInfo\":\"AQIDBA==\",\"data\":\""
                + b64.encodeToString(new byte[16]) + "\",\"filesize\":16}";
    }

    private static BluetoothGattServer gattServer() throws Exception {
        // Follows private fields by reflection from the BLE manager down to its GATT server, so
        // renaming any field on that path breaks the lookup.
        return (BluetoothGattServer) BleRig.field(BleManager.getInstance(), "bleClient", "stateMachine", "gattServer",
                "gattServer");
    }

    @Test
    public void registersAndSynchronisesTheWallet() throws Exception {
        create(ProfileIDs.BLE, ProfileIDs.SMC_DEFI);
        try {
            // Synchronising before registration must throw rather than start a run.
            manager.synchronize();
            fail("not registered yet");
        } catch (UserNotRegisteredException expected) {
        }
        String walletId = register();
        WalletServer.Wallet wallet = server.wallet(walletId);
        assertTrue(wallet.registered);
        // The microSD card's select response is sent as cud; the pending push token as registrationId.
        assertEquals("9000", wallet.registration.get("cud").getAsString());
        assertEquals("push-1", wallet.registration.get("registrationId").getAsString());
        assertTrue(manager.getPersistentStore().isUserRegistered());
        // The device id that the server issued is handed to the BLE plugin's settings.
        assertArrayEquals(wallet.deviceId, SettingsManager.getInstance().getUniqueDeviceID());
        // A restart hands the stored device id to the BLE plugin again.
        WalletSyncManager.getInstance().release();
        // Default preferences are cleared before the manager is created again, so the restored id
        // cannot come from them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        create(ProfileIDs.BLE, ProfileIDs.SMC_DEFI);
        assertArrayEquals(wallet.deviceId, SettingsManager.getInstance().getUniqueDeviceID());

        manager.addApp(recorder, "door");
        // Both addApp overloads are used. They finish asynchronously, so the test waits until it
        // has counted two success events.
        manager.addApp(recorder, SD_AID, Collections.emptyList());
        await(() -> events.stream().filter("success"::equals).count() == 2);
        // One queued SE message: the sync run carries it out and posts one result, expected to be
        // status 0.
        server.queueSeData(walletId, writeDoorFile().getBytes());
        synchronize();
        assertTrue(events.containsAll(Arrays.asList("syncStarted", "cardsUpdated")));
        assertEquals(1, wallet.seResults.size());
        assertEquals("{\"status\":0}", new String(wallet.seResults.values().iterator().next()));
        List<WalletApplication> cards = manager.getAllCards();
        // Both added apps are stored as cards.
        assertEquals(2, cards.size());

        manager.removeApp(recorder, "door", 3);
        // The server's app status is polled, because the removal reaches the server
        // asynchronously.
        await(() -> "removed".equals(wallet.apps.get(0).status));
        events.clear();
        // events is cleared first, so the success awaited next belongs to unregisterWallet.
        manager.unregisterWallet(recorder);
        await(() -> events.contains("success"));
        // Unregistering deletes the wallet on the server, and finalise then clears the
        // WalletSyncManager singleton.
        assertNull(server.wallet(walletId));
        manager.finalise();
        assertNull(WalletSyncManager.getInstance());
    }

    @Test
    public void activatesBleAndMicroSdApps() throws Exception {
        create(ProfileIDs.BLE, ProfileIDs.SMC_DEFI);
        String walletId = register();
        try {
            // With no card stored yet, deactivating throws WalletApplicationNotFoundException.
            manager.deactivateCard("door", 3);
            fail("no card stored yet");
        } catch (WalletApplicationNotFoundException expected) {
        }
        manager.addApp(recorder, "door");
        manager.addApp(recorder, SD_AID);
        server.queueSeData(walletId, writeDoorFile().getBytes());
        synchronize();
        events.clear();

        manager.activateCard("door", 3);
        idle();
        assertEquals("success", lastEvent());
        // Activating the BLE card adds a GATT service under the reader UUID for 7. The test then
        // delivers onServiceAdded itself before it deactivates the card.
        BluetoothGattService service = gattServer().getService(BleReaderStandIn.serviceUuid(7));
        assertNotNull(service);
        shadowOf(gattServer()).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        events.clear();
        manager.deactivateCard("door", 3);
        idle();
        assertTrue(events.toString(), events.contains("success"));
        // Deactivation removes that service again.
        assertNull(gattServer().getService(BleReaderStandIn.serviceUuid(7)));

        cardCommands.clear();
        events.clear();
        manager.activateCard(SD_AID, 1);
        idle();
        assertEquals("success", lastEvent());
        // Activation sends SET STATUS for SD_AID and marks the app active in storage. The
        // deactivating command asserted below differs only in the byte after 80F001 (01 becomes
        // 00).
        assertTrue(cardCommands.toString(), cardCommands.contains("80F0010109" + "4F07" + SD_AID));
        assertTrue(WalletSyncManager.getInstance().getStorage().isWalletAppActive(SD_AID, 1));
        manager.deactivateCard(SD_AID, 1);
        idle();
        assertTrue(cardCommands.contains("80F0010009" + "4F07" + SD_AID));
        assertFalse(WalletSyncManager.getInstance().getStorage().isWalletAppActive(SD_AID, 1));

        // A card that refuses: failure reported, and the activation rolled back on the card.
        setStatusAnswer = "6A80";
        cardCommands.clear();
        manager.activateCard(SD_AID, 1);
        idle();
        // With SET STATUS answered 6A80, the test checks for a failure event, for the deactivating
        // command as the last APDU, and for storage that still marks the app inactive.
        assertTrue(lastEvent(), lastEvent().startsWith("failure"));
        assertEquals("80F0010009" + "4F07" + SD_AID, cardCommands.get(cardCommands.size() - 1));
        assertFalse(WalletSyncManager.getInstance().getStorage().isWalletAppActive(SD_AID, 1));

        setStatusAnswer = "9000";
        events.clear();
        manager.deactivateAllCards();
        idle();
        // Exactly two successes are expected, matching the two stored cards.
        assertEquals(Arrays.asList("success", "success"), events);

        try {
            manager.activateCard("unknown", 1);
            fail("no such app");
        } catch (WalletApplicationNotFoundException expected) {
        }
    }

    @Test
    public void talksToTheBlePluginAndTheApp() throws Exception {
        create(ProfileIDs.BLE, ProfileIDs.SMC_DEFI);
        // With the default plugin, a message for the reader is queued in SettingsManager and comes
        // back unchanged.
        manager.sendMessageToBleReader(0, new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, SettingsManager.getInstance().getNextMessageFromQueue());

        // Config params are stored encrypted in TABLE_BLE, and "preselected_file" also switches
        // SettingsManager to the preselect-file BLE mode.
        manager.setConfigParam("fileselectionmode", "preselected_file");
        assertEquals("preselected_file", manager.getConfigParam("fileselectionmode"));
        assertEquals("preselected_file", manager.getPersistentStore().getConfigParam("fileselectionmode"));
        // Equal values are stored under different IVs and still read back.
        EncryptedWalletStore store = WalletSyncManager.getInstance().getStorage();
        store.setConfigParam("other", "preselected_file");
        PersistentStore raw = (PersistentStore) BleRig.field(store, "persistentStore");
        // The stored bytes of two equal values differ, so equal values never show up as equal
        // rows.
        assertFalse(Arrays.equals(raw.get("TABLE_BLE", "fileselectionmode"), raw.get("TABLE_BLE", "other")));
        assertEquals("preselected_file", store.getConfigParam("other"));
        assertEquals(SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile,
                SettingsManager.getInstance().getBLECommunicationMode());

        // The test expects codes 1 and 3 to arrive as the BLE-enabled state and the IDC_POLLING
        // message once the looper runs, and null data is accepted.
        manager.getSDKListener().sendMessageToUI(1, new byte[] {3});
        manager.getSDKListener().sendMessageToUI(3, null);
        idle();
        assertTrue(events.containsAll(Arrays.asList("ble PLUGIN_BLESTATE_ENABLED", "message IDC_POLLING")));

        manager.requestAvailableTechnologies(recorder);
        await(() -> lastEvent().startsWith("technologies"));
        // The reported technologies are the profiles given to create, in that order.
        assertEquals("technologies [BLE, SMC_DEFI]", lastEvent());

        // Another BLE plugin takes the messages from now on.
        List<String> sent = new ArrayList<>();
        // The replacement plugin records each command it is sent and answers {"status":0}. The
        // next reader message must reach it wrapped as an IDC_MESSAGE.
        manager.setBLEPlugin(new com.calrolix.secureelement.SecureElement() {
            public void open(String aid) { }
            public void close(String aid) { }
            public void release() { }
            public byte[] exchange(String aid, byte[] command) {
                sent.add(new String(command));
                return "{\"status\":0}".getBytes();
            }
            public void enableContactlessInterface(boolean enabled) { }
            public int getType() { return 0; }
            public byte[] getSelectResponse(String aid) { return null; }
        });
        manager.sendMessageToBleReader(0, new byte[] {5});
        assertTrue(sent.get(0), sent.get(0).contains("\"IDC_MESSAGE\""));
    }

    @Test
    public void pushTokenWaitsForRegistrationThenGoesToTheServer() throws Exception {
        create(ProfileIDs.BLE);
        // A token set before registration is held and then sent as registrationId during
        // registerWallet.
        manager.setGCMToken("push-2");
        String walletId = register();
        assertEquals("push-2", server.wallet(walletId).registration.get("registrationId").getAsString());
        // Once the wallet is registered, a new token goes straight to the server as pushId and is
        // also stored.
        manager.setGCMToken("push-3");
        idle();
        assertEquals("push-3", server.wallet(walletId).pushId);
        assertEquals("push-3", manager.getPersistentStore().getGCMToken());
    }

    @Test
    public void pushMessageRunsTheRemoteAdminExchangeOnTheMicroSdCard() throws Exception {
        // The remote admin server hands out these two commands and records both the requests and
        // the card's answers. It is routed at the server root.
        RemoteAdminServer ram = new RemoteAdminServer(Arrays.asList(ByteArray.hexStrToBytes("80CA9F7F00"),
                ByteArray.hexStrToBytes("80E60C00")));
        server.route("/", ram);
        create(ProfileIDs.SMC_DEFI);
        // The card answers commands with INS CA with 9F7F01AA9000 and all other commands with
        // 9000.
        SdCard.setResponder(apdu -> ByteArray.hexStrToBytes(apdu[1] == (byte) 0xCA ? "9F7F01AA9000" : "9000"));
        // The payload is 81 { 8B "ram" } in hex, the form ApplicationInfo reads. The test expects
        // the sync manager to be released when the run ends, and await waits for that.
        Intent push = new Intent().putExtra("payload", "81058B03" + ByteArray.bytesToHexString("ram".getBytes(), ""))
                .putExtra("APPLICATION_NOT_RUNNING", true);
        manager.handlePushMessage(push);
        await(() -> WalletSyncManager.getInstance() == null);
        // Two requests reach the server: the first has x-admin-from ram and the second has script
        // status ok. The server also holds the card's two answers in order.
        assertEquals(2, ram.requests.size());
        assertEquals("ram", ram.requests.get(0).headers.get("x-admin-from"));
        assertEquals("ok", ram.requests.get(1).headers.get("x-admin-script-status"));
        assertEquals(Arrays.asList("9F7F01AA9000", "9000"), Arrays.asList(
                ByteArray.bytesToHexString(ram.responses.get(0), ""), ByteArray.bytesToHexString(ram.responses.get(1), "")));
    }

    @Test
    public void pushWithoutPayloadStartsASyncRun() throws Exception {
        create(ProfileIDs.SMC_DEFI);
        String walletId = register();
        manager.handlePushMessage(new Intent());
        // A push without a payload starts a sync run, and both its start and its completion must
        // be reported.
        await(() -> events.contains("syncComplete"));
        assertTrue(events.contains("syncStarted"));
        // SE data for BLE, which is not configured: the failure goes back and the run still completes.
        server.queueSeData(walletId, writeDoorFile().getBytes());
        synchronize();
        // The failed BLE write comes back as a single zero byte instead of the JSON status.
        assertArrayEquals(new byte[] {0}, server.wallet(walletId).seResults.values().iterator().next());
    }

    @Test
    public void refusesMissingSettingsAndUnconfiguredElements() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Built with a bare activity and a null push token, and with only SMC_DEFI configured.
        manager = IDConnectFactory.createIDConnectManager(activity, recorder, "wallet-1", null, PushTypes.GCM,
                Collections.singletonList(ProfileIDs.SMC_DEFI), recorder, recorder);
        WalletSyncManager sync = WalletSyncManager.getInstance();
        // A second create reuses the manager, with the first one's profiles.
        IDConnectFactory.createIDConnectManager(app, recorder, "wallet-2", null, PushTypes.GCM,
                Collections.singletonList(ProfileIDs.BLE), recorder, recorder);
        assertSame(sync, WalletSyncManager.getInstance());
        manager.setUsername("user");
        manager.setPassword("pw");
        // The username and password are set but the URL is not, and the exception reports whether
        // each setting is present.
        try {
            manager.registerWallet(recorder, null, "se-1", ConfirmationMethod.SMS);
            fail("no server URL");
        } catch (ServerParamException e) {
            assertTrue(e.isUsernameSet());
            assertTrue(e.isPasswordSet());
            assertFalse(e.isUrlSet());
        }
        try {
            // BLE was not among the first create's profiles, so reader messages are refused even
            // though the second create asked for BLE.
            manager.sendMessageToBleReader(0, new byte[] {1});
            fail("BLE is not configured");
        } catch (SETypeNotSupportedException expected) {
        }
    }
}

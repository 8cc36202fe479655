/*
 * Drives the wallet SDK end to end inside Robolectric. It fakes a phone with Bluetooth LE and a
 * microSD card, starts a local wallet server that routes to a remote-admin server, then calls the
 * manager in a fixed order: creation, registration, app installs, sync, card toggling, push
 * handling and teardown. One Listeners object serves as every callback and passes the registration
 * token to completeRegistration through a shared AtomicReference. After each asynchronous call,
 * settle runs the main looper so that callbacks print before the next step starts.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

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
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.core.WalletSyncManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import walletserver.RemoteAdminServer;
import walletserver.WalletServer;

/**
 * An app's use of the SDK, run under Robolectric as the Android host against the stand-ins in
 * stubs/: `mvn -B -q test -Dtest=WalletExample`. It prints each result as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletExample {

    private static final String BLE_APP = "door";
    /**
     * Used both as a catalogue entry id and as the AID the card's responder lists, so the card
     * reports the same id the catalogue holds.
     */
    private static final String SD_APP = "A0000000041010";

    /**
     * The registration callback writes this and the test thread reads it. It stays null if no
     * success callback has arrived.
     */
    private final AtomicReference<String> token = new AtomicReference<>();

    private final Listeners listeners = new Listeners();

    /** The app's listeners: each prints what it receives. */
    private final class Listeners implements SynchroniseListener, BLEListener, SeUIListener, RegistrationListener,
            ConnectionListener {
        @Override public void synchronisationStarted() { print("sync started"); }
        @Override public void synchronisationComplete() { print("sync complete"); }
        @Override public void synchronisationFailed(int code, String message) { print("sync failed " + code); }
        @Override public void cardsUpdated() { print("cards updated"); }
        @Override public void success() { print("success"); }
        @Override public void failure(SeConnectionException e) { print("failure: " + e.getMessage()); }
        @Override public void bleStateChanged(BLEPluginTypes state) { print("BLE state " + state); }
        @Override public void pluginMessage(PluginMessageTypes type, byte[] data) { print("plugin message " + type); }
        @Override public void fail(int code, String message) { print("failed " + code + " " + message); }
        @Override public void success(boolean alreadyRegistered, String registrationToken) {
            print("registration answered" + (registrationToken != null ? ", token " + registrationToken : ""));
            // Stores even a null token, overwriting any earlier value.
            token.set(registrationToken);
        }
    }

    private static void print(String line) {
        System.out.println("  -> " + line);
    }

    private static void step(String name) {
        System.out.println(name);
    }

    /**
     * Lets the main thread deliver what arrives while time passes: the SDK's requests run on
     * background threads, and a real app's looper runs by itself.
     */
    private static void settle(Duration time) throws InterruptedException {
        // Runs at least 30 rounds, or one per 80 ms asked for. Duration.ZERO gives 30 rounds, so 3
        // s of looper time in about 300 ms of real sleep. Sixteen seconds gives 16000 / 80 = 200
        // rounds, so 20 s of looper time.
        for (long step = 0; step < Math.max(30, time.toMillis() / 80); step++) {
            // Advances the main looper's clock and runs every message due by then, including
            // delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real sleep lets the SDK's background threads finish and post their results before
            // the next idle.
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // The phone: Bluetooth LE on, and a microSD card whose Contactless Registry lists one applet.
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // Without the feature flag, multiple-advertisement support and the ON state, the BLE path
        // sees no usable adapter.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Checks the APDU's second byte, the instruction. For 0xF2 the reply is a 0x61 template of
        // 9 bytes, holding tag 0x4F with the 7-byte AID, followed by 9000. Every other command
        // gets the bare 9000 status word.
        SdCard.setResponder(apdu -> ByteArray.hexStrToBytes(apdu[1] == (byte) 0xF2
                ? "61094F07" + SD_APP + "9000" : "9000"));

        // The servers: the wallet server with its catalogue, and the remote-admin server.
        WalletServer server = new WalletServer().addUser("alice", "secret")
                .addCatalogueEntry(BLE_APP, 3, "ble", "BLE", Collections.singletonMap("NAME", "Office door"))
                .addCatalogueEntry(SD_APP, 1, "advant", "SDCARD", Collections.singletonMap("NAME", "Payment card"));
        // One command APDU is queued for the card. The card's answers collect in responses, which
        // the push step reads.
        RemoteAdminServer remoteAdmin = new RemoteAdminServer(
                Collections.singletonList(ByteArray.hexStrToBytes("80CA9F7F00")));
        // Must start before setServerURL reads server.url().
        server.route("/", remoteAdmin).start();

        step("createIDConnectManager");
        // The same object is passed as each listener type the factory asks for.
        IDConnectManager manager = IDConnectFactory.createIDConnectManager(context, listeners, "wallet-1",
                "push-token-1", PushTypes.GCM, Arrays.asList(ProfileIDs.BLE, ProfileIDs.SMC_DEFI), listeners,
                listeners);
        manager.setServerURL(server.url());
        manager.setUsername("alice");
        manager.setPassword("secret");
        manager.setWalletID("wallet-1");
        // Lets the main thread run whatever the manager posted during setup.
        settle(Duration.ZERO);

        step("registerWallet");
        manager.registerWallet(listeners, Collections.singletonList(new Property("model", "Pixel")), "se-1",
                ConfirmationMethod.SMS);
        settle(Duration.ZERO);

        step("completeRegistration");
        // If registerWallet's answer did not arrive within the settle, this passes null.
        manager.completeRegistration(listeners, token.get());
        settle(Duration.ZERO);

        step("addApp " + BLE_APP + ", addApp " + SD_APP);
        manager.addApp(listeners, BLE_APP);
        manager.addApp(listeners, SD_APP);
        settle(Duration.ZERO);

        step("synchronize (the server also sends the door's credential file to the BLE plugin)");
        // The server's side: it queues the file for this wallet instance.
        server.queueSeData(WalletSyncManager.getInstance().getStorage().getWalletInstanceId(),
                doorCredential().getBytes());
        manager.synchronize();
        // The sync plus the BLE plugin's file write gets the longer settle of 200 rounds.
        settle(Duration.ofSeconds(16));

        step("getAllCards");
        for (WalletApplication card : manager.getAllCards()) {
            print(card.getWalletAppId() + " q" + card.getQualifier() + " " + card.getTechnologyName() + " on "
                    + card.getSeType() + ", " + card.getAppStatus());
        }

        for (String app : new String[] {BLE_APP, SD_APP}) {
            // Must match the qualifiers given to addCatalogueEntry: 3 for the door and 1 for the
            // card.
            int qualifier = app.equals(BLE_APP) ? 3 : 1;
            step("activateCard " + app);
            manager.activateCard(app, qualifier);
            settle(Duration.ZERO);
            step("deactivateCard " + app);
            manager.deactivateCard(app, qualifier);
            settle(Duration.ZERO);
        }

        step("sendMessageToBleReader");
        // No settle follows, since the message only waits for the reader's next poll.
        manager.sendMessageToBleReader(0, "Welcome".getBytes());
        print("queued for the reader's next poll");

        step("setConfigParam rssi -70, getConfigParam rssi");
        manager.setConfigParam("rssi", "-70");
        print("rssi = " + manager.getConfigParam("rssi"));

        step("handlePushMessage (remote administration of the microSD card)");
        // Tag 0x81 of length 5 wraps tag 0x8B of length 3, which holds the three ASCII bytes of
        // "ram" as hex.
        manager.handlePushMessage(new Intent().putExtra("payload", "81058B03" + ByteArray.bytesToHexString(
                "ram".getBytes(), "")));
        settle(Duration.ZERO);
        // get(0) throws if the card answered no command.
        print("card answered " + remoteAdmin.responses.size() + " command(s): "
                + ByteArray.bytesToHexString(remoteAdmin.responses.get(0), ""));

        step("requestAvailableTechnologies");
        manager.requestAvailableTechnologies(ids -> print("supported: " + ids));
        settle(Duration.ZERO);

        step("removeApp " + BLE_APP);
        // The removal needs the same qualifier the app was installed with.
        manager.removeApp(listeners, BLE_APP, 3);
        settle(Duration.ZERO);

        step("unregisterWallet");
        manager.unregisterWallet(listeners);
        settle(Duration.ZERO);

        step("finalise");
        manager.finalise();
        // Clears the static responder so later code does not reuse this card.
        SdCard.setResponder(null);
        server.stop();
    }

    /** The credential file the wallet server sends for the door app, as the BLE plugin stores it. */
    private static String doorCredential() {
        Base64.Encoder b64 = Base64.getEncoder();
        // A 16-byte file id, sent Base64-encoded as the filename.
        byte[] fileId = {0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        // The key fields and data are 16-byte zero-filled arrays in Base64, and the data length
        // matches filesize 16.
        return "{\"operation\":\"WRITE\",\"filename\":\"" + b64.encodeToString(fileId)
                + "\",\"walletCustomerAppId\":\"" + BLE_APP + "\",\"qualifier\":3,\"keyRO\":\""
                + b64.encodeToString(new byte[16]) + "\",\"keyRW\":\"" + b64.encodeToString(new byte[16])
                + "\",\"keyDeriveInfo\":\"AQIDBA==\",\"data\":\"" + b64.encodeToString(new byte[16])
                + "\",\"filesize\":16}";
    }
}

/*
 * Tests WalletServerClient against a local WalletServer that keeps users, a catalogue and state
 * for each wallet. Every request goes through call, which sends it with a fresh Recorder, idles
 * the main looper and demands exactly one callback. That callback comes back as an array of its
 * name and arguments, and expect compares the array whole. Helpers chain the registration steps so
 * later tests start from a registered wallet, and reply swaps a route's body for hand-written
 * JSON. Assertions read both the callback and what the server recorded.
 */
package com.telmerex.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.elrevia.params.AppStatus;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.wallet.listener.DeviceIdListener;
import com.telmerex.wallet.listener.ExchangeDataListener;
import com.telmerex.wallet.listener.InitiateRegistrationListener;
import com.telmerex.wallet.listener.NextOperationListener;
import com.telmerex.wallet.listener.SynchDeviceListener;
import com.telmerex.wallet.model.Operation;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import walletserver.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class WalletServerClientTest {

    private WalletServer server;
    private WalletServerClient client;

    /** Records every callback as its name followed by its arguments. */
    static final class Recorder implements ConnectionListener, InitiateRegistrationListener, DeviceIdListener,
            SynchDeviceListener, NextOperationListener, ExchangeDataListener {
        /**
         * Calls are kept as arrays so one assertArrayEquals can compare the name and arguments,
         * with nested byte arrays compared element by element.
         */
        final List<Object[]> calls = new ArrayList<>();

        private void add(Object... call) {
            calls.add(call);
        }

        /**
         * Each overload records its name first; the two boolean onSuccess forms are told apart by
         * the tags registration and deviceId.
         */
        @Override public void fail(int code, String message) { add("fail", code, message); }
        @Override public void success() { add("success"); }
        @Override public void onSuccess(boolean done, String id, String token) { add("registration", done, id, token); }
        @Override public void onSuccess(boolean done, byte[] deviceId) { add("deviceId", done, deviceId); }
        @Override public void onSuccess(List<WalletApplication> apps) { add("apps", apps); }
        @Override public void onSuccess(Operation operation) { add("operation", operation); }
        @Override public void onSuccess(Status status, long id, byte[] data) { add("data", status, id, data); }
    }

    /**
     * Lets a test pass a lambda that may throw ServerParamException, which client methods raise
     * before sending.
     */
    interface Call {
        void send(Recorder listener) throws ServerParamException;
    }

    @Before
    public void setUp() throws Exception {
        // Each request runs inside execute(); idling the main looper then delivers its callback.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Map<String, Object> metadata = new LinkedHashMap<>();
        // This metadata, including an int VALID_FROM and a list of images, comes back in the apps
        // from synchDeviceFromWallet.
        metadata.put("NAME", "Door key");
        metadata.put("COMPANY_NAME", "Acme");
        metadata.put("VALID_FROM", 20240101);
        metadata.put("IMAGES", Arrays.asList("a.png", "b.png"));
        // The server accepts basic auth as user/pw and offers one catalogue entry, door, with
        // qualifier 3.
        server = new WalletServer().addUser("user", "pw")
                .addCatalogueEntry("door", 3, "MIFARE_DESFIRE", "BLE", metadata).start();
        client = new WalletServerClient(RuntimeEnvironment.getApplication());
        // All three settings are needed, or each request throws before sending, as the last test
        // shows.
        client.setServerUrl(server.url());
        client.setUsername("user");
        client.setPassword("pw");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Sends one request and returns its one callback. */
    private Object[] call(Call request) throws ServerParamException {
        Recorder listener = new Recorder();
        request.send(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback per request; a second call to fail or onSuccess breaks this
        // assertion.
        assertEquals(1, listener.calls.size());
        return listener.calls.get(0);
    }

    private void expect(Call request, Object... expected) throws ServerParamException {
        assertArrayEquals(expected, call(request));
    }

    private void reply(String name, String body) {
        // Replaces the route of the named call with a fixed 200 reply carrying the given JSON.
        server.route("/WalletServer/" + name,
                request -> new WalletServer.Reply(200, "OK", body.getBytes(StandardCharsets.UTF_8)));
    }

    private Object[] initiate(String walletId) throws ServerParamException {
        // Starts registration with fixed details; the expected JSON in initiateAndRegisterWallet
        // shows how each argument is sent.
        return call(l -> client.initiateWalletRegistration(l, "push-1", walletId, "se-1", PushTypes.GCM, "cud-1",
                Arrays.asList(ProfileIDs.UICC, ProfileIDs.SMC_DEFI), "1.14.0.0",
                Collections.singletonList(new Property("model", "Pixel")), ConfirmationMethod.SMS));
    }

    private String registeredWallet() throws ServerParamException {
        // Index 2 of the registration callback is the new wallet id, and registering with the
        // server's token for it completes the registration.
        String id = (String) initiate("wallet-1")[2];
        call(l -> client.registerWallet(l, id, server.wallet(id).token));
        return id;
    }

    @Test
    public void initiateAndRegisterWallet() throws Exception {
        Object[] initiated = initiate("wallet-1");
        assertEquals("registration", initiated[0]);
        assertEquals(false, initiated[1]);
        String id = (String) initiated[2];
        WalletServer.Wallet wallet = server.wallet(id);
        // The token handed back equals the one the server keeps for this wallet.
        assertEquals(wallet.token, initiated[3]);
        // The two profiles are sent as [0,1], PushTypes.GCM as "GCM" and ConfirmationMethod.SMS as
        // 0.
        assertEquals("{\"registrationId\":\"push-1\",\"walletId\":\"wallet-1\",\"pushType\":\"GCM\",\"profileId\":[0,1],"
                + "\"sdkVersion\":\"1.14.0.0\",\"info\":[{\"key\":\"model\",\"value\":\"Pixel\"}],\"publicSEId\":\"se-1\","
                + "\"confirmationMethod\":0,\"cud\":\"cud-1\"}", wallet.registration.toString());

        Object[] registered = call(l -> client.registerWallet(l, id, wallet.token));
        assertEquals("deviceId", registered[0]);
        assertEquals(false, registered[1]);
        // The device id bytes arrive unchanged, and the server marks the wallet registered.
        assertArrayEquals(wallet.deviceId, (byte[]) registered[2]);
        assertTrue(wallet.registered);
    }

    @Test
    public void registrationErrorsAndAlreadyRegistered() throws Exception {
        String id = (String) initiate("wallet-1")[2];
        // A wrong token yields fail with code 49200 and the server's description.
        expect(l -> client.registerWallet(l, id, "000000x"), "fail", 49200, "Invalid token");
        call(l -> client.registerWallet(l, id, server.wallet(id).token));
        // 49000 reaches onSuccess with the flag set, not fail.
        expect(l -> client.registerWallet(l, id, "1"), "deviceId", true, null);
        // Starting registration again for a registered wallet id reaches onSuccess with done true
        // and with no id or token.
        assertArrayEquals(new Object[] {"registration", true, null, null}, initiate("wallet-1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addSynchroniseAndRemoveApps() throws Exception {
        String id = registeredWallet();
        expect(l -> client.addAppFromWallet(l, id, "door"), "success");
        List<Pair<String, String>> parameters = Collections.singletonList(new Pair<>("colour", "red"));
        expect(l -> client.addAppFromWalletWithParameters(l, id, "door", parameters), "success");
        // Parameters are sent as name/value objects.
        assertEquals("[{\"name\":\"colour\",\"value\":\"red\"}]", server.wallet(id).apps.get(0).parameters.toString());

        List<WalletApplicationInfo> local = Collections.singletonList(
                new WalletApplicationInfo("old", "7", AppStatus.AVAILABLE, 1));
        // The local app info is reported with walletAppId, metadataVersion, a lowercase appStatus
        // and qualifier.
        Object[] synced = call(l -> client.synchDeviceFromWallet(l, id, local, true));
        assertEquals("[{\"walletAppId\":\"old\",\"metadataVersion\":\"7\",\"appStatus\":\"available\",\"qualifier\":1}]",
                server.wallet(id).reported.toString());
        List<WalletApplication> apps = (List<WalletApplication>) synced[1];
        assertEquals(1, apps.size());
        WalletApplication app = apps.get(0);
        assertEquals("door", app.getWalletAppId());
        assertEquals(3, app.getQualifier());
        assertEquals(AppStatus.DEPLOYED, app.getAppStatus());
        assertEquals(Technologies.MIFARE_DESIRE, app.getTechnologyName());
        assertEquals(SeType.BLE, app.getSeType());
        assertEquals("Door key", app.getMetadata().getName());
        assertEquals("Acme", app.getMetadata().getCompanyName());
        // The int 20240101 is read back as the string "20240101".
        assertEquals("20240101", app.getMetadata().getValidFrom());
        assertEquals(Arrays.asList("a.png", "b.png"), app.getMetadata().getImages());
        // An app without metadata is stored and read back so, and takes metadata on a merge.
        WalletApplication bare = WalletApplication.deserialise(
                new WalletApplication("door", null, AppStatus.DEPLOYED, "1", null, null, null, 3).serialise());
        // A round trip through serialise and deserialise keeps null metadata null; mergeApp then
        // takes the metadata from app.
        assertNull(bare.getMetadata());
        bare.mergeApp(app);
        assertEquals("Door key", bare.getMetadata().getName());

        expect(l -> client.removeAppFromWallet(l, id, "door", 3), "success");
        // A null local list is reported as an empty JSON array, and the removed app comes back as
        // REMOVED.
        apps = (List<WalletApplication>) call(l -> client.synchDeviceFromWallet(l, id, null, true))[1];
        assertEquals(AppStatus.REMOVED, apps.get(0).getAppStatus());
        assertEquals("[]", server.wallet(id).reported.toString());
        // Removing the app a second time fails with 69900, as does adding an app the catalogue
        // lacks.
        expect(l -> client.removeAppFromWallet(l, id, "door", 3), "fail", 69900, "Application not in wallet");
        expect(l -> client.addAppFromWallet(l, id, "gate"), "fail", 69900, "Unknown wallet application");
    }

    @Test
    public void nextOperationFollowsTheWalletAndExchangesSeData() throws Exception {
        String id = registeredWallet();
        // The wallet's state picks the operation: NOP with no apps, SYNCHRONISE after an add,
        // EXCHANGE_SE_DATA once SE data is queued after a synchronise, and NOP again once that
        // data is fetched.
        expect(l -> client.nextOperation(l, id, true), "operation", Operation.NOP);
        call(l -> client.addAppFromWallet(l, id, "door"));
        expect(l -> client.nextOperation(l, id, false), "operation", Operation.SYNCHRONISE);
        call(l -> client.synchDeviceFromWallet(l, id, null, true));
        server.queueSeData(id, new byte[] {0x00, (byte) 0xA4, 0x04, 0x00});
        expect(l -> client.nextOperation(l, id, false), "operation", Operation.EXCHANGE_SE_DATA);

        Object[] data = call(l -> client.exchangeSEData(l, id, true));
        // The data reply carries status 29000, the operation id used below for the result, and the
        // queued bytes.
        assertEquals(29000, ((Status) data[1]).getCode());
        long operationId = (Long) data[2];
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00}, (byte[]) data[3]);
        expect(l -> client.nextOperation(l, id, false), "operation", Operation.NOP);

        // 60 bytes: the client's Base64 wraps the line.
        byte[] answer = new byte[60];
        // Base64.DEFAULT breaks lines at 76 characters; 60 bytes encode to 80 characters, so the
        // sent text contains a line break that the server must accept.
        answer[59] = (byte) 0x90;
        expect(l -> client.exchangeSEDataResult(l, operationId, answer, true), "success");
        assertArrayEquals(answer, server.wallet(id).seResults.get(operationId));
        // A second result for the same operation id is refused, and with nothing queued
        // exchangeSEData fails.
        expect(l -> client.exchangeSEDataResult(l, operationId, answer, true), "fail", 69900, "Unknown operation");
        expect(l -> client.exchangeSEData(l, id, true), "fail", 69900, "No SE data queued");
    }

    @Test
    public void updatePushIdAndUnregister() throws Exception {
        String id = registeredWallet();
        WalletServer.Wallet wallet = server.wallet(id);
        expect(l -> client.updatePushId(l, id, "push-2", PushTypes.GCM), "success");
        assertEquals("push-2", wallet.pushId);
        assertEquals("GCM", wallet.pushType);
        expect(l -> client.unregisterWallet(l, id), "success");
        assertNull(server.wallet(id));
    }

    @Test
    public void nextOperationCookieIsSentOnResumedCalls() throws Exception {
        String id = registeredWallet();
        // This call leaves the client holding a session cookie.
        call(l -> client.nextOperation(l, id, true));
        // Basic auth would now fail: only the session cookie can pass.
        client.setPassword("wrong");
        // With the cookie, synch with true and nextOperation with false pass; synch with false and
        // nextOperation with true are refused 401, so they do not use the cookie.
        assertEquals("apps", call(l -> client.synchDeviceFromWallet(l, id, null, true))[0]);
        assertEquals("operation", call(l -> client.nextOperation(l, id, false))[0]);
        expect(l -> client.synchDeviceFromWallet(l, id, null, false), "fail", 401, "Unauthorized");
        expect(l -> client.nextOperation(l, id, true), "fail", 401, "Unauthorized");
        // Once the cookie is cleared only the wrong password is left, so even exchangeSEData with
        // true is refused.
        client.setCookie(null);
        expect(l -> client.exchangeSEData(l, id, true), "fail", 401, "Unauthorized");
    }

    @Test
    public void failuresReachFailOnceWithTheirCode() throws Exception {
        // A reply without a status fails once.
        server.route("/WalletServer/NextOperation", request -> new WalletServer.Reply(200, "OK",
                "{\"nextOperationResponse\":{\"operation\":\"NOP\"}}".getBytes(StandardCharsets.UTF_8)));
        // A reply with no status field fails with code -1, whatever else it holds.
        expect(l -> client.nextOperation(l, "w", true), "fail", -1, "Response does not contain status");
        // So do an unknown operation and a list of apps missing or not a list.
        String ok = "\"status\":{\"code\":29000,\"description\":\"OK\"}";
        String bad = "Incorrectly formatted response from server";
        // REBOOT is not an Operation value, so the reply is reported as badly formatted.
        reply("NextOperation", "{\"r\":{" + ok + ",\"operation\":\"REBOOT\"}}");
        expect(l -> client.nextOperation(l, "w", true), "fail", -1, bad);
        reply("SynchDeviceFromWallet", "{\"r\":{" + ok + "}}");
        expect(l -> client.synchDeviceFromWallet(l, "w", null, true), "fail", -1, bad);
        reply("SynchDeviceFromWallet", "{\"r\":{" + ok + ",\"walletApplications\":{}}}");
        expect(l -> client.synchDeviceFromWallet(l, "w", null, true), "fail", -1, bad);
        // A top-level status after a plain value is found.
        reply("NextOperation", "{\"operation\":\"NOP\"," + ok + "}");
        expect(l -> client.nextOperation(l, "w", true), "operation", Operation.NOP);
        client.setPassword("wrong");
        // With no cookie, the wrong password yields 401 with the server's reason.
        expect(l -> client.addAppFromWallet(l, "w", "door"), "fail", 401, "Unauthorized");
        int port;
        // Binding port 0 picks a free port, which is closed again when the try block ends, so
        // nothing listens there and the request gets no response.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        client.setServerUrl("http://127.0.0.1:" + port);
        expect(l -> client.unregisterWallet(l, "w"), "fail", -1, "No response from server");
    }

    @Test
    public void missingUrlUserOrPasswordThrowsBeforeAnyRequest() {
        // Only the URL is missing, and the exception's flags report which settings were absent.
        client.setServerUrl(null);
        Recorder listener = new Recorder();
        try {
            client.nextOperation(listener, "w", true);
            fail("no ServerParamException");
        } catch (ServerParamException e) {
            assertFalse(e.isUrlSet());
            assertTrue(e.isUsernameSet());
            assertTrue(e.isPasswordSet());
        }
        // Idling shows that no callback was queued either.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.calls.isEmpty());
    }
}

/*
 * Runs ExchangeHandler against a local WalletServer and a scripted SdCard. The server route hands
 * out queued replies in order and records every request, and the card responder records each
 * command's length and answers 90 00. The listener turns each outcome into a string. AsyncTask
 * work runs inline and idling the main looper delivers the callbacks, so each test can check
 * requests, card commands and outcomes right after execute. The cases are a retried 500 followed
 * by long commands, a 500 with no retries left, and rounds stopped by a redirect or a failed card
 * command.
 */
package com.telmerex.core.tsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.utilities.ByteArray;
import com.devicefidelity.lib.SDAPDUConnection;
import com.devicefidelity.lib.SdCard;
import com.telmerex.core.callback.StatusListener;
import com.telmerex.core.tsm.info.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import walletserver.WalletServer;

/** The remote-admin exchange's rules: long-form lengths, retries on unexpected statuses. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeHandlerTest {

    private final List<String> outcomes = new ArrayList<>();
    private final List<WalletServer.Request> requests = new ArrayList<>();
    private final List<Integer> commandLengths = new ArrayList<>();
    private final List<WalletServer.Reply> replies = new ArrayList<>();
    private WalletServer server;
    private Platform platform;

    /**
     * Each callback appends one line, so the list shows both which callbacks ran and how often.
     */
    private final StatusListener listener = new StatusListener() {
        @Override
        public void onFailure(Exception exception, boolean applicationNotRunning) {
            outcomes.add("failure " + exception.getMessage());
        }

        @Override
        public void onConnectionChanged(boolean applicationNotRunning) {
            outcomes.add("done " + applicationNotRunning);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runs the handler's background work on the calling thread, so the network and card steps
        // are finished before the test idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every command sent to the card is answered 90 00, with its length recorded first.
        SdCard.setResponder(apdu -> {
            commandLengths.add(apdu.length);
            return new byte[] {(byte) 0x90, 0x00};
        });
        server = new WalletServer().route("/", request -> {
            requests.add(request);
            // Hands out the queued replies one by one but keeps the last one in place, so any
            // further request gets that reply again instead of failing on an empty list.
            return replies.size() > 1 ? replies.remove(0) : replies.get(0);
        }).start();
        platform = AndroidPlatform.create("", null, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        platform.shutdown();
        SdCard.setResponder(null);
        server.stop();
    }

    /**
     * Every handler uses secure element 2 and the server's root URL; the flag reaches the
     * listener, as the "done true" outcome shows.
     */
    private ExchangeHandler handler(boolean applicationNotRunning) {
        return new ExchangeHandler(platform.getSecureElement(2), listener, applicationNotRunning, server.url(),
                new ApplicationInfo(ByteArray.hexStrToBytes("81038B0141")));
    }

    private static WalletServer.Reply reply(int status, byte[] body) {
        return new WalletServer.Reply(status, "Status", body);
    }

    @Test
    public void longFormLengthsAfterARetriedStatus() throws Exception {
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        // The script holds two zero-filled commands of 0x10000 and 0x1000C bytes, each behind a
        // long-form length, and ends with two zero bytes; commandLengths must record exactly those
        // two sizes.
        script.write(ByteArray.hexStrToBytes("AE802283010000"));
        script.write(new byte[0x10000]);
        script.write(ByteArray.hexStrToBytes("22840001000C"));
        script.write(new byte[0x1000C]);
        script.write(new byte[] {0, 0});
        // The replies come in order: a 500 that forces a retry, the script, then 204 for the
        // posted results.
        replies.add(reply(500, new byte[0]));
        replies.add(reply(200, script.toByteArray()));
        replies.add(reply(204, new byte[0]));

        handler(true).execute(false);
        shadowOf(Looper.getMainLooper()).idle();

        // The 500 starts the exchange over once, and nothing else is posted for it.
        assertEquals(3, requests.size());
        // The three requests are the first post (answered 500), its repeat that fetched the
        // script, and the post of the card replies; only the first is checked for x-admin-from A.
        assertEquals("A", requests.get(0).headers.get("x-admin-from"));
        assertEquals(List.of(0x10000, 0x1000C), commandLengths);
        // The results post carries one 90 00 per command, the same answers the responder returned.
        assertArrayEquals(ByteArray.hexStrToBytes("AF802202900022029000" + "0000"), requests.get(2).body);
        assertEquals(List.of("done true"), outcomes);
        // The remote-admin session is closed: the next open selects again.
        platform.getSecureElement(2).open("A00000015143525300");
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, platform.getSecureElement(2).getSelectResponse(null));
    }

    @Test
    public void unexpectedStatusWithNoRetriesLeftFailsOnce() {
        // With retries set to zero, a single 500 means one post and one failure that names the
        // status.
        replies.add(reply(500, new byte[0]));
        ExchangeHandler handler = handler(false);
        handler.setRetriesLeft(0);
        handler.execute(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertEquals(List.of("failure Unexpected status 500"), outcomes);
    }

    @Test
    public void nextUriOnNoContentAndAFailedCardCommandPostNothingMoreHere() throws Exception {
        // The post follows the next URI (https on the same host, where nothing answers).
        replies.add(reply(204, new byte[0]));
        replies.get(0).headers.put("X-Admin-Next-URI", "/next");
        replies.add(reply(204, new byte[0]));
        ExchangeHandler handler = handler(false);
        handler.setRetriesLeft(0);
        handler.execute(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The post to /next never reaches this server, so only the first request is counted.
        assertEquals(1, requests.size());

        // The card's contact interface is off after the first command: the round fails, and no partial
        // script is posted as ok.
        requests.clear();
        outcomes.clear();
        replies.clear();
        // This responder disables the card's contact interface while answering the first command,
        // so the script's second command fails.
        SdCard.setResponder(apdu -> {
            try {
                SDAPDUConnection.getInstance().disable7816Interface();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new byte[] {(byte) 0x90, 0x00};
        });
        // A script of two short commands; with the interface off after the first, nothing is
        // posted once the script is fetched.
        replies.add(reply(200, ByteArray.hexStrToBytes("AE80" + "2201AA" + "2201BB" + "0000")));
        replies.add(reply(204, new byte[0]));
        handler(false).execute(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the request that fetched the script arrives, and the listener gets a single
        // failure.
        assertEquals(1, requests.size());
        assertEquals(List.of("failure Failed to exchange APDU with the card."), outcomes);
    }
}

/*
 * Drives the SIM element through a scripted card. It checks how exchange handles status words that
 * need a follow-up (61xx, 6Cxx) or a reopened channel (6D, 68), and that channels close and reopen
 * on demand. It also checks the reasons and messages of connection failures. Each test connects
 * the element on another thread first, and after each test the static responder and card presence
 * are restored.
 */
package com.calrolix.seeksecureelement;

import static com.calrolix.CardScript.bytes;
import static com.calrolix.CardScript.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import com.calrolix.CardScript;
import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simalliance.openmobileapi.SimCard;

@RunWith(RobolectricTestRunner.class)
public class SeekSecureElementTest {

    private static final String AID = "A0000000031010";
    /**
     * SELECT ends with an Le byte, and the script matches only this exact form, so counting it
     * below counts every select the element sends.
     */
    private static final String SELECT = "00A4040007A000000003101000";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreCard() {
        SimCard.setResponder(null);
        SimCard.setPresent(true);
    }

    @Test
    public void simChannelExchangesApdus() throws Exception {
        CardScript card = new CardScript()
                .on(SELECT, "6F0484024F009000")
                .on("80CA9F7F00", "6110")                                   // 61xx: GET RESPONSE chain
                .on("00C0000010", "0081BEE52A25649719B6446C8E15B9A583D0")
                .on("00C0000002", "10119000")
                .on("80CA00CF00", "6C03")                                   // 6Cxx: resend with Le
                .on("80CA00CF03", "0102039000")
                .on("80E2000000", "6D00", "AA9000")                         // 6D and 68: reopen, resend
                .on("80E4000000", "6881", "BB9000");
        SimCard.setResponder(card);
        Platform platform = AndroidPlatform.create("key", null, context);
        SecureElement sim = platform.getSecureElement(0);
        CardScript.connect(sim);

        sim.open(AID);
        // The select response is looked up without regard to case, so the lower-case AID finds
        // what open stored.
        assertEquals("6F0484024F009000", hex(sim.getSelectResponse(AID.toLowerCase())));
        // Worked chain: 6110 makes the element send GET RESPONSE for 16 bytes. Those bytes end in
        // 6102, so a second GET RESPONSE for 2 bytes follows. The parts join to 16 data bytes,
        // then 1011, then 9000.
        assertEquals("000102030405060708090A0B0C0D0E0F10119000", hex(sim.exchange(AID, bytes("80CA9F7F00"))));
        // 6C03 makes the element resend the command with Le 03 and return that answer.
        assertEquals("0102039000", hex(sim.exchange(AID, bytes("80CA00CF00"))));
        // Each first answer (6D00, then 6881) makes the element reopen the channel and resend. On
        // the resend, CardScript gives the second scripted answer.
        assertEquals("AA9000", hex(sim.exchange(AID, bytes("80E2000000"))));
        assertEquals("BB9000", hex(sim.exchange(AID, bytes("80E4000000"))));
        // One select comes from open, plus one for each of the two reopened channels.
        assertEquals(3, Collections.frequency(card.commands, SELECT));

        sim.close(AID);
        assertNull(sim.getSelectResponse(AID));
        // a channel is opened again on demand
        assertEquals("0102039000", hex(sim.exchange(AID, bytes("80CA00CF03"))));
        platform.shutdown();
    }

    @Test
    public void absentCardOrReaderFailsWithItsReason() throws Exception {
        SimCard.setPresent(false);
        SecureElement sim = AndroidPlatform.create("key", null, context).getSecureElement(0);
        CardScript.connect(sim);
        // With no card present, exchange fails with the not-present reason and its own message.
        SeConnectionException noCard = assertThrows(SeConnectionException.class,
                () -> sim.exchange(AID, bytes("80CA9F7F00")));
        assertEquals(SeConnectionException.REASON_SE_NOT_PRESENT, noCard.getReason());
        assertEquals("Card not present", noCard.getMessage());

        SimCard.setPresent(true);
        // the device has no embedded SE reader
        SeConnectionException noReader = assertThrows(SeConnectionException.class,
                () -> new SeekSecureElement(context, 1).open(AID));
        assertEquals(SeConnectionException.REASON_SE_NOT_PRESENT, noReader.getReason());
        assertEquals("Can't detect reader", noReader.getMessage());

        // the card taken out while a channel is open
        sim.open(AID);
        SimCard.setPresent(false);
        // A card removed under an open channel is reported as REASON_UNEXPECTED, not as an absent
        // card.
        SeConnectionException removed = assertThrows(SeConnectionException.class,
                () -> sim.exchange(AID, bytes("80CA9F7F00")));
        assertEquals(SeConnectionException.REASON_UNEXPECTED, removed.getReason());

        // the service is not connected on the UI thread, where its callback would arrive
        SeekSecureElement onUi = new SeekSecureElement(context, 0);
        synchronized (onUi) { // holds off the constructor's own connecting
            // Clearing the shared static service forces open to fetch it again, which it refuses
            // on this thread.
            SeekSecureElement.seService = null;
            SeConnectionException ui = assertThrows(SeConnectionException.class, () -> onUi.open(AID));
            assertEquals("Can't retrieve the SeService on the UI thread.", ui.getMessage());
        }
    }
}

/*
 * Drives the microSD secure element (code 2) against a scripted card. It covers contactless
 * switching around open and close, select responses, a 61xx GET RESPONSE chain, the select that
 * exchange makes on its own, and a refused select after shutdown. The platform is built from an
 * activity with a null context, and the static responder is removed after the test.
 */
package com.calrolix.in2pay;

import static com.calrolix.CardScript.bytes;
import static com.calrolix.CardScript.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.calrolix.CardScript;
import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.devicefidelity.lib.SdCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class In2PayCardTest {

    private static final String AID = "A0000000031010";

    @After
    public void restoreCard() {
        SdCard.setResponder(null);
    }

    @Test
    public void microSdCardOpensExchangesAndSwitchesContactless() {
        CardScript card = new CardScript()
                .on("00A4040007A0000000031010", "6F009000")
                .on("80CA9F3600", "9F360200019000")
                .on("80CA9F1700", "6104")                    // 61xx: one GET RESPONSE
                .on("00C0000004", "9F1701039000")
                .on("00A4040007A0000000041010", "6A82");
        SdCard.setResponder(card);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Platform platform = AndroidPlatform.create("key", activity, null);
        SecureElement sd = platform.getSecureElement(2);

        // Contactless is on before any applet is open. Opening turns it off, closing turns it back
        // on, and the explicit disable leaves it off.
        sd.enableContactlessInterface(true);
        assertTrue(SdCard.isContactlessOn());
        sd.open(AID);
        // contactless is off while the contact interface is in use
        assertFalse(SdCard.isContactlessOn());
        assertEquals("6F009000", hex(sd.getSelectResponse(AID)));
        assertEquals("9F360200019000", hex(sd.exchange(AID, bytes("80CA9F3600"))));
        // The card answers 6104, so the element sends one GET RESPONSE for 4 bytes (00C0000004)
        // and returns that answer in place of 6104.
        assertEquals("9F1701039000", hex(sd.exchange(AID, bytes("80CA9F1700"))));
        sd.close(AID);
        assertTrue(SdCard.isContactlessOn());
        assertNull(sd.getSelectResponse(AID));
        sd.enableContactlessInterface(false);
        assertFalse(SdCard.isContactlessOn());

        // exchange selects the applet itself
        assertEquals("9F360200019000", hex(sd.exchange(AID, bytes("80CA9F3600"))));
        // Two selects in all: one from open and one from this exchange after close.
        assertEquals(2, card.commands.stream().filter(c -> c.startsWith("00A40400")).count());

        // After shutdown a fresh element is handed out. Opening an AID that the card answers with
        // 6A82 must fail on it.
        platform.shutdown();
        SecureElement again = platform.getSecureElement(2);
        // an applet the card cannot select
        assertThrows(SeConnectionException.class, () -> again.open("A0000000041010"));
    }
}

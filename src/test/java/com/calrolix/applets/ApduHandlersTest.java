package com.calrolix.applets;

import static com.calrolix.CardScript.bytes;
import static com.calrolix.CardScript.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import org.junit.Test;

public class ApduHandlersTest {

    private static final String VERIFY = "0020008008";
    private static final String PIN = "241234FFFFFFFFFF";
    private static final String WRONG_PIN = "1111111111111111";
    private static final String PUK = "3132333435363738";

    /** The status word of the answer, or the one the handler's exception carries. */
    private static int sw(ApduHandler handler, String apdu) {
        try {
            byte[] response = handler.handleApdu(bytes(apdu));
            return ByteArray.getShortBE(response, response.length - 2);
        } catch (SeConnectionException e) {
            return e.getStatusWord();
        }
    }

    @Test
    public void mockPaymentCardVerifiesPinAndKeepsData() {
        ApduHandler card = MockPaymentCard.getInstance("a0000000041010-pin");
        assertSame(card, MockPaymentCard.getInstance("A0000000041010-PIN"));

        // each wrong PIN uses up a try, 63Cx telling how many are left
        assertEquals(0x63C2, sw(card, VERIFY + WRONG_PIN));
        assertEquals("9F1701029000", hex(card.handleApdu(bytes("80CA9F1700"))));
        assertEquals(0x9000, sw(card, VERIFY + PIN));
        assertEquals("9F1701039000", hex(card.handleApdu(bytes("80CA9F1700"))));
        assertEquals(0x63C2, sw(card, VERIFY + WRONG_PIN));
        assertEquals(0x63C1, sw(card, VERIFY + WRONG_PIN));
        assertEquals(0x63C0, sw(card, VERIFY + WRONG_PIN));
        assertEquals(0x6A86, sw(card, VERIFY + PIN));

        // a new PIN with the PUK unblocks; a wrong PUK is refused
        assertEquals(0x6A86, sw(card, "80D2000110" + "1234FFFFFFFFFFFF" + WRONG_PIN));
        assertEquals(0x9000, sw(card, "80D2000110" + "1234FFFFFFFFFFFF" + PUK));
        assertEquals(0x63C2, sw(card, VERIFY + PIN));
        assertEquals(0x9000, sw(card, VERIFY + "1234FFFFFFFFFFFF"));
        // changing the PIN without the PUK needs a verified PIN
        assertEquals(0x9000, sw(card, "80D2008008" + PIN));
        assertEquals(0x9000, sw(card, VERIFY + PIN));

        // PUT DATA, then GET DATA reads it back
        assertEquals(0x9000, sw(card, "80DADF600107"));
        assertEquals("DF6001079000", hex(card.handleApdu(bytes("80CADF6000"))));
        assertEquals(0x6D00, sw(card, "80CAABCD00"));
        assertEquals(0x6D00, sw(card, "00B0000000"));
    }

    @Test
    public void paymentAppSimulatorAnswersSelectAndFci() {
        ApduHandler app = PaymentAppSimulator.getInstance();
        assertEquals("6F20840E325041592E5359532E4444463031A50EBF0C0B61094F07A00000000310109000",
                hex(app.handleApdu(bytes("00A4040007A0000000031010"))));
        assertEquals(0x9000, sw(app, "80D2050000"));
        assertEquals("6F10840E325041592E5359532E44444630319000", hex(app.handleApdu(bytes("80D4000000"))));
        assertEquals(0x9000, sw(app, "80D2040000"));
        assertEquals("6F2C840E325041592E5359532E4444463031A51ABF0C1761154F07A0000000031010500A56697361204465626974"
                + "9000", hex(app.handleApdu(bytes("80D4000000"))));
        // other P1: the data follows the DF name, however often it comes; D4 with Le or no P3
        assertEquals(0x9000, sw(app, "80D2000003500141"));
        assertEquals(0x9000, sw(app, "80D2000003500141"));
        String fci = "6F13840E325041592E5359532E44444630315001419000";
        assertEquals(fci, hex(app.handleApdu(bytes("80D4000015"))));
        assertEquals(fci, hex(app.handleApdu(bytes("80D40000"))));
    }
}

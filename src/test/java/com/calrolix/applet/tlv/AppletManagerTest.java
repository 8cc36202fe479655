/*
 * Checks the applet manager and the card session against a scripted SIM whose CRS answers select,
 * GET STATUS, activation and lock commands. Before each test, the two cached singletons are
 * cleared and the script is installed, so every test reads the card again. After each test, the
 * static SIM and microSD responders and card presence are put back for later test classes. Each
 * test creates the platform and opens the SIM's session through CardScript.connect before it asks
 * for a manager or session.
 */
package com.calrolix.applet.tlv;

import static com.calrolix.CardScript.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.calrolix.CardScript;
import com.calrolix.callback.ResultCallback;
import com.calrolix.card.CardSession;
import com.calrolix.lokplatform.AndroidPlatform;
import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.async.AsyncRequestThread;
import com.devicefidelity.lib.SdCard;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simalliance.openmobileapi.SimCard;

@RunWith(RobolectricTestRunner.class)
public class AppletManagerTest {

    private static final String AID1 = "A0000000031010";
    private static final String AID2 = "A0000000041010";
    /**
     * The 87 entries give the slots 2 and 3 that listApplets returns. RECORD1 also holds a nested
     * list whose AID must not show up as a third applet, as the two-element AID lists below
     * require.
     */
    private static final String RECORD1 = "61174F07" + AID1 + "870102" + "A3094F07A0000000031011";
    private static final String RECORD2 = "610C4F07" + AID2 + "870103";
    private static final String ACTIVATE_AID1 = "80F00101094F07" + AID1;
    private static final String ACTIVATE_UNKNOWN = "80F00101094F07A0000000051010";
    private static final String LOCK = "80F0040003800140";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The CRS: version 0102 and state 07 in its select response; two applet records over two GET STATUS rounds. */
    private final CardScript crs = new CardScript()
            .on("00A4040009A0000001514352530000", "6FA9A0B0FB266E6C605637D1C776F2")
            .on("80F24000054F005C018700", RECORD1 + "6310")
            .on("80F24001054F005C018700", RECORD2 + "9000")
            .on("80F24000054F005C014F00", RECORD1 + "6310")
            .on("80F24001054F005C014F00", RECORD2 + "9000")
            .on("80F24000084F008701005C014F00", RECORD1 + "6310")
            .on("80F24001084F008701005C014F00", RECORD2 + "9000")
            .on(ACTIVATE_AID1, "9000")
            .on(ACTIVATE_UNKNOWN, "6A88")
            .on(LOCK, "9000");

    /** AppletManager and CardSession are process-wide singletons caching the card's details. */
    @Before
    public void forgetCard() throws Exception {
        setStatic(AppletManager.class, "instance", null);
        setStatic(CardSession.class, "instance", null);
        // This is installed after both resets, so the next getInstance reads this test's script
        // and not a cached reading.
        SimCard.setResponder(crs);
    }

    @After
    public void restoreCard() {
        SimCard.setResponder(null);
        SimCard.setPresent(true);
        SdCard.setResponder(null);
    }

    /**
     * Writes a private static field by reflection. getDeclaredField throws if the name is not
     * declared on that exact class, and that failure stops the setup.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void managesAppletsThroughTheCrs() throws Exception {
        Platform platform = AndroidPlatform.create("key", null, context);
        // The session is opened on another thread and joined before the manager sends its first
        // select, since the test thread may not connect to the service.
        CardScript.connect(platform.getSecureElement(0));
        AppletManager manager = AppletManager.getInstance(platform.getSecureElement(0));
        assertEquals("0102", manager.getVersion());
        assertEquals(7, manager.getState());
        // The microSD card's manager asks its own card.
        SdCard.setResponder(new CardScript().on("00A4040009A00000015143525300", "6FA16DD1A2668B43E15A694A7AC328"));
        AppletManager sdManager = AppletManager.getInstance(platform.getSecureElement(2));
        assertEquals("0410", sdManager.getVersion());
        assertEquals(3, sdManager.getState());

        // Each listing runs two GET STATUS rounds. The first round answers RECORD1 without 9000
        // and the follow-up round answers RECORD2 with 9000, so both applets come back in card
        // order.
        assertEquals(Arrays.asList(2, 3), Collections.list(manager.listApplets()));
        assertEquals(Arrays.asList(AID1, AID2), Collections.list(manager.listAppletNames()));
        assertEquals(Arrays.asList(AID1, AID2), Collections.list(manager.listAppletAids()));

        manager.setAppletActive(AID1, true);
        manager.lockCard();
        // The script records every command it receives, so containsAll proves that the exact
        // activation and lock APDUs reached the card.
        assertTrue(crs.commands.containsAll(Arrays.asList(ACTIVATE_AID1, LOCK)));

        // The card refuses this AID with 6A88, and the manager raises it as an exception that
        // carries that status word.
        SeConnectionException e = assertThrows(SeConnectionException.class,
                () -> manager.setAppletActive("A0000000051010", true));
        assertEquals(0x6A88, e.getStatusWord());
    }

    @Test
    public void cardSessionReportsCardAndActivatesApplets() throws Exception {
        CardScript.connect(AndroidPlatform.create("key", null, context).getSecureElement(0));
        // The session reports through booleans instead of exceptions, so the same refused
        // activation gives false.
        ResultCallback session = CardSession.getInstance();
        assertTrue(session.isCardPresent());
        assertTrue(session.setAppletActive(AID1, true));
        assertFalse(session.setAppletActive("A0000000051010", true));

        // a request posted to the session's async thread runs there
        CountDownLatch done = new CountDownLatch(1);
        AsyncRequestThread.acquire().post(done::countDown);
        // The five-second bound makes a stalled async thread fail the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // The cached session is dropped and the SIM marked absent before a new platform is built,
        // so the next session must detect the card afresh and report none.
        forgetCard();
        SimCard.setPresent(false);
        AndroidPlatform.create("key", null, context);
        assertFalse(CardSession.getInstance().isCardPresent());
    }
}

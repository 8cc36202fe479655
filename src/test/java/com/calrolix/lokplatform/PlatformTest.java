/*
 * Tests the platform's persistent store and its registry of secure elements. Values written
 * through one platform's store must be readable through the store of a platform created after
 * shutdown. Within one store, put replaces the value per key; remove, clear and deleteDatabase
 * narrow what is kept, and an unknown table throws. Element codes 0 and 2 give a SIM element and a
 * microSD element, which stay cached until shutdown.
 */
package com.calrolix.lokplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import com.calrolix.in2pay.In2PayCard;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.seeksecureelement.SeekSecureElement;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedValuesOutliveThePlatform() throws Exception {
        PersistentStore store = AndroidPlatform.create("key", null, context).getPersistentStore();
        store.put("TABLE_CONFIG", "", new byte[] {1, 2});
        store.put("TABLE_CARDS", "a", new byte[] {3});
        store.put("TABLE_CARDS", "b", new byte[] {4});
        // The shutdown goes through Platform.getInstance, which must return the platform created
        // just above.
        Platform.getInstance().shutdown();

        PersistentStore again = AndroidPlatform.create("key", null, context).getPersistentStore();
        assertArrayEquals(new byte[] {1, 2}, again.get("TABLE_CONFIG", ""));
        // count and getAll both see the two rows, and the test expects getAll to return them in
        // the order a, then b.
        assertEquals(2, again.count("TABLE_CARDS"));
        List<byte[]> cards = Collections.list(again.getAll("TABLE_CARDS"));
        assertArrayEquals(new byte[] {3}, cards.get(0));
        assertArrayEquals(new byte[] {4}, cards.get(1));
    }

    @Test
    public void clearRemoveAndDeleteDatabase() throws Exception {
        PersistentStore store = AndroidPlatform.create("key", null, context).getPersistentStore();
        store.put("TABLE_ACTIVE", "x", new byte[] {1});
        store.put("TABLE_ACTIVE", "y", new byte[] {2});
        // A second put under x replaces the value instead of adding a row, so the count stays 2
        // and get returns {5}.
        store.put("TABLE_ACTIVE", "x", new byte[] {5});
        assertEquals(2, store.count("TABLE_ACTIVE"));
        assertArrayEquals(new byte[] {5}, store.get("TABLE_ACTIVE", "x"));

        store.remove("TABLE_ACTIVE", "x");
        assertNull(store.get("TABLE_ACTIVE", "x"));
        assertEquals(1, store.count("TABLE_ACTIVE"));

        store.put("TABLE_BLE", "k", new byte[] {7});
        // clear empties one table only, so TABLE_BLE keeps its row.
        store.clear("TABLE_ACTIVE");
        assertEquals(0, store.count("TABLE_ACTIVE"));
        assertEquals(1, store.count("TABLE_BLE"));

        // deleteDatabase empties every table, yet the same store object still accepts writes and
        // reads afterwards.
        store.deleteDatabase();
        assertEquals(0, store.count("TABLE_BLE"));
        store.put("TABLE_BLE", "k", new byte[] {8});
        assertArrayEquals(new byte[] {8}, store.get("TABLE_BLE", "k"));
        // A table name the store does not know fails with PersistentStoreException instead of
        // counting zero.
        assertThrows(PersistentStoreException.class, () -> store.count("TABLE_OTHER"));
    }

    @Test
    public void handsOutOneSecureElementPerCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Platform platform = AndroidPlatform.create("key", activity, null);
        assertSame(platform, Platform.getInstance());
        SecureElement sim = platform.getSecureElement(0);
        assertTrue(sim instanceof SeekSecureElement);
        assertEquals(0, sim.getType());
        assertTrue(platform.getSecureElement(2) instanceof In2PayCard);
        assertSame(sim, platform.getSecureElement(0));
        // Code 4 has no element and throws PlatformException, while repeated calls for code 0
        // return the same cached object.
        assertThrows(PlatformException.class, () -> platform.getSecureElement(4));
        platform.shutdown();
        // shutdown drops the cache, so the next call for code 0 builds a new element.
        assertNotSame(sim, platform.getSecureElement(0));
    }
}

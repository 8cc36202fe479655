/*
 * Checks that a CryptoLogger can be constructed on a plain new thread, which has no Looper, and
 * not only on the test's main thread.
 */
package com.telmerex.ble.cryptolib.lib;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class CryptoLoggerTest {
    @Test
    public void loggerIsMadeOnAThreadWithoutLooper() throws Exception {
        FutureTask<CryptoLogger> task = new FutureTask<>(CryptoLogger::new);
        new Thread(task).start();
        // get() blocks until the constructor has run on the other thread and rethrows anything it
        // threw as an ExecutionException, so a failing constructor fails the test.
        assertNotNull(task.get());
    }
}

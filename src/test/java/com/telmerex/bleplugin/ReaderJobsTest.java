/*
 * Exercises the reader side of the plugin over BLE. setUp stores a 48-byte file of project 5 with
 * filesize 40, sets the device id D1 D2, activates the file, reports its service added and
 * connects a BleReaderStandIn. Each test sends frames through the reader and compares the byte
 * replies with frame literals, whose first byte counts the bytes that follow. Stored data and
 * messages are checked through the rig. Order matters: select, then authenticate, then read or
 * write, and a wrong MAC ends the session.
 */
package com.telmerex.bleplugin;

import static com.telmerex.bleplugin.BleRig.b64;
import static com.telmerex.bleplugin.BleRig.op;
import static com.telmerex.bleplugin.BleRig.uid;
import static com.telmerex.bleplugin.BleRig.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import reader.BleReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private static final byte[] DATA = BleRig.bytes(48, 0x30);
    private final BleRig rig = new BleRig(true, true);
    private BleReaderStandIn reader;

    @Before
    public void setUp() throws Exception {
        rig.open();
        rig.status(write(uid(5, 1), "door", 1, DATA, 40));
        rig.status(op("SET_DEVICE_ID", ",\"deviceId\":\"" + b64(new byte[] {(byte) 0xD1, (byte) 0xD2}) + "\""));
        rig.status(op("ACTIVATE", ",\"walletCustomerAppId\":\"door\",\"qualifier\":1"));
        rig.serviceAdded(5);
        reader = rig.reader();
        reader.connect(5);
    }

    @After
    public void tearDown() {
        rig.release();
    }

    /**
     * Lets replies be written as plain ints; each value is cast to a byte, so 0xD1 becomes -47.
     */
    private static byte[] frame(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * Keeps only the first length bytes of a reply, for replies whose tail is not compared.
     */
    private static byte[] head(byte[] reply, int length) {
        return Arrays.copyOf(reply, length);
    }

    @Test
    public void statusVersionSelectAuthenticateAndRead() throws Exception {
        // The last byte of the status reply tracks the session: 0 before select, 1 after select, 3
        // after the read-only key and 2 after the read-write key.
        assertArrayEquals(frame(3, 0, 0, 0), reader.status());
        // The version reply ends with the device id D1 D2 set in setUp.
        assertArrayEquals(frame(12, 1, 0, 0, 4, 0x21, 0, 3, 0, 1, 2, 0xD1, 0xD2), reader.version());
        // The select reply ends with 0, 40, which is the filesize written in setUp.
        assertArrayEquals(frame(12, 2, 0, 0, 4, 1, 2, 3, 4, 1, 2, 0, 40), reader.select(uid(5, 1)));
        assertArrayEquals(frame(3, 0, 0, 1), reader.status());

        assertArrayEquals(frame(0x12, 0xF1, 0), head(reader.authenticate(0, BleRig.KEY_RO), 3));
        assertArrayEquals(frame(3, 0, 0, 3), reader.status());
        // 59 counts every byte after the first, so after the header 3, 0, 48 and the 48 data bytes
        // at offset 4, another 8 bytes follow.
        byte[] read = reader.readData(0, 48);
        assertArrayEquals(frame(59, 3, 0, 48), head(read, 4));
        assertArrayEquals(DATA, Arrays.copyOfRange(read, 4, 52));
        // In the recorded message, 0028 is 40, the file's filesize.
        assertEquals("4:0010" + ByteUtils.toHex(uid(5, 1)) + "01020028", rig.messages.get(rig.messages.size() - 1));

        // The read-write key authenticates within the same selection, moving the status byte to 2.
        assertArrayEquals(frame(0x12, 0xF1, 0), head(reader.authenticate(1, BleRig.KEY_RW), 3));
        assertArrayEquals(frame(3, 0, 0, 2), reader.status());

        // A disable recorded for the project runs once the reader has read its next reply.
        BleManager.getInstance().setConnectionState(BleManager.ConnectionState.ConnectionStateWaitForDisable, 5);
        // This request is what lets the recorded disable run: after its reply the project's
        // service is gone.
        reader.status();
        assertNull(rig.server().getService(BleReaderStandIn.serviceUuid(5)));
    }

    @Test
    public void writeDataIsStored() throws Exception {
        reader.select(uid(5, 1));
        reader.authenticate(1, BleRig.KEY_RW);
        byte[] block = BleRig.bytes(16, 0x70);
        // Writing 16 bytes at offset 16 answers 10, 4, 0; the READ that follows shows that only
        // bytes 16 to 31 changed.
        assertArrayEquals(frame(10, 4, 0), head(reader.writeData(16, block), 3));

        byte[] stored = Base64.decode(rig.exchange(op("READ", ",\"filename\":\"" + b64(uid(5, 1)) + "\""))
                .getString("data"), Base64.DEFAULT);
        assertArrayEquals(block, Arrays.copyOfRange(stored, 16, 32));
        assertArrayEquals(Arrays.copyOf(DATA, 16), Arrays.copyOf(stored, 16));
        // A read-write session reads the new data back.
        assertArrayEquals(block, Arrays.copyOfRange(reader.readData(16, 16), 4, 20));
    }

    @Test
    public void pollCarriesMessagesBothWays() throws Exception {
        rig.status(op("IDC_MESSAGE", ",\"code\":0,\"data\":\"" + b64(new byte[] {0x48, 0x49}) + "\""));
        // The reader's three bytes reach the app as message 0:010203, and the queued host message
        // 48 49 comes back with length 2.
        assertArrayEquals(frame(5, 5, 0, 2, 0x48, 0x49), reader.poll(new byte[] {1, 2, 3}));
        assertEquals("0:010203", rig.messages.get(rig.messages.size() - 1));
        // With nothing queued, an empty poll returns length 0 and the rig records 3:-.
        assertArrayEquals(frame(3, 5, 0, 0), reader.poll(new byte[0]));
        assertEquals("3:-", rig.messages.get(rig.messages.size() - 1));

        // In an authenticated session the host's message comes encrypted and MACed.
        reader.select(uid(5, 1));
        reader.authenticate(0, BleRig.KEY_RO);
        byte[] message = BleRig.bytes(20, 0x61);
        rig.status(op("IDC_MESSAGE", ",\"code\":0,\"data\":\"" + b64(message) + "\""));
        // The reader's message, over one AES block, reaches the app whole.
        byte[] readerMessage = BleRig.bytes(20, 0x41);
        // securePoll returns the host message as plain bytes, so the 20 bytes come back as they
        // were queued.
        assertArrayEquals(message, reader.securePoll(readerMessage));
        assertEquals("0:" + ByteUtils.toHex(readerMessage), rig.messages.get(rig.messages.size() - 1));
        // An empty secure poll with nothing queued returns no bytes.
        assertArrayEquals(new byte[0], reader.securePoll(new byte[0]));
    }

    @Test
    public void wrongMacsStatesAndFramesAnswerErrors() throws Exception {
        // Reading before authentication is the wrong state.
        reader.select(uid(5, 1));
        // A read frame sent after select but before authenticate answers 3, 3, 4, 0.
        assertArrayEquals(frame(3, 3, 4, 0), reader.transceive(frame(12, 3, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0)));
        // A read-only session may not write.
        reader.select(uid(5, 1));
        reader.authenticate(0, BleRig.KEY_RO);
        // A write in a read-only session answers 0x80.
        assertArrayEquals(frame(2, 4, 0x80), reader.writeData(0, new byte[16]));
        // A wrong MAC fails and ends the session.
        reader.select(uid(5, 1));
        reader.authenticate(0, BleRig.KEY_RO);
        // Eight arbitrary bytes in place of the MAC answer 0x80, and the status byte drops back to
        // 0.
        assertArrayEquals(frame(3, 3, 0x80, 0), reader.transceive(frame(12, 3, 0, 0, 16, 1, 2, 3, 4, 5, 6, 7, 8)));
        assertArrayEquals(frame(3, 0, 0, 0), reader.status());
        // The wrong key fails the challenge.
        reader.select(uid(5, 1));
        assertArrayEquals(frame(2, 0xF1, 0x80), reader.authenticate(0, BleRig.KEY_RW));
        // Unaligned reads are out of range, files of another project and unknown files fail.
        reader.select(uid(5, 1));
        reader.authenticate(0, BleRig.KEY_RO);
        assertArrayEquals(frame(3, 3, 3, 0), reader.readData(8, 16));
        // Project 6's file is refused with 1, while an unknown uid in project 5 gets 0x80.
        assertArrayEquals(frame(2, 2, 1), reader.select(uid(6, 1)));
        assertArrayEquals(frame(2, 2, 0x80), reader.select(uid(5, 9)));
        // The 0xF0 frame answers 1, and the unknown opcode 7 answers 5.
        assertArrayEquals(frame(2, 0xF0, 1), reader.transceive(frame(2, 0xF0, 0)));
        assertArrayEquals(frame(2, 7, 5), reader.transceive(frame(1, 7)));
        // A frame whose length byte is wrong gets no reply.
        assertTrue(reader.transceive(frame(5, 0)).length == 0);
    }
}

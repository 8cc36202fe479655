/*
 * Stand-in for a BLE door or terminal reader: the BLE central that connects to the phone's GATT
 * server, writes command frames into the command characteristic and reads the replies from the
 * reply characteristic. It does its own side of the file authentication (AES, CBC with the
 * "IDCONNECT INIT V" vector, chained CMAC) with javax.crypto. Calls into the peripheral's
 * BluetoothGattServerCallback play the radio link; the run hands it the values the GATT server
 * sent back (under Robolectric: ShadowBluetoothGattServer.getResponses()).
 */
package reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BleReaderStandIn {
    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    public static final UUID REPLY_CHARACTERISTIC = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    /** A read returns at most ATT_MTU - 1 bytes; longer values are read on at the next offset. */
    private static final int CHUNK = 22;
    private static final byte[] INIT_VECTOR = "IDCONNECT INIT V".getBytes(StandardCharsets.US_ASCII);

    private final BluetoothGattServerCallback peripheral;
    private final Supplier<byte[]> lastResponse;
    private final BluetoothDevice self;
    private final SecureRandom random = new SecureRandom();
    private BluetoothGattService service;
    private int requestId;

    /** Session keys and chaining value after a completed authentication, else null. */
    private byte[] macKey;
    private byte[] cipherKey;
    private byte[] chain;

    public BleReaderStandIn(BluetoothGattServerCallback peripheral, Supplier<byte[]> lastResponse, BluetoothDevice self) {
        this.peripheral = peripheral;
        this.lastResponse = lastResponse;
        this.self = self;
    }

    /** The service of a project: its id as the UUID's first group, under the advertised base. */
    public static UUID serviceUuid(int project) {
        return UUID.fromString(String.format("%08X-0001-1000-8000-E83935499F35", project));
    }

    /** Connects and takes the project's service with its two characteristics. */
    public void connect(int project) {
        service = new BluetoothGattService(serviceUuid(project), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(REPLY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        peripheral.onConnectionStateChange(self, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Writes one frame and reads the reply, chunk by chunk until a short chunk. An empty result
     * means the peripheral gave no data.
     */
    public byte[] transceive(byte[] frame) {
        peripheral.onCharacteristicWriteRequest(self, ++requestId, service.getCharacteristic(COMMAND_CHARACTERISTIC),
                false, true, 0, frame);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] chunk;
        do {
            peripheral.onCharacteristicReadRequest(self, ++requestId, reply.size(),
                    service.getCharacteristic(REPLY_CHARACTERISTIC));
            byte[] value = lastResponse.get();
            chunk = value == null ? new byte[0] : Arrays.copyOf(value, Math.min(value.length, CHUNK));
            reply.write(chunk, 0, chunk.length);
        } while (chunk.length == CHUNK);
        return reply.toByteArray();
    }

    public byte[] status() {
        return transceive(new byte[] {0x01, 0x00});
    }

    /** Version request for system 0, access type 4. */
    public byte[] version() {
        return transceive(new byte[] {0x07, 0x01, 0x00, 0x04, 0, 0, 0, 0});
    }

    public byte[] select(byte[] fileUid) {
        return transceive(concat(new byte[] {0x11, 0x02}, fileUid));
    }

    /**
     * Mutual authentication with the file key (type 0 read-only, 1 read-write): the phone's
     * challenge is decrypted, sent back after our own random value under CBC, and the phone must
     * answer with our value encrypted. Returns the last reply; the session starts only on success.
     */
    public byte[] authenticate(int type, byte[] key) {
        macKey = null;
        byte[] begin = transceive(new byte[] {0x02, (byte) 0xF0, (byte) type});
        if (begin.length != 19 || begin[2] != 0) {
            return begin;
        }
        byte[] challenge = aes(Cipher.DECRYPT_MODE, "ECB", key, null, Arrays.copyOfRange(begin, 3, 19));
        byte[] own = new byte[16];
        random.nextBytes(own);
        byte[] proof = aes(Cipher.ENCRYPT_MODE, "CBC", key, INIT_VECTOR, concat(own, challenge));
        byte[] complete = transceive(concat(new byte[] {0x21, (byte) 0xF1}, proof));
        if (complete.length != 19 || complete[2] != 0) {
            return complete;
        }
        if (!Arrays.equals(Arrays.copyOfRange(complete, 3, 19), aes(Cipher.ENCRYPT_MODE, "ECB", key, null, own))) {
            throw new IllegalStateException("peripheral failed authentication");
        }
        byte[] derived = new byte[16];
        for (int i = 0; i < 16; i++) {
            derived[i] = (byte) (own[i] ^ challenge[i]);
        }
        macKey = aes(Cipher.ENCRYPT_MODE, "ECB", derived, null, "INITVECTOR KEY4C".getBytes(StandardCharsets.US_ASCII));
        cipherKey = aes(Cipher.ENCRYPT_MODE, "ECB", derived, null, "INITVECTOR KEY4E".getBytes(StandardCharsets.US_ASCII));
        chain = INIT_VECTOR.clone();
        return complete;
    }

    public byte[] readData(int address, int count) {
        return secure(new byte[] {0x0C, 0x03, (byte) (address >> 8), (byte) address, (byte) count});
    }

    public byte[] writeData(int address, byte[] data) {
        return secure(concat(new byte[] {(byte) (12 + data.length), 0x04, (byte) (address >> 8), (byte) address,
                (byte) data.length}, data));
    }

    /** Plain poll carrying a message for the host; the reply holds the host's next message. */
    public byte[] poll(byte[] message) {
        return transceive(concat(new byte[] {(byte) (2 + message.length), 0x05, (byte) message.length}, message));
    }

    /**
     * Poll in the authenticated session carrying a message for the host (empty: none), encrypted
     * zero-padded under the chaining value; returns the host's message, decrypted.
     */
    public byte[] securePoll(byte[] message) {
        byte[] ciphertext = Arrays.copyOf(message, (message.length + 15) / 16 * 16);
        if (ciphertext.length > 0) {
            ciphertext = aes(Cipher.ENCRYPT_MODE, "CBC", cipherKey, chain, ciphertext);
            chain = Arrays.copyOfRange(ciphertext, ciphertext.length - 16, ciphertext.length);
        }
        byte[] reply = secure(concat(new byte[] {(byte) (10 + ciphertext.length), 0x05, (byte) message.length},
                ciphertext));
        if (reply[2] != 0) {
            throw new IllegalStateException("poll failed: " + reply[2]);
        }
        return Arrays.copyOfRange(reply, 4, 4 + (reply[3] & 0xFF));
    }

    /**
     * Sends a frame with our MAC appended and checks the MAC of a successful reply. The
     * ciphertext of a poll reply chains before its MAC and is returned decrypted in place.
     */
    private byte[] secure(byte[] body) {
        byte[] mac = cmac(body);
        byte[] reply = transceive(concat(body, Arrays.copyOf(mac, 8)));
        if (reply.length < 11 || reply[2] != 0) {
            return reply;
        }
        int end = reply.length - 8;
        byte[] plain = null;
        if (reply[1] == 0x05 && end > 4) {
            byte[] ciphertext = Arrays.copyOfRange(reply, 4, end);
            plain = aes(Cipher.DECRYPT_MODE, "CBC", cipherKey, chain, ciphertext);
            chain = Arrays.copyOfRange(ciphertext, ciphertext.length - 16, ciphertext.length);
        }
        if (!Arrays.equals(Arrays.copyOf(cmac(Arrays.copyOf(reply, end)), 8), Arrays.copyOfRange(reply, end, reply.length))) {
            throw new IllegalStateException("reply MAC mismatch");
        }
        if (plain != null) {
            System.arraycopy(plain, 0, reply, 4, plain.length);
        }
        return reply;
    }

    /** AES-CMAC (RFC 4493) over data, starting from the chaining value, which it then becomes. */
    private byte[] cmac(byte[] data) {
        byte[] k1 = doubled(aes(Cipher.ENCRYPT_MODE, "ECB", macKey, null, new byte[16]));
        byte[] k2 = doubled(k1);
        int blocks = Math.max(1, (data.length + 15) / 16);
        boolean complete = data.length > 0 && data.length % 16 == 0;
        byte[] x = chain.clone();
        for (int b = 0; b < blocks; b++) {
            byte[] block = new byte[16];
            int taken = Math.min(16, data.length - b * 16);
            System.arraycopy(data, b * 16, block, 0, taken);
            if (b == blocks - 1) {
                if (!complete) {
                    block[taken] = (byte) 0x80;
                }
                byte[] subkey = complete ? k1 : k2;
                for (int i = 0; i < 16; i++) {
                    block[i] ^= subkey[i];
                }
            }
            for (int i = 0; i < 16; i++) {
                x[i] ^= block[i];
            }
            x = aes(Cipher.ENCRYPT_MODE, "ECB", macKey, null, x);
        }
        chain = x;
        return x;
    }

    private static byte[] doubled(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) ((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((in[0] & 0x80) != 0) {
            out[15] ^= (byte) 0x87;
        }
        return out;
    }

    private static byte[] aes(int mode, String chaining, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/" + chaining + "/NoPadding");
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}

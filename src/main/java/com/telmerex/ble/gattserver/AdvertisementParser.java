/*
 * Walks BLE advertising data as length–type–value records and remembers where a complete list of
 * 128-bit service UUIDs (type 0x07) sits inside a private little-endian copy of the bytes. parse
 * must run before hasUuid or getUuid: it replaces the buffer and resets the stored UUID position,
 * and getUuid reads the 16 bytes back from that buffer. A zero length, a record running past the
 * end, or a type-0 record ends parsing early.
 */
package com.telmerex.ble.gattserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class AdvertisementParser {
    private ByteBuffer buffer;
    /**
     * 32767 marks that no type-7 record has been seen; hasUuid compares against it.
     */
    private int uuidOffset;
    private int uuidLength;

    public AdvertisementParser() {
        this.buffer = null;
        this.uuidOffset = 32767;
        this.uuidLength = 32767;
    }

    public final void parse(byte[] bArr) {
        this.uuidOffset = 32767;
        this.buffer = ByteBuffer.allocateDirect(bArr.length);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer.put(bArr);
        this.buffer.flip();
        while (this.buffer.hasRemaining()) {
            int length = this.buffer.get() & 0xFF;
            if (length == 0 || !this.buffer.hasRemaining()) {
                return;
            }
            byte type = this.buffer.get();
            int position = this.buffer.position();
            if (type != (byte) 0 && (length + position) - 1 > this.buffer.limit()) {
                return;
            }
            // AD type 0x07: complete list of 128-bit service UUIDs
            if (type == (byte) 7) {
                // For bytes 11 07 followed by 16 UUID bytes: length 17, type 7, position 2, so
                // uuidOffset is 2, uuidLength is 16 and the next record starts at 18.
                this.uuidOffset = position;
                this.uuidLength = length - 1;
                this.buffer.position((length + position) - 1);
            } else if (type == (byte) 1) {
                this.buffer.position((length + position) - 1);
            } else if (type != (byte) 0) {
                this.buffer.position((length + position) - 1);
            } else {
                return;
            }
        }
    }

    public final boolean hasUuid() {
        if (this.uuidOffset == 32767) {
            return false;
        }
        if (this.uuidLength != 16) {
            return false;
        }
        if (this.buffer == null) {
            return false;
        }
        return true;
    }

    public final UUID getUuid() {
        if (hasUuid()) {
            this.buffer.position(this.uuidOffset);
            // Advertised UUID bytes run least significant first, so in little-endian order the
            // first long is the low half and the second the high half.
            long leastSignificantBits = this.buffer.getLong();
            long mostSignificantBits = this.buffer.getLong();
            return new UUID(mostSignificantBits, leastSignificantBits);
        }
        return null;
    }
}

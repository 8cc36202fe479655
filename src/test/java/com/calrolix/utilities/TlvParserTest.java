/*
 * Checks that the TLV parser passes each element's tag, value length and value offset to
 * handleTlv. The data includes a two-byte tag, a long-form length and empty values. The test also
 * checks the parser's two static length helpers.
 */
package com.calrolix.utilities;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TlvParserTest {

    @Test
    public void parsesTwoByteTagsAndLongFormLengths() {
        byte[] value = new byte[300];
        value[299] = 0x42;
        byte[] data = new byte[3 + 3 + 300 + 3];
        data[0] = (byte) 0x9F; data[1] = 0x02; data[2] = 0x00;       // empty 9F02
        // Length 82 01 2C means two length bytes follow, giving 0x012C = 300. The value therefore
        // starts at 3 + 4 = 7, and the next TLV starts at 307.
        data[3] = 0x70; data[4] = (byte) 0x82; data[5] = 0x01; data[6] = 0x2C;   // 70, 300 bytes
        System.arraycopy(value, 0, data, 7, 300);
        data[307] = 0x5A; data[308] = 0x00;                           // empty 5A
        List<int[]> seen = new ArrayList<>();
        new TlvParser() {
            @Override
            public void handleTlv(int tag, int tlvLength, byte[] tlvData, int offset) {
                seen.add(new int[] {tag, tlvLength, offset});
            }
        }.parse(data, 0, 309);

        assertEquals(3, seen.size());
        assertEquals(0x9F02, seen.get(0)[0]);
        assertEquals(0, seen.get(0)[1]);
        assertEquals(0x70, seen.get(1)[0]);
        assertEquals(300, seen.get(1)[1]);
        assertEquals(7, seen.get(1)[2]);
        assertEquals(0x42, data[seen.get(1)[2] + 299]);
        assertEquals(0x5A, seen.get(2)[0]);
        // 81 05 takes two bytes, and 83 12 34 56 reads its three length bytes as 0x123456.
        assertEquals(2, TlvParser.lengthSize(new byte[] {(byte) 0x81, 5}, 0));
        assertEquals(0x123456, TlvParser.readLength(new byte[] {(byte) 0x83, 0x12, 0x34, 0x56}, 0));
    }
}

/*
 * Reads an application's name, label, version and a limit out of TLV data by handling each entry
 * TlvParser reports, parsing nested containers recursively into the same fields.
 */
package com.telmerex.core.tsm.info;

import com.calrolix.utilities.TlvParser;

public final class ApplicationInfo extends TlvParser {
    private String name = "";
    private String version = "";
    private String label = "";
    private int limit = 0;

    public ApplicationInfo(byte[] appData) {
        if (appData.length == 0)
            return;

        // Data must begin with tag 129; otherwise every field keeps its empty default.
        if ((appData[0] & 255) != 129)
            return;

        this.parse(appData, 0, appData.length);
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public void handleTlv(int tag, int length, byte[] value, int offset) {
        switch (tag) {
            // constructed tags: parse the nested entries
            case 129:
            case 131:
            case 132:
            case 133:
            case 134:
            case 137:
                this.parse(value, offset, length);
                break;
            case 138:
                break;
            case 139:
                this.name = new String(value, offset, length);
                break;
            case 140:
                this.label = new String(value, offset, length);
                break;
            case 188:
                if (length > 2) {
                    // Bytes 1 and 2 form a big-endian value and byte 0 is skipped, so 00 01 2C
                    // gives 300.
                    limit = (value[offset + 1] & 0xFF) << 8;
                    limit += value[offset + 2] & 0xFF;
                }
                break;
            case 190:
                version = "";
                // The first byte is skipped and the rest are joined as decimals with dots, so 00
                // 01 02 03 gives 1.2.3; a one-byte value leaves version empty.
                for (int i = 1; i < length; i++) {
                    version += String.valueOf(value[offset + i] & 0xFF);
                    if (i != length - 1) {
                        version += ".";
                    }
                }
                break;
            default:
                break;
        }
    }
}

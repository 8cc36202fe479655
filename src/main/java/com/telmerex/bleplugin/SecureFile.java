/*
 * Models one stored secure file and the fields of a request about it. The byte constructor reads
 * the version-1 layout: a 4-byte version, 16-byte keyRO, 16-byte keyRW, 4-byte keyDeriveInfo,
 * 2-byte fileSize and then the data, so the header is 42 bytes. serialize writes the same layout
 * from the getters. The operation, file id, wallet id, qualifier and precondition are not part of
 * that layout. The setters enforce the byte lengths that the layout and the field comments state.
 */
package com.telmerex.bleplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SecureFile {
    /**
     * stored walletCustomerAppId
     */
    private String walletCustomerAppId;

    /**
     * stored qualifier
     */
    private int qualifier;

    /**
     * current operation type
     */
    private OperationType operation;

    /**
     * 16 byte file id ('filename')
     */
    private byte[] fileId;

    /**
     * 16 byte read-only key
     */
    private byte[] keyRO;

    /**
     * 16 byte read-write key
     */
    private byte[] keyRW;

    /**
     * 4 byte key derivation info
     */
    private byte[] keyDeriveInfo;

    /**
     * data buffer, length n*16 byte, at most 2^16
     */
    private byte[] data;

    /**
     * 16 byte precondition
     */
    private byte[] precondition;

    /**
     * file size, uint16
     */
    private short fileSize;

    public SecureFile() {
    }

    public SecureFile(byte[] buffer) {
        if (buffer == null) {
            throw new PluginException(-200, "file is null");
        }
        // The version is read before any length check. copyOfRange pads a short buffer with zeros,
        // so [0, 0] reads as version 0 and fails with an unknown version, while [0, 0, 0, 1] reads
        // as version 1 and then fails as too small.
        final int version = ByteUtils.bigEndianInt(Arrays.copyOfRange(buffer, 0, 4));
        if (version == 1) {
            // 42 bytes is the header alone, which means a file with no data.
            if (buffer.length < 4 + 16 + 16 + 4 + 2) {
                throw new PluginException(-200, "file is too small");
            }
            keyRO = Arrays.copyOfRange(buffer, 4, 4 + 16);
            keyRW = Arrays.copyOfRange(buffer, 4 + 16, 4 + 16 + 16);
            keyDeriveInfo = Arrays.copyOfRange(buffer, 4 + 16 + 16, 4 + 16 + 16 + 4);
            // Big-endian, so bytes 01 00 give 256. Values above 32767 come out negative.
            fileSize = ByteUtils.bigEndianShort(Arrays.copyOfRange(buffer, 4 + 16 + 16 + 4, 4 + 16 + 16 + 4 + 2));
            data = new byte[0];
            if (buffer.length > (4 + 16 + 16 + 4 + 2)) {
                // All bytes after the header become data, with no check on the length.
                data = Arrays.copyOfRange(buffer, 4 + 16 + 16 + 4 + 2, buffer.length);
            }
        } else {
            throw new PluginException(-200, "file has an unknown version number: " + version);
        }
    }

    public SecureFile(String operationType) {
        try {
            // The name must match an OperationType constant exactly, case included. A null name
            // throws NullPointerException, which this catch does not handle.
            operation = OperationType.valueOf(operationType);
        } catch (IllegalArgumentException e) {
            throw new PluginException(-201, "Undefined operation type: " + operationType);
        }
    }

    public byte[] serialize() {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Version 1 goes first so that the byte constructor accepts the output. A file read
            // with that constructor and serialized again gives back the same bytes.
            outputStream.write(ByteBuffer.allocate(4).putInt(1).array());
            outputStream.write(getKeyRO());
            outputStream.write(getKeyRW());
            outputStream.write(getKeyDeriveInfo());
            // ByteBuffer writes big-endian by default, matching bigEndianShort in the constructor.
            outputStream.write(ByteBuffer.allocate(2).putShort(getFileSize()).array());
            outputStream.write(getData());
        } catch (IOException e) {
            throw new PluginException(-200, "Unable to create file data: " + e.getMessage());
        }
        return outputStream.toByteArray();
    }

    public OperationType getOperation() {
        return operation;
    }

    public void setFileId(byte[] fileId) {
        // Checks the length only. The array itself is stored, not a copy.
        if (fileId.length != 16) {
            throw new PluginException(-102, "'filename' has wrong length");
        }
        this.fileId = fileId;
    }

    public byte[] getFileId() {
        return fileId;
    }

    public void setWalletCustomerAppId(String walletCustomerAppId) {
        this.walletCustomerAppId = walletCustomerAppId;
    }

    public String getWalletCustomerAppId() {
        return walletCustomerAppId;
    }

    public void setKeyRO(byte[] keyRO) {
        if (keyRO.length != 16) {
            throw new PluginException(-102, "'keyRO' has wrong length");
        }
        this.keyRO = keyRO;
    }

    public byte[] getKeyRO() {
        return keyRO;
    }

    public void setKeyRW(byte[] keyRW) {
        if (keyRW.length != 16) {
            throw new PluginException(-102, "'keyRW' has wrong length");
        }
        this.keyRW = keyRW;
    }

    public byte[] getKeyRW() {
        return keyRW;
    }

    public void setKeyDeriveInfo(byte[] keyDeriveInfo) {
        if (keyDeriveInfo.length != 4) {
            throw new PluginException(-102, "'keyDeriveInfo' has wrong length");
        }
        this.keyDeriveInfo = keyDeriveInfo;
    }

    public byte[] getKeyDeriveInfo() {
        return keyDeriveInfo;
    }

    public void setData(byte[] data) {
        if ((data.length % 16) != 0) {
            throw new PluginException(-102, "'data' length is not n*16");
        }
        // The upper limit is inclusive: 65536 bytes pass and 65552 bytes fail. Together with the
        // first check, valid lengths are 0, 16, 32 and so on up to 65536.
        if (data.length > Math.pow(2.0, 16.0)) {
            throw new PluginException(-102, "'data' length is larger than 2^16");
        }
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public short getFileSize() {
        return fileSize;
    }

    public void setFileSize(short fileSize) {
        // There is no range check. Sizes above 32767 are held as negative shorts, and apduResponse
        // masks them back.
        this.fileSize = fileSize;
    }

    public byte[] getPrecondition() {
        return precondition;
    }

    public void setPrecondition(byte[] precondition) {
        if (precondition.length != 16) {
            throw new PluginException(-102, "'precondition' has wrong length");
        }
        this.precondition = precondition;
    }

    public void setQualifier(int qualifier) {
        this.qualifier = qualifier;
    }

    public int getQualifier() {
        return qualifier;
    }
}

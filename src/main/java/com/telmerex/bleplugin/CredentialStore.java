package com.telmerex.bleplugin;

import java.util.Arrays;

/**
 * The file a reader selected, as TelmerexCommandHandler serves it: its keys, its data and the
 * values the select and read replies carry. Writes go back to the FileStore at once.
 */
public class CredentialStore {
    private final FileStore fileStore = new FileStore();
    private byte[] uid;
    private SecureFile file;

    /**
     * Loads the stored file with this 16-byte UID; false if there is none.
     */
    public boolean load(byte[] uid) {
        clear();
        try {
            file = fileStore.parseCredential(uid);
        } catch (PluginException e) {
            return false;
        }
        this.uid = uid.clone();
        return true;
    }

    public boolean matchesCredential(byte[] uid) {
        return file != null && Arrays.equals(this.uid, uid);
    }

    /**
     * The key derivation info, which the reader needs to derive the file's keys.
     */
    public byte[] getSerial() {
        return file.getKeyDeriveInfo().clone();
    }

    /**
     * The file size as stored (uint16).
     */
    public short getSequence() {
        return file.getFileSize();
    }

    /**
     * The readable length: the data, a multiple of 16 bytes.
     */
    public int getLength() {
        return file.getData().length;
    }

    public byte[] readBytes(int count, int address) {
        return Arrays.copyOfRange(file.getData(), address, address + count);
    }

    public void writeBytes(byte[] data, int address) {
        System.arraycopy(data, 0, file.getData(), address, data.length);
        fileStore.store(file);
    }

    /**
     * The file id, telling the host which file was read.
     */
    public byte[] getIdentifier() {
        return uid.clone();
    }

    /**
     * The file size, big-endian, as the select reply sends it.
     */
    public byte[] getCounter() {
        short sequence = getSequence();
        return new byte[] {(byte) (sequence >> 8), (byte) sequence};
    }

    /**
     * The read-only authentication key.
     */
    public byte[] getPayload() {
        return file.getKeyRO();
    }

    /**
     * The read-write authentication key.
     */
    public byte[] getSignature() {
        return file.getKeyRW();
    }

    public void clear() {
        uid = null;
        file = null;
    }
}

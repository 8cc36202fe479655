package com.telmerex.bleplugin;

/**
 * Exception thrown by the Plugin stack.
 */
public class PluginStatusException extends RuntimeException {
    private byte code;
    private byte[] data;

    /**
     * Constructors without a cause set no message, so getMessage returns null.
     */
    public PluginStatusException(byte code) {
        this.code = code;
    }

    public PluginStatusException(byte code, byte[] data) {
        this.code = code;
        // The array is kept by reference, not copied.
        this.data = data;
    }

    public PluginStatusException(byte code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    /**
     * Return the error code.
     *
     * @return the error code
     */
    public byte getCode() {
        return code;
    }

    /**
     * Get data.
     *
     * @return the data
     */
    public byte[] getData() {
        // Null when the exception was built without data.
        return data;
    }
}

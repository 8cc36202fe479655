package com.telmerex.bleplugin;

/**
 * The type Plugin exception.
 * It carries an error code that is returned in the JSON response.
 * Any other exceptions can also be represented as internal error (-200)
 */

public class PluginException extends RuntimeException {
    /**
     * Extends RuntimeException, so methods can throw it without declaring it.
     */
    private int errorCode;

    public PluginException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    /**
     * A wrapped cause always gets code -200, the internal error.
     */
    public PluginException(Throwable cause) {
        super(cause);
        this.errorCode = -200;
    }

    public PluginException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

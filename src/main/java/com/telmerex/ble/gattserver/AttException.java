/*
 * Carries a failure from the GATT layer as a message, a wrapped cause or an ATT error code; only
 * the AttError constructor sets the code.
 */
package com.telmerex.ble.gattserver;

import com.telmerex.ble.gattserver.BleTypes.AttError;

public class AttException extends BleException
{
    private AttError code;

    public AttException(final String message)
    {
        super(message);
    }

    public AttException(final AttError code)
    {
        super("ATT Error:" + code.toString());
        this.code = code;
    }

    public AttError getCode()
    {
        return code;
    }

    public AttException(final Throwable ex)
    {
        super(ex);
    }

}

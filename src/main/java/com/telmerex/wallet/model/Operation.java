package com.telmerex.wallet.model;

/**
 * The operations the wallet server hands out from NextOperation, under the names it sends.
 */
public enum Operation {
    SYNCHRONISE,
    EXCHANGE_SE_DATA,
    NOP;

    public String getName() {
        return name();
    }
}

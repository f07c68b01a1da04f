/*
 * IOException carrying an int code next to its message, so handlers can branch on the failure code
 * rather than parse the text.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import java.io.IOException;

public final class GattException extends IOException {

    /**
     * Error code of the failed GATT operation.
     */
    private final int errorCode;

    public final int getErrorCode() {
        return this.errorCode;
    }

    public GattException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}

package com.mirelor.wrapper.sdk.result;

/**
 * Outcome of the payment app's readiness check.
 */
public enum ReadyResultCode {
    READY_SUCCESS,
    READY_WRAPPER_REQUIRED,
    READY_OS_NOT_SUPPORTED,
    READY_DEVICE_NOT_SUPPORTED,
    READY_INVALID_CONTEXT,
    READY_MISSING_INFORMATION;

    /** Status codes from the payment app's reply, by position: 0 is the first constant. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public ReadyResultCode valueOf(short status) {
            ReadyResultCode[] values = values();
            return status >= 0 && status < values.length ? values[status] : READY_MISSING_INFORMATION;
        }
    }
}

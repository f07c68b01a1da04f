package com.mirelor.wrapper.sdk.result;

/**
 * Outcome of the payment app's setup.
 */
public enum SetupResultCode {
    SETUP_SUCCESS,
    SETUP_INVALID_CONTEXT,
    SETUP_MISSING_INFORMATION;

    /** Status codes from the payment app's reply, by position: 0 is the first constant. */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public SetupResultCode valueOf(short status) {
            SetupResultCode[] values = values();
            return status >= 0 && status < values.length ? values[status] : SETUP_MISSING_INFORMATION;
        }
    }
}

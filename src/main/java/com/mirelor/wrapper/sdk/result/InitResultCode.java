package com.mirelor.wrapper.sdk.result;

/**
 * Outcome of WrapperSdk.init.
 */
public enum InitResultCode {
    INIT_SUCCESS
}

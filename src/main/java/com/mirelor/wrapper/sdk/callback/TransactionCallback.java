/*
 * Callback contract with two methods: onError gets only a TransactionResultCode, while onComplete
 * also gets a TransactionResult, whose single getter returns a String.
 */
package com.mirelor.wrapper.sdk.callback;

import com.mirelor.wrapper.sdk.result.TransactionResult;
import com.mirelor.wrapper.sdk.result.TransactionResultCode;

public interface TransactionCallback {
    public void onError(TransactionResultCode resultCode);

    public void onComplete(TransactionResultCode resultCode, TransactionResult result);
}

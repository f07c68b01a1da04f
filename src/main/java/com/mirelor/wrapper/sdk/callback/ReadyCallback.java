/*
 * Callback contract with two methods: onError gets only a ReadyResultCode, while onComplete also
 * gets a ReadyResult.
 */
package com.mirelor.wrapper.sdk.callback;

import com.mirelor.wrapper.sdk.result.ReadyResult;
import com.mirelor.wrapper.sdk.result.ReadyResultCode;

public interface ReadyCallback {
    public void onError(ReadyResultCode resultCode);

    public void onComplete(ReadyResultCode resultCode, ReadyResult result);
}

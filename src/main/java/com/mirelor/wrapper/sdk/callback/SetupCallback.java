/*
 * Callback contract with two methods: onError gets only a SetupResultCode, while onComplete also
 * gets a SetupResult.
 */
package com.mirelor.wrapper.sdk.callback;

import com.mirelor.wrapper.sdk.result.SetupResult;
import com.mirelor.wrapper.sdk.result.SetupResultCode;

public interface  SetupCallback {
        public void onError(SetupResultCode resultCode);

    public void onComplete(SetupResultCode resultCode, SetupResult result);
}

/*
 * Runs a purchase of 10.00 through WrapperSdk in a bare Robolectric application, where no payment
 * app is installed to take the request. It checks that the callback reports
 * TRANSACTION_INVALID_CONTEXT once, and that the payload handed back carries code -1.
 */
package com.mirelor.wrapper.sdk;

import static org.junit.Assert.assertEquals;

import com.mirelor.wrapper.sdk.callback.TransactionCallback;
import com.mirelor.wrapper.sdk.command.transaction.TransactionData;
import com.mirelor.wrapper.sdk.result.TransactionResult;
import com.mirelor.wrapper.sdk.result.TransactionResultCode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The payloads themselves cannot be built: their encoded literals are empty in the first commit. */
@RunWith(RobolectricTestRunner.class)
public class WrapperSdkTest {

    @Test
    public void transactionWithoutThePaymentAppReportsInvalidContext() {
        // Both callbacks write into this one list, so the singleton assertion also proves that
        // onComplete never ran and that onError ran exactly once.
        List<Object> outcomes = new ArrayList<>();
        WrapperSdk.INSTANCE.init(RuntimeEnvironment.getApplication());
        IntentPayload payload = WrapperSdk.INSTANCE.doTransaction(
                new TransactionData(new BigDecimal("10.00"), WrapperSdk.TRANSACTION_TYPE_PURCHASE),
                new TransactionCallback() {
                    public void onError(TransactionResultCode resultCode) { outcomes.add(resultCode); }
                    public void onComplete(TransactionResultCode resultCode, TransactionResult result) { outcomes.add(result); }
                });
        assertEquals(Collections.singletonList(TransactionResultCode.TRANSACTION_INVALID_CONTEXT), outcomes);
        // The returned payload is still inspected after the failure; its code is -1 rather than a
        // usable request.
        assertEquals(-1, payload.getCode());
    }
}

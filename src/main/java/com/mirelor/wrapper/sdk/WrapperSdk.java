/*
 * Exposes one shared CommandRouter behind a singleton. init hands back the router's
 * InitResultCode, and the ready, setup and transaction calls each return the IntentPayload the
 * router builds for the given callback. processResult passes a finished activity's result back to
 * the same router.
 */
package com.mirelor.wrapper.sdk;

import android.content.Context;
import android.content.Intent;

import com.mirelor.wrapper.sdk.callback.ReadyCallback;
import com.mirelor.wrapper.sdk.callback.SetupCallback;
import com.mirelor.wrapper.sdk.callback.TransactionCallback;
import com.mirelor.wrapper.sdk.command.transaction.TransactionData;
import com.mirelor.wrapper.sdk.result.InitResultCode;

import payload.CommandRouter;

public final class WrapperSdk {

    public static final int TRANSACTION_TYPE_PURCHASE = 1;
    public static final int TRANSACTION_TYPE_REFUND = 2;
    public static final WrapperSdk INSTANCE = new WrapperSdk();
    /**
     * Static, so INSTANCE and any other WrapperSdk share one router.
     */
    public static final CommandRouter controller = new CommandRouter();

    public final InitResultCode init(Context context) {
        return controller.init(context);
    }

    public final IntentPayload isReady(ReadyCallback callback) {
        return controller.buildReadyIntent(callback);
    }

    public final IntentPayload doSetup(SetupCallback callback) {
        return controller.buildSetupIntent(callback);
    }

    public final IntentPayload doTransaction(TransactionData data, TransactionCallback callback) {
        return controller.buildTransactionIntent(data, callback);
    }

    public final void processResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode and data reach the router; requestCode is not passed on.
        controller.handleActivityResult(resultCode, data);
    }
}

/*
 * Close callback that gives back one usage of a GATT connection, pairing with the addUsage made
 * when a writer is handed out.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class ReleaseUsageAction implements Function0<Unit> {
    private final GattConnection connection;

    ReleaseUsageAction(GattConnection connection) {
        this.connection = connection;
    }

    @Override
    public Unit invoke() {
        connection.releaseUsage();
        return Unit.INSTANCE;
    }
}

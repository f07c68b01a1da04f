/*
 * Function reference to GattConnection.releaseUsage, used by
 * StreamableWritableBleCharacteristic.newWriter. Each CharacteristicWriter it creates holds one,
 * so calling invoke releases the usage added when that writer was handed out. invoke returns Unit.
 * getName, getOwner and getSignature only describe the target method for Kotlin reflection.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class StreamableReleaseUsageCallback extends FunctionReference implements Function0 {
    StreamableReleaseUsageCallback(GattConnection gattConnection) {
        super(0, gattConnection);
    }

    @Override
    public final String getName() {
        return "releaseUsage";
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(GattConnection.class);
    }

    @Override
    public final String getSignature() {
        return "releaseUsage()V";
    }

    public final void releaseGattUsage() {
        ((GattConnection) this.receiver).releaseUsage();
    }

    @Override
    public Object invoke() {
        releaseGattUsage();
        return Unit.INSTANCE;
    }
}

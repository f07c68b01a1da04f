/*
 * Default BuffersFactory that maps each method to one concrete class, SharedBuffer, RoundBuffer or
 * SharedDataWriter. It passes the caller's callback or flag straight through and builds a new
 * object on every call.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.payments.android.core.DataChunk;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class BuffersFactoryImpl implements BuffersFactory {
    public DataBuffer sharedBuffer(Function1<? super DataBuffer, Unit> onComplete) {
        return (DataBuffer) (new SharedBuffer(onComplete));
    }

    public DataBuffer roundBuffer(boolean verifyAfterWrite) {
        // Every round buffer gets the same second argument, 10, whatever the caller asks for.
        return (DataBuffer) (new RoundBuffer(verifyAfterWrite, 10));
    }

    public DataWriter sharedWriter(Function4<? super DataWriter, ? super DataChunk, ? super Integer, ? super Integer, Boolean> onComplete) {
        return (DataWriter) (new SharedDataWriter(onComplete));
    }
}

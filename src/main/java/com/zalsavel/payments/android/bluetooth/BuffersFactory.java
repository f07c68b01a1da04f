/*
 * Creates data buffers and writers. The shared buffer and shared writer report completion through
 * callbacks, and the writer's callback gets the writer, a chunk and two integers and returns a
 * Boolean.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.payments.android.core.DataChunk;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public interface BuffersFactory {
    DataBuffer sharedBuffer(Function1<? super DataBuffer, Unit> onComplete);

    DataBuffer roundBuffer(boolean verifyAfterWrite);

    DataWriter sharedWriter(Function4<? super DataWriter, ? super DataChunk, ? super Integer, ? super Integer, Boolean> onComplete);
}

/*
 * Singleton supplier of the logger tagged "ReadersManager". ReadersManagerKt evaluates it lazily,
 * so it is called once and its Log is shared.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReadersManagerLogFactory extends Lambda implements Function0 {
    public static final ReadersManagerLogFactory INSTANCE;

    public final Log createLog() {
        return Log.Companion.get("ReadersManager");
    }

    @Override
    public Object invoke() {
        return this.createLog();
    }

    ReadersManagerLogFactory() {
        // Arity 0: the function takes no arguments.
        super(0);
    }

    static {
        ReadersManagerLogFactory instance = new ReadersManagerLogFactory();
        INSTANCE = instance;
    }
}

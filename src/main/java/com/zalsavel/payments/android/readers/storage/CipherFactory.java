/*
 * Creates the AES/CBC/NoPadding Cipher used as the lazy initializer for channel encryption; if the
 * algorithm or padding is unavailable, its checked exception is rethrown unchanged but undeclared.
 */
package com.zalsavel.payments.android.readers.storage;

import javax.crypto.Cipher;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CipherFactory extends Lambda<Cipher> implements Function0<Cipher> {
    public static final CipherFactory INSTANCE = new CipherFactory();

    CipherFactory() {
        // Arity zero: the function takes no arguments.
        super(0);
    }

    @Override
    public final Cipher invoke() {
        try {
            return Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

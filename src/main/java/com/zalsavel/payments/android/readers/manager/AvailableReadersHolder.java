/*
 * Declares a source of available readers that also accepts a ReadersManager.State through map; the
 * companion's create, reached through COMPANION, returns a new AvailableReadersHolderImpl on each
 * call.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.payments.android.payment.AvailableReadersProvider;

import org.jetbrains.annotations.NotNull;

public interface AvailableReadersHolder extends AvailableReadersProvider {
    void map(@NotNull ReadersManager.State state);

    @NotNull
    static final AvailableReadersHolder.Companion COMPANION = Companion.INSTANCE;

    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        @NotNull
        public final AvailableReadersHolder create() {
           return new AvailableReadersHolderImpl();
        }

        private Companion() {
        }

    }
}

/*
 * Registers a reader and its model under an id; forget takes that id.
 */
package com.zalsavel.payments.android.readers.core;

public abstract interface ReaderStateManager {
    public abstract void register(String id, ReaderModel model, Reader reader);

    public abstract void forget(String id);
}

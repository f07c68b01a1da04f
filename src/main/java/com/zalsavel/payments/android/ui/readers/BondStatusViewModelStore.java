/*
 * Supplies the ViewModelStore for BondStatusFragment's lazy view model. Each time it is invoked,
 * it calls the owner producer and returns that owner's store, and the fragment passes its activity
 * as owner.
 */
package com.zalsavel.payments.android.ui.readers;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BondStatusViewModelStore extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final Function0<? extends ViewModelStoreOwner> ownerProducer;

    public BondStatusViewModelStore(Function0<? extends ViewModelStoreOwner> ownerProducer) {
        super(0);
        this.ownerProducer = ownerProducer;
    }

    @Override
    public final ViewModelStore invoke() {
        return this.ownerProducer.invoke().getViewModelStore();
    }
}

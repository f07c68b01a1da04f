/*
 * Lazily produces a ViewModelStore by asking a supplied producer for its owner on each call and
 * returning that owner's store. BondingCodeFragment passes a producer returning its activity, so
 * the view model lives in the activity's store.
 */
package com.zalsavel.payments.android.ui.readers;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class BondingCodeViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final Function0 ownerProducer;

    @Override
    @NotNull
    public final ViewModelStore invoke() {
        // The producer's result must implement ViewModelStoreOwner; anything else fails this cast.
        // A null store throws with the given message.
        ViewModelStore viewModelStore = ((ViewModelStoreOwner)this.ownerProducer.invoke()).getViewModelStore();
        Intrinsics.checkExpressionValueIsNotNull(viewModelStore, "ownerProducer().viewModelStore");
        return viewModelStore;
    }

    public BondingCodeViewModelStoreProvider(Function0 ownerProducer) {
        super(0);
        this.ownerProducer = ownerProducer;
    }
}

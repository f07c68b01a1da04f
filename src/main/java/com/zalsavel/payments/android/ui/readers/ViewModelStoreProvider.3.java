package com.zalsavel.payments.android.ui.readers;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Looks up the owner's store on every call. The producer must return a ViewModelStoreOwner, or the
 * cast throws.
 */
public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {

	final Function0 ownerProducer;

	@Override
	public final ViewModelStore invoke() {
		ViewModelStore store = ((ViewModelStoreOwner) this.ownerProducer.invoke()).getViewModelStore();
		return store;
	}

	public ViewModelStoreProvider(Function0 ownerProducer) {
		super(0);
		this.ownerProducer = ownerProducer;
	}
}

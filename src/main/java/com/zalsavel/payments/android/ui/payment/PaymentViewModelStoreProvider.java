/*
 * Gives the view model lazy its store: on every invoke it calls the wrapped producer and returns
 * the ViewModelStore of the result, which must implement ViewModelStoreOwner or the cast throws.
 */
package com.zalsavel.payments.android.ui.payment;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PaymentViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore>
{
  final Function0 ownerProducer;

  public PaymentViewModelStoreProvider(Function0 ownerProducer)
  {
    super(0);
    this.ownerProducer = ownerProducer;
  }

  @Override
  public final ViewModelStore invoke()
  {
    return ((ViewModelStoreOwner)ownerProducer.invoke()).getViewModelStore();
  }
}

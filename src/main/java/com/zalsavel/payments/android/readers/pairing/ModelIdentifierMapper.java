/*
 * Adapts ReaderModel.identifier into a Kotlin one-argument function by capturing one
 * ReaderCapabilities value and passing it to every call. invoke casts its argument to ReaderModel,
 * so an argument of any other type throws ClassCastException.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ModelIdentifierMapper extends Lambda implements Function1 {
    final ReaderCapabilities capabilities;

    @Override
    public Object invoke(Object model) {
        return identifierFor((ReaderModel) model);
    }

    public final String identifierFor(ReaderModel it) {
        return it.identifier(capabilities);
    }

    ModelIdentifierMapper(ReaderCapabilities capabilities) {
        super(1);
        this.capabilities = capabilities;
    }
}

/*
 * Narrows the pairing-supported reader models to those whose identifiers the transaction config
 * lists. It exposes this as a stateless Kotlin one-argument function through one shared INSTANCE.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.auth.model.TransactionConfig;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SupportedModelsFilter extends Lambda implements Function1 {
    public static final SupportedModelsFilter INSTANCE = new SupportedModelsFilter();

    @Override
    public Object invoke(Object transactionConfig) {
        return supportedModelsFor((TransactionConfig<?>) transactionConfig);
    }

    // Keeps the pairing-supported models that match any of the readers the config supports
    public final List<ReaderModel> supportedModelsFor(TransactionConfig<?> transactionConfig) {
        // The result follows the order of the pairing-supported list, not the config. The break
        // adds a model once even if two config identifiers both match it, and an empty config list
        // gives an empty result.
        List<ReaderModel> result = new ArrayList<>();
        for (ReaderModel item : PairingKt.getPAIRING_SUPPORTED_MODELS()) {
            boolean supported = false;
            for (String identifier : transactionConfig.getSupportedReaders()) {
                if (item.hasIdentifier(identifier)) {
                    supported = true;
                    break;
                }
            }
            if (supported) {
                result.add(item);
            }
        }
        return result;
    }

    SupportedModelsFilter() {
        super(1);
    }
}

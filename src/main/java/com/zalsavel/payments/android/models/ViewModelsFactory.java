package com.zalsavel.payments.android.models;

import com.zalsavel.payments.android.sdk.ZalsaVelSDK;

/**
 * Factory to get ViewModels.
 */
public interface ViewModelsFactory {
    /**
     * Creates a {@link ViewModel} of the given class.
     * @param modelClass model class to create.
     * @return {@link ViewModel} for desired class.
     */
    <T extends ViewModel<?, ?>> T create(Class<T> modelClass);

    /**
     * Holds the static factory method, reached as ViewModelsFactory.Companion.create(sdk).
     */
    final class Companion {

        private Companion() {}

        public final ViewModelsFactory create(ZalsaVelSDK zalsavelSDK) {
            // Each call builds a new factory around the given SDK; none is cached.
            return new ViewModelsFactoryImpl(zalsavelSDK);
        }

        static final Companion INSTANCE = new Companion();
    }

    // Qualified to avoid a self-reference in the initializer
    Companion Companion = ViewModelsFactory.Companion.INSTANCE;
}

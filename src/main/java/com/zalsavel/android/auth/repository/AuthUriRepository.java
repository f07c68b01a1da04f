/*
 * Declares storage for one AuthUri per concrete type. Get and delete take the type's KClass, save
 * finds the type from the object itself, and Companion.create builds the SharedPreferences-backed
 * AuthUriRepositoryImpl from a Context.
 */
package com.zalsavel.android.auth.repository;

import android.content.Context;

import com.zalsavel.android.auth.AuthUri;

import kotlin.reflect.KClass;

/**
 * Repository interface for saving/retrieving authUris
 */
public interface AuthUriRepository {
    Companion Companion = new Companion();

    AuthUri getAuthUri(KClass<? extends AuthUri> clazz);
    void saveAuthUri(AuthUri authUri) throws IllegalAccessException;
    void deleteAuthUri(KClass<? extends AuthUri> clazz);

    final class Companion {
        private Companion() {}

        public final AuthUriRepository create(Context context) {
            return new AuthUriRepositoryImpl(context);
        }
    }
}

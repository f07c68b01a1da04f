/*
 * Declares read access to the current session id, and Companion.create builds
 * SessionRepositoryImpl from a Context.
 */
package com.zalsavel.android.auth.repository;

import android.content.Context;

public interface SessionRepository {
    Companion Companion = new Companion();

    String getSessionId();

    final class Companion {
        private Companion() {}

        public final SessionRepository create(Context context) {
            return new SessionRepositoryImpl(context);
        }
    }
}

/*
 * Declares three account operations: checking for native login, removing the account and reading
 * its refresh token. The companion's create null-checks both arguments and returns an
 * AccountHandlerImpl built from them.
 */
package com.zalsavel.android.auth;

import android.accounts.AccountManager;

import kotlin.jvm.internal.Intrinsics;

public interface AccountHandler {
    Companion companion = Companion.INSTANCE;

    boolean isNativeLogin();

    void removeAccount();

    String getRefreshTokenFromAccount();

    static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final AccountHandler create(AccountManager accountManager, ClientDataProvider clientDataProvider) {
            Intrinsics.checkParameterIsNotNull(accountManager, "accountManager");
            Intrinsics.checkParameterIsNotNull(clientDataProvider, "clientDataProvider");

            return new AccountHandlerImpl(accountManager, clientDataProvider);
        }
    }
}

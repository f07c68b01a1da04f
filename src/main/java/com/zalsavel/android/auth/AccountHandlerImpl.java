/*
 * Wraps Android's AccountManager around the first account of the type that the ClientDataProvider
 * names. Each public method first looks that account up through getAccount and returns nothing,
 * null or false when there is none. removeAccount blocks the caller until the removal callback
 * fires or five seconds pass, and it is synchronized so two removals never overlap.
 */
package com.zalsavel.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class AccountHandlerImpl implements AccountHandler {
    public static final Companion Companion = new Companion();

    private static final String AUTH_TOKEN_TYPE = "refreshToken";
    private static final String IS_NATIVE_LOGIN = "IS_NATIVE_LOGIN";

    private final AccountManager accountManager;
    private final ClientDataProvider clientDataProvider;

    public AccountHandlerImpl(AccountManager accountManager, ClientDataProvider clientDataProvider) {
        Intrinsics.checkParameterIsNotNull(accountManager, "accountManager");
        Intrinsics.checkParameterIsNotNull(clientDataProvider, "clientDataProvider");

        this.accountManager = accountManager;
        this.clientDataProvider = clientDataProvider;
    }

    @Override
    public synchronized void removeAccount() {
        Account account = getAccount();

        if (account != null) {
            // Counted down once by the removal callback so that this thread can wait for it.
            final CountDownLatch latch = new CountDownLatch(1);
            // Release the waiting thread once the removal has finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccount(account, null, future -> latch.countDown(), null);
            } else {
                accountManager.removeAccount(account, future -> latch.countDown(), null);
            }
            try {
                // The boolean result is ignored, so after a timeout the method simply returns
                // without reporting it.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interface method declares no checked exceptions, so the interruption is
                // rethrown unchecked.
                throw sneakyThrow(e);
            }
        }
    }

    @Override
    public String getRefreshTokenFromAccount() {
        Account account = getAccount();
        // peekAuthToken returns only a cached token, or null, and never prompts for a new one.
        return account != null ? accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE) : null;
    }

    @Override
    public boolean isNativeLogin() {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        String nativeLogin = accountManager.getUserData(account, IS_NATIVE_LOGIN);
        // Only the key's presence matters, so any stored value, even "false", counts as native.
        return nativeLogin != null;
    }

    private Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(clientDataProvider.getAccountType());
        Intrinsics.checkExpressionValueIsNotNull(accounts, "accountManager.getAccoun\u2026DataProvider.accountType)");
        // Returns the first account when several share the type and null when the array is empty.
        return ArraysKt.firstOrNull(accounts);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception escapes undeclared; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

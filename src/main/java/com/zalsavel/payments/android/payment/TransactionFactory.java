/*
 * Two-argument function object that turns a transaction id and a reference into a Transaction. It
 * bundles in the auth, readers provider, requirements checker, translations and analytics reporter
 * it captured when it was built.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.UUID;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function2;

final class TransactionFactory extends Lambda implements Function2 {

    final ZalsaVelAuth auth;
    final AvailableReadersProvider provider;
    final RequirementsChecker checker;
    final Translations translations;
    final TransactionAnalyticsReporter reporter;

    @Override
    public Object invoke(Object id, Object reference) {
        // The arguments arrive untyped, so anything other than a UUID and a TransactionReference
        // fails here with a ClassCastException.
        return createTransaction((UUID) id, (TransactionReference) reference);
    }

    public final Transaction createTransaction(UUID uuid, TransactionReference transactionReference) {
        // The user config state is read from auth on every call, so each transaction gets the
        // value current when it is created, not when the factory was built.
        return Transaction.Companion.create(uuid, transactionReference, this.auth.getUserConfigState(), this.provider, this.reporter, this.checker, this.translations);
    }

    TransactionFactory(ZalsaVelAuth zalsaVelAuth, AvailableReadersProvider availableReadersProvider, TransactionAnalyticsReporter transactionAnalyticsReporter, RequirementsChecker requirementsChecker, Translations translations) {
        // The arity of 2 matches the two parameters of invoke.
        super(2);
        this.auth = zalsaVelAuth;
        this.provider = availableReadersProvider;
        this.reporter = transactionAnalyticsReporter;
        this.checker = requirementsChecker;
        this.translations = translations;
    }
}

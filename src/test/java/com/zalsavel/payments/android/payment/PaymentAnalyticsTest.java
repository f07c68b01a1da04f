/*
 * Checks that an SCA payment reported by the transaction analytics reporter reaches the backend as
 * both an initiated and a completed event. A minimal reader hands the reporter a shared mutable
 * state, and the test pushes proxy states into it in a fixed order. It then starts analytics
 * dispatching and polls the batches the backend has received.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.analytics.AnalyticsManager;
import com.zalsavel.payments.android.analytics.Gdp;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;

import java.lang.reflect.Proxy;
import java.util.Currency;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Payment analytics: a payment whose card asks for strong customer authentication is reported. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAnalyticsTest {
    private PaymentsBackend backend;
    /**
     * Every state the reporter sees comes from this holder: the reader below returns it from
     * getState, and the test replaces its value with update.
     */
    private final MutableState<ReaderState> readerState = MutableState.Companion.create(new ReaderState.Initial() {}, null);

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds a dynamic proxy of the given ReaderState interface: getTransaction answers the given
     * transaction and every other method answers null. The kind must be an interface, or
     * Proxy.newProxyInstance throws IllegalArgumentException.
     */
    private ReaderState state(Class<? extends ReaderState> kind, TransactionInfo transaction) {
        return (ReaderState) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[]{kind}, (proxy, method, args) ->
                method.getName().equals("getTransaction") ? transaction : null);
    }

    /** The card asks for extra verification during a payment that then is approved: started and completed are sent. */
    @Test
    public void scaPaymentIsReportedWhenStartedAndCompleted() throws Exception {
        backend = new PaymentsBackend();
        // The interval is set to one hour, and the test sends the collected events itself by
        // starting dispatching after the payment.
        Analytics analytics = new Analytics.Builder(backend.app)
                .adapter(Gdp.Adapter.companion.create(backend.auth.getUserConfigState(), backend.appInfo))
                .interval(1, TimeUnit.HOURS)
                .build();
        new ReaderTransactionSCAAnalyticsReporter(analytics, EventsLoop.Companion.getMain()).register("reader-1", ReaderModel.DatecsV2, new Reader() {
            public boolean command(ReaderCommand command) {
                return true;
            }

            public State<ReaderState> getState() {
                return readerState;
            }
        });
        // 700 minor units, so 7.00 EUR, under reference order-9; the batches are later searched
        // for this transaction's id.
        TransactionInfo transaction = TransactionInfoKt.toTransactionInfo(PurchaseInfo.Companion.create(UUID.randomUUID(), 700,
                new TransactionReference.Builder("order-9").build(), GratuityInfo.NotRequested.INSTANCE, false, false, false),
                new PaymentInfo(Currency.getInstance("EUR")));
        TransactionInfo challenged = transaction.mutate(CardEntryStatus.ScaChallenge);
        // The reporter sees three states in this order: initialized without a challenge,
        // initialized with ScaChallenge, then approved while still carrying the challenge.
        readerState.update(s -> state(TransactionsInitializer.State.Initialized.class, transaction));
        PaymentsBackend.await(() -> true);
        readerState.update(s -> state(TransactionsInitializer.State.Initialized.class, challenged));
        PaymentsBackend.await(() -> true);
        readerState.update(s -> state(TransactionReaderStates.Approved.class, challenged));
        PaymentsBackend.await(() -> true);

        AnalyticsManager.companion.getInstance(backend.app).startDispatching();
        // Each event name is matched with its quotes, so only that exact JSON string counts. The
        // condition yields null rather than false, so await keeps polling until some batch holds
        // both events and the id.
        PaymentsBackend.await(() -> backend.payments.analyticsBatches.stream().anyMatch(batch -> batch.contains("\"InitiatedSCATransaction\"")
                && batch.contains("\"CompletedSCATransaction\"") && batch.contains(transaction.getId().toString())) ? true : null);
    }
}

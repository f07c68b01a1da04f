/*
 * Plays one card reader against the authorizer, validator and signature collector, with the
 * backend fixture as the server side. The test acts as the reader by pushing states into
 * readerState, and commands records every command the three components send back. setUp registers
 * all three under one reader id and waits until the merchant's limits are loaded. pay moves the
 * reader from Required to Validating; each test then waits for a given command and checks what the
 * server recorded, and one test goes on to signature collection.
 */
package com.zalsavel.payments.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsavel.android.commons.network.Scope;
import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.readers.core.CardPresenceState;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.CardReaderStats;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderBatteryState;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Triple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card conversation with the card-payment back-end, as the authoriser and the validator hold
 * it for a reader: the reader's states are played here, the back-end is the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentConversationTest {
    private PaymentsBackend backend;
    /**
     * The reader starts in an anonymous Initial state, and the registered components observe it
     * through getState.
     */
    private final MutableState<ReaderState> readerState = MutableState.Companion.create(new ReaderState.Initial() {}, null);
    /**
     * Commands may be added from the events loop while await streams the list on the test thread,
     * so the list must allow reads and writes at the same time.
     */
    private final List<ReaderCommand> commands = new CopyOnWriteArrayList<>();
    private final Reader reader = new Reader() {
        @Override
        public boolean command(ReaderCommand command) {
            commands.add(command);
            return true;
        }

        @Override
        public State<ReaderState> getState() {
            return readerState;
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = new PaymentsBackend();
        Translations translations = Translations.Companion.create(backend.app, backend.auth.getUserConfigState());
        LocationInfoController location = LocationInfoController.Companion.invoke(backend.app);
        EventsLoop loop = EventsLoop.Companion.getMain();
        // This validator's limits are passed to the authorizer and are also polled below to tell
        // when the config has arrived.
        PaymentMethodValidatorImpl limits = new PaymentMethodValidatorImpl(backend.auth.getUserConfigState(), translations, loop);
        // All three components register under the same id and model against the same fake reader,
        // so each reacts to the states pushed into readerState.
        new ReaderTransactionAuthorizer(limits,
                backend.network, backend.appInfo, Platform.Companion, location, backend.auth.getAuthState(), translations, loop)
                .register("reader-1", ReaderModel.DatecsV2, reader);
        new ReaderTransactionValidator(backend.network, backend.appInfo, Platform.Companion, location,
                backend.auth.getUserConfigState(), translations, loop).register("reader-1", ReaderModel.DatecsV2, reader);
        new ReaderTransactionSignatureCollector(backend.network, backend.appInfo, Platform.Companion, location,
                backend.auth.getAuthState(), translations, loop).register("reader-1", ReaderModel.DatecsV2, reader);
        // The merchant's limits are known before a card comes.
        PaymentsBackend.await(() -> !(limits.validate(PaymentMethod.Chip, transaction(1000)) instanceof PaymentMethodValidator.Result.Failed
                && ((PaymentMethodValidator.Result.Failed) limits.validate(PaymentMethod.Chip, transaction(1000))).getReason() instanceof TransactionFailureReason.AuthRequired) ? true : null);
    }

    private static TransactionInfo transaction(long amount) {
        // Every call makes a new purchase id, and the amount is passed on unchanged.
        PurchaseInfo purchase = PurchaseInfo.Companion.create(UUID.randomUUID(), amount,
                new TransactionReference.Builder("order-3").build(), GratuityInfo.NotRequested.INSTANCE, false, false, false);
        return TransactionInfoKt.toTransactionInfo(purchase, new PaymentInfo(Currency.getInstance("EUR")));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Base for the fake reader states: it carries the transaction and its config, has no reader
     * configuration, and reports a fixed reader with a card inserted, battery unknown and software
     * up to date.
     */
    private abstract static class InTransaction implements TransactionReaderStates {
        final TransactionInfo transaction;
        final TransactionConfig config;

        InTransaction(TransactionInfo transaction, TransactionConfig config) {
            this.transaction = transaction;
            this.config = config;
        }

        public TransactionInfo getTransaction() {
            return transaction;
        }

        public TransactionConfig getTransactionConfig() {
            return config;
        }

        public ReaderConfiguration getConfiguration() {
            return null;
        }

        public CardReaderInfo getInfo() {
            return new CardReaderInfo(ReaderModel.DatecsV2, "reader-1", ReaderColor.Black, "S-1",
                    new ReaderCapabilities(true, true, true, false), new ReaderSoftwareInfo(100, "1.0", "1.0", null));
        }

        public CardReaderStats getStats() {
            return new CardReaderStats() {
                public CardPresenceState getCardPresenceState() {
                    return CardPresenceState.CardInserted;
                }

                public ReaderBatteryState getBatteryState() {
                    return ReaderBatteryState.Unknown.INSTANCE;
                }

                public ReaderUpdateStatus getUpdateStatus() {
                    return ReaderUpdateStatus.UpToDate.INSTANCE;
                }
            };
        }
    }

    /**
     * Gives the first recorded command of the given class, polling until one appears; on timeout
     * the error lists every command seen so far.
     */
    private <T> T await(Class<T> kind) throws InterruptedException {
        try {
            return PaymentsBackend.await(() -> commands.stream().filter(kind::isInstance).map(kind::cast).findFirst().orElse(null));
        } catch (AssertionError e) {
            throw new AssertionError("no " + kind.getSimpleName() + " among " + commands, e);
        }
    }

    /** Runs a chip payment of the amount up to the back-end's verdict on the reader's results. */
    private TransactionInfo pay(long amount) throws InterruptedException {
        TransactionInfo transaction = transaction(amount);
        // A chip config on the payment-scope planet, with an empty string and an empty list.
        TransactionConfig chip = TransactionConfig.invoke("", Collections.emptyList(), PaymentMethod.Chip, backend.network.planet(Scope.Payment));
        // The Required state makes the authorizer act, and it must answer with a batch of exactly
        // one command.
        readerState.update(s -> new Required(transaction, chip));
        TransactionAuthorizerReaderCommand.Batch batch = await(TransactionAuthorizerReaderCommand.Batch.class);
        assertEquals(1, batch.getCommands().size());
        // Validating carries the config taken from the batch, which starts the validator on the
        // reader's results.
        readerState.update(s -> new Validating(transaction, batch.getTransactionConfig()));
        return transaction;
    }

    /** The card's answer goes to the back-end, which asks for one more command and then approves. */
    @Test
    public void backEndAsksTheReaderOnceMoreThenApproves() throws Exception {
        pay(1000);
        // The validator approves with SetValidated, and its payload carries the amount and the
        // card payment's id.
        TransactionApprovedPayload approved = await(TransactionValidatorStateReaderCommand.SetValidated.class).getPayload();
        assertEquals(1000, approved.getAmount());
        // The server must hold a payment under the approved id.
        assertTrue(backend.payments.payments.containsKey(approved.getCardPaymentUUID()));
    }

    /** The customer's signature goes to the approved payment. */
    @Test
    public void signatureIsUploadedToTheApprovedPayment() throws Exception {
        TransactionInfo transaction = pay(1000);
        TransactionApprovedPayload approved = await(TransactionValidatorStateReaderCommand.SetValidated.class).getPayload();
        // The Collected state with the approved payload starts the signature collector, which must
        // report the upload for the same card payment.
        readerState.update(s -> new Collected(transaction, approved));
        assertEquals(approved.getCardPaymentUUID(),
                await(TransactionSignatureCollectorReaderCommand.SetUploaded.class).getCardPaymentUUID());
    }

    /** An amount above the issuer's limit is declined with the back-end's reason. */
    @Test
    public void backEndDeclinesAboveTheIssuersLimit() throws Exception {
        // The cast below assumes the reason is a BackendError; any other reason fails with
        // ClassCastException.
        pay(200000);
        TransactionFailureReason reason = await(TransactionValidatorStateReaderCommand.Failed.class).getReason();
        assertEquals("TRANSACTION_DECLINED", ((TransactionFailureReason.BackendError) reason).getError());
        // A declined amount leaves no payment on the server.
        assertTrue(backend.payments.payments.isEmpty());
    }

    private static final class Required extends InTransaction implements TransactionAuthorizerState.Required {
        Required(TransactionInfo transaction, TransactionConfig config) {
            super(transaction, config);
        }

        /**
         * The single fixed response the authorizer gets from this reader.
         */
        public List<byte[]> getResponse() {
            return Collections.singletonList(new byte[]{(byte) 0x9F, 0x26, 0x08, 0x01});
        }
    }

    private static final class Validating extends InTransaction implements TransactionValidatorState.Validating {
        Validating(TransactionInfo transaction, TransactionConfig config) {
            super(transaction, config);
        }

        /**
         * The single fixed result the validator gets from this reader.
         */
        public List<byte[]> getResults() {
            return Collections.singletonList(new byte[]{(byte) 0x90, 0x00});
        }
    }

    /**
     * Not static, because its constructor reads the fixture's network to build the config.
     */
    private final class Collected extends InTransaction implements TransactionSignatureCollectorState.Collected {
        final TransactionApprovedPayload payload;

        Collected(TransactionInfo transaction, TransactionApprovedPayload payload) {
            super(transaction, TransactionConfig.invoke("", Collections.emptyList(), PaymentMethod.Chip, backend.network.planet(Scope.Payment)));
            this.payload = payload;
        }

        public Signature getSignature() {
            // One stroke holding one point.
            return new Signature(Collections.singletonList(Collections.singletonList(new Triple<>(10, 20, 0L))));
        }

        public MerchantInfo getMerchantInfo() {
            return null;
        }

        public TransactionApprovedPayload getPayload() {
            return payload;
        }
    }
}

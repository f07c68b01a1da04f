/*
 * Checks the timing of the messages a reader shows after a payment, from card removal through the
 * approved and thank-you messages to the Complete command. The approved-message manager and the
 * thank-you manager both watch one shared state holder. A minimal reader records every command and
 * moves that state forward, as a reader would. Robolectric's main-looper clock is advanced by
 * hand, so each delay is checked at exact millisecond offsets.
 */
package com.zalsavel.payments.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's messages once a payment is approved: approved, thank you, then the transaction completes. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMessagesTest {
    private final MutableState<ReaderState> readerState = MutableState.Companion.create(new ReaderState.Initial() {}, null);
    /**
     * Copy-on-write, and kept in the order sent; the test reads commands by index.
     */
    private final List<ReaderCommand> commands = new CopyOnWriteArrayList<>();
    /**
     * 500 minor units, 5.00 EUR; its id must come back in the Complete command.
     */
    private final TransactionInfo transaction = TransactionInfoKt.toTransactionInfo(PurchaseInfo.Companion.create(UUID.randomUUID(), 500,
            new TransactionReference.Builder("order-8").build(), GratuityInfo.NotRequested.INSTANCE, false, false, false),
            new PaymentInfo(Currency.getInstance("EUR")));
    /** The reader takes each message command and shows it, as a reader does. */
    private final Reader reader = new Reader() {
        @Override
        public boolean command(ReaderCommand command) {
            commands.add(command);
            // Only these two commands change the state, to ApprovedMessageShown and
            // ThankYouMessageShown. Each new state is what the next step in the chain reacts to,
            // and every command is accepted with true.
            if (command instanceof TransactionApprovedMessageCommand.SetApprovedMessageShown) {
                readerState.update(s -> state(TransactionApprovedMessageState.ApprovedMessageShown.class));
            } else if (command instanceof ThankYouMessageCommand.ShowThankYouMessage) {
                readerState.update(s -> state(ThankYouMessageState.ThankYouMessageShown.class));
            }
            return true;
        }

        @Override
        public State<ReaderState> getState() {
            return readerState;
        }
    };

    /**
     * A proxy of the given interface answering getTransaction and getTransactionConfig; every
     * other method answers null. The config's payment method is Contactless, the case whose
     * message durations the test checks. toString answers the kind's simple name, so a printed
     * state shows its kind.
     */
    private ReaderState state(Class<? extends ReaderState> kind) {
        TransactionConfig contactless = TransactionConfig.invoke("", Collections.emptyList(), PaymentMethod.Contactless, null);
        return (ReaderState) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[]{kind}, (proxy, method, args) ->
                method.getName().equals("getTransaction") ? transaction
                        : method.getName().equals("getTransactionConfig") ? contactless
                        : method.getName().equals("toString") ? kind.getSimpleName() : null);
    }

    @Before
    public void setUp() {
        // The user config holds null; with it, the expected texts are "Approved" and "Thank you".
        MutableState<UserConfig> nobody = MutableState.Companion.create(null, null);
        Translations translations = Translations.Companion.create(RuntimeEnvironment.getApplication(), nobody);
        EventsLoop loop = EventsLoop.Companion.getMain();
        // Both managers are registered on the same reader tag and the same main loop, so they
        // share the one reader state.
        new TransactionApprovedMessageManager(translations, loop).register("reader-1", ReaderModel.DatecsV2, reader);
        new ThankYouMessageManager(translations, loop).register("reader-1", ReaderModel.DatecsV2, reader);
        // Runs whatever registration posted to the main looper before a test starts changing the
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void after(long millis) {
        // Advances the main looper's clock by the given milliseconds and runs every task falling
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean sent(Class<? extends ReaderCommand> kind) {
        return commands.stream().anyMatch(kind::isInstance);
    }

    /** A contactless card: "approved" stays 1.5 s, "thank you" 2 s, then the transaction completes. */
    @Test
    public void approvedThenThankYouThenComplete() {
        readerState.update(s -> state(RemoveCardState.CardIsRemoved.class));
        // Trace: at 10 ms the approved message is at index 0. At 1510 ms the thank-you message is
        // at index 2, after one more command from the approved-message manager. At 3410 ms, 1900
        // ms into the thank-you message, Complete is not yet sent. At 3610 ms, past the 2000 ms
        // mark, it is at index 3.
        after(10);
        assertEquals("Approved",
                ((TransactionApprovedMessageCommand.ShowApprovedMessage) commands.get(0)).getMessage());
        after(1500);
        assertEquals("Thank you", ((ThankYouMessageCommand.ShowThankYouMessage) commands.get(2)).getMessage());
        after(1900);
        assertFalse(sent(TransactionReaderCommands.Complete.class));
        after(200);
        assertEquals(transaction.getId(), ((TransactionReaderCommands.Complete) commands.get(3)).getId());
    }

    /** A reader that goes to sleep before the thank-you message is over is not asked to complete. */
    @Test
    public void sleepingReaderIsNotCompleted() {
        readerState.update(s -> state(RemoveCardState.CardIsRemoved.class));
        // At 1600 ms the 1500 ms approved message is over and the thank-you message has been sent.
        after(1600);
        assertTrue(sent(ThankYouMessageCommand.ShowThankYouMessage.class));
        readerState.update(s -> new ReaderState.Sleeping() {});
        // 3000 ms later the 2000 ms thank-you period is long over, yet no Complete has gone out to
        // the sleeping reader.
        after(3000);
        assertFalse(sent(TransactionReaderCommands.Complete.class));
    }
}

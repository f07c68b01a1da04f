/*
 * Public contract for running card transactions. Callers send actions that schedule a payment or
 * mark one finished, and they observe a state that is either empty or holds lists of active and
 * finished transactions. The companion's create method builds a transaction factory, a calendar
 * source, a payment configuration manager and 22 reader state managers. It hands all of these to
 * TransactionsManagerImpl, and every part shares one lazily built events loop.
 */
package com.zalsavel.payments.android.payment;

import android.content.Context;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationInfo;
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager;
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcher;
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsTransactionFinishedReporter;
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsTransactionsInitializer;
import com.zalsavel.payments.android.payment.vendors.datecs.TransactionPaymentMessagesManager;
import com.zalsavel.payments.android.payment.vendors.miura.MiuraChipTransactionInitializer;
import com.zalsavel.payments.android.payment.vendors.miura.MiuraCtlsTransactionInitializer;
import com.zalsavel.payments.android.payment.vendors.miura.MiuraDescriptorsFetcher;
import com.zalsavel.payments.android.payment.vendors.miura.MiuraPinEntranceManagerImpl;
import com.zalsavel.payments.android.payment.vendors.miura.MiuraSwipeTransactionInitializer;
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionFinishedReporter;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.core.Translations;

import java.io.File;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.Lazy;
import kotlin.reflect.KProperty;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public interface TransactionsManager {
    /**
     * Each flag is a distinct power of two (2^8, 2^16, 2^32 and 2^0), so OR-ing them never
     * overlaps. For example, tipping plus instalments gives 1 | 256 = 257. FEATURE_REPEAT_PAYMENTS
     * lies beyond the int range, which is why these values are long.
     */
    long FEATURE_INSTALMENTS = 256L;
    long FEATURE_LOGIN = 65536L;
    long FEATURE_REPEAT_PAYMENTS = 4294967296L;
    long FEATURE_TIPPING = 1L;
    Companion Companion = TransactionsManager.Companion.$$INSTANCE;

    /**
     * This is a closed set of two inputs, so code that switches over Action can rely on
     * ScheduleTransaction and TransactionFinished being the only cases.
     */
    public static abstract sealed class Action permits Action.ScheduleTransaction, Action.TransactionFinished {

        private Action() {
        }

        public Action(DefaultConstructorMarker marker) {
            this();
        }

        public static final class ScheduleTransaction extends Action {

            private final long amount;
            private final long features;
            private final TransactionReference reference;

            /**
             * Neither the amount nor the features mask is checked here.
             */
            public ScheduleTransaction(long amount, TransactionReference reference, long features) {
                super(null);
                this.amount = amount;
                this.reference = reference;
                this.features = features;
            }

            // Bit 4 of the mask makes features fall back to 0.
            public ScheduleTransaction(long amount, TransactionReference reference, long features, int defaultsMask, DefaultConstructorMarker marker) {
                // With mask 4 and features 257, the action stores 0. With mask 0, it stores 257.
                // The amount and reference are always taken as passed.
                this(amount, reference, (defaultsMask & 4) != 0 ? 0L : features);
            }

            public final long getAmount() {
                return this.amount;
            }

            public final long getFeatures() {
                return this.features;
            }

            public final TransactionReference getReference() {
                return this.reference;
            }

            @Override
            public String toString() {
                // Only the type name is printed, so logging this action never shows the amount or
                // the reference.
                return "ScheduleTransaction";
            }
        }

        public static final class TransactionFinished extends Action {

            private final UUID id;

            public TransactionFinished(UUID id) {
                super(null);
                this.id = id;
            }

            public final UUID getId() {
                return this.id;
            }

            @Override
            public String toString() {
                return "TransactionFinished";
            }
        }
    }

    public static final class Companion {

        static final Companion $$INSTANCE = new Companion();

        static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "eventsLoop", "getEventsLoop()Lcom/zalsavel/android/commons/thread/EventsLoop;"))};
        /**
         * These repeat the interface constants with the same values. Changing one set without the
         * other makes the two disagree.
         */
        public static final long FEATURE_INSTALMENTS = 256;
        public static final long FEATURE_LOGIN = 65536;
        public static final long FEATURE_REPEAT_PAYMENTS = 4294967296L;
        public static final long FEATURE_TIPPING = 1;
        /**
         * This points at the package-level lazy value, so the companion and TransactionsManagerKt
         * share one EventsLoop instance.
         */
        private static final Lazy eventsLoop$delegate = TransactionsManagerKt.transactionsEventsLoop;

        private Companion() {
        }

        /**
         * Each call builds new managers, a new factory and a new configuration manager. The events
         * loop is still shared across calls, because it comes from a static lazy value.
         */
        public final TransactionsManager create(Context context, Network network, AppInfo appInfo, LocationInfo locationInfo, ZalsaVelAuth auth, Analytics analytics, Translations translations, AvailableReadersProvider availableReadersProvider, RequirementsChecker requirementsChecker) {
            // The analytics reporter is created once here and reused for every transaction the
            // factory makes.
            Function2 transactionFactory = new TransactionFactory(auth, availableReadersProvider, TransactionAnalyticsReporter.Companion.invoke(analytics), requirementsChecker, translations);
            // The calendar source is given the background loop, not the transactions loop.
            CalendarFactory calendarProvider = new CalendarFactory(auth.getUserConfigState(), EventsLoop.Companion.getBackground());
            // Payment configuration lives in a file named payment.config in the app's files
            // directory. This single manager backs both gratuity and instalments.
            PaymentConfigurationManager paymentConfigurationManager = PaymentConfigurationManager.Companion.invoke(appInfo, Platform.Companion.getInfo(), Platform.Companion.getTime(), new File(context.getFilesDir(), "payment.config"), network, auth.getUserConfigState());
            // The array has a fixed size of 22. To add a manager, grow the array and fill the new
            // slot, because an unfilled slot stays null and listOf would carry that null into the
            // list.
            ReaderStateManager[] readerStateManagerArr = new ReaderStateManager[22];
            readerStateManagerArr[0] = new ReaderTransactionAuthorizer(new PaymentMethodValidatorImpl(auth.getUserConfigState(), translations), network, appInfo, Platform.Companion, locationInfo, auth.getAuthState(), translations, Companion.getEventsLoop());
            readerStateManagerArr[1] = new ReaderTransactionValidator(network, appInfo, Platform.Companion, locationInfo, auth.getUserConfigState(), translations, Companion.getEventsLoop());
            readerStateManagerArr[2] = new ReaderTransactionSignatureCollector(network, appInfo, Platform.Companion, locationInfo, auth.getAuthState(), translations, Companion.getEventsLoop());
            readerStateManagerArr[3] = new ReaderTransactionSCAAnalyticsReporter(analytics, Companion.getEventsLoop());
            readerStateManagerArr[4] = new ReaderTransactionHerdAnalyticsReporter(analytics, Companion.getEventsLoop());
            readerStateManagerArr[5] = new RemoveCardMessageManager(translations, Companion.getEventsLoop());
            readerStateManagerArr[6] = new TransactionApprovedMessageManager(translations, Companion.getEventsLoop());
            readerStateManagerArr[7] = new ThankYouMessageManager(translations, Companion.getEventsLoop());
            readerStateManagerArr[8] = new PaymentCanceledMessageManager(translations, Companion.getEventsLoop());
            readerStateManagerArr[9] = new GratuityManagerImpl(paymentConfigurationManager, translations, Companion.getEventsLoop());
            readerStateManagerArr[10] = new InstallmentManagerImpl(paymentConfigurationManager, translations, Companion.getEventsLoop());
            readerStateManagerArr[11] = TransactionPaymentMessagesManager.Companion.invoke(Companion.getEventsLoop());
            // Slots 12 to 14 and slots 15 to 20 hold the managers for the two reader vendors, and
            // slot 21 holds the monitor.
            readerStateManagerArr[12] = new DatecsDescriptorsFetcher(translations, Companion.getEventsLoop());
            DatecsTransactionsInitializer.Companion companion = DatecsTransactionsInitializer.Companion;
            // This cast needs CalendarFactory to implement Function0. The same calendar function
            // is passed to slots 13, 15 and 17.
            Function0 calendarFunction = (Function0) calendarProvider;
            readerStateManagerArr[13] = companion.invoke(network, calendarFunction, translations, Companion.getEventsLoop());
            readerStateManagerArr[14] = new DatecsTransactionFinishedReporter(network, appInfo, Platform.Companion, locationInfo, auth.getAuthState(), Companion.getEventsLoop());
            readerStateManagerArr[15] = MiuraDescriptorsFetcher.Companion.invoke(calendarFunction, translations, Companion.getEventsLoop());
            readerStateManagerArr[16] = new MiuraCtlsTransactionInitializer(network, translations, Companion.getEventsLoop());
            readerStateManagerArr[17] = new MiuraChipTransactionInitializer(network, calendarFunction, translations, Companion.getEventsLoop());
            readerStateManagerArr[18] = new MiuraSwipeTransactionInitializer(network, appInfo, Platform.Companion, locationInfo, auth.getAuthState(), translations, Companion.getEventsLoop());
            readerStateManagerArr[19] = new MiuraPinEntranceManagerImpl(Companion.getEventsLoop());
            readerStateManagerArr[20] = new MiuraTransactionFinishedReporter(network, appInfo, Platform.Companion, locationInfo, auth.getAuthState(), Companion.getEventsLoop());
            readerStateManagerArr[21] = new ReaderTransactionMonitor(Companion.getEventsLoop());
            // listOf keeps the array order, so the list follows the slot indices above.
            List stateManagers = CollectionsKt.listOf((Object[]) readerStateManagerArr);
            // The manager gets the same events loop that the state managers were built with.
            return new TransactionsManagerImpl(stateManagers, Companion.getEventsLoop(), transactionFactory);
        }

        /**
         * The first call builds the loop through EventsLoopProvider. Kotlin's default lazy is
         * synchronized, so even concurrent first calls yield a single instance, which every later
         * call returns.
         */
        public static EventsLoop getEventsLoop() {
            Lazy delegate = eventsLoop$delegate;
            KProperty property = $$delegatedProperties[0];
            return (EventsLoop) delegate.getValue();
        }
    }

    public static abstract sealed class State permits State.Empty, State.HasTransaction {

        private State() {
        }

        public State(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Empty extends State {

            /**
             * This is the only instance, because the constructor is private, so a reference check
             * is enough to identify it.
             */
            public static final Empty INSTANCE = new Empty();

            private Empty() {
                super(null);
            }

            @Override
            public String toString() {
                return "Empty";
            }
        }

        public static final class HasTransaction extends State {

            private final List<Transaction> active;
            private final List<Transaction> finished;

            public final List<Transaction> getActive() {
                return this.active;
            }

            public final List<Transaction> getFinished() {
                return this.finished;
            }

            /**
             * Both lists are stored as given and not copied, so later changes to the caller's
             * lists show through getActive and getFinished. The unchecked cast only narrows the
             * wildcard type.
             */
            public HasTransaction(List<? extends Transaction> active, List<? extends Transaction> finished) {
                super(null);
                this.active = (List<Transaction>) active;
                this.finished = (List<Transaction>) finished;
            }

            @Override
            public String toString() {
                return "HasTransaction";
            }
        }
    }

    void action(Action action);

    /**
     * This is the observable holder of the current State, not the nested State type with the same
     * name.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    List<ReaderStateManager> getStateManagers();
}

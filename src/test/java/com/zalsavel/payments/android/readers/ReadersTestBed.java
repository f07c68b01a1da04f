/*
 * Sets up a reader test environment on a PaymentsServer: routes the reader endpoints to a
 * ReadersHandler, serves service URLs and supported readers, logs a merchant in, and builds
 * AppInfo and the network client. It also registers a reader with a payment's state managers,
 * drives a reader through connect, configure, ready and a payment, and waits by advancing
 * Robolectric's main looper between real sleeps. The constructor's order matters. The mobile base
 * URL points at /mobile/ for login and at /readers-mobile/ afterwards, and AppInfo is built only
 * after the package version is set. States and CountingLoop let a test record reader states and
 * count scheduled timers.
 */
package com.zalsavel.payments.android.readers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.auth.services.MobileServiceImpl;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.payment.GratuityInfo;
import com.zalsavel.payments.android.payment.PaymentInfo;
import com.zalsavel.payments.android.payment.PurchaseInfo;
import com.zalsavel.payments.android.payment.TransactionInfoKt;
import com.zalsavel.payments.android.payment.TransactionReaderCommands;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.payment.TransactionsManager;
import com.zalsavel.payments.android.readers.configuration.ReaderConfiguratorImpl;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl;
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.network.NetworkClientImpl;
import com.zalsavel.payments.android.readers.core.network.service.ServiceUrlsManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import paymentsserver.PaymentsServer;
import paymentsserver.ReadersHandler;

/** The payments back-end stand-in with the reader endpoints, a logged-in merchant and the network. */
public final class ReadersTestBed {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PaymentsServer server;
    public final ReadersHandler readers;
    public final ZalsaVelAuth auth;
    public final AppInfo appInfo;
    public final Network network;

    public ReadersTestBed() throws Exception {
        // Replaces the JVM-wide default handler each time a bed is built; uncaught exceptions from
        // any thread are printed to stdout with the thread's name.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("UNCAUGHT in " + thread.getName());
            e.printStackTrace(System.out);
        });
        server = new PaymentsServer();
        readers = new ReadersHandler(server.oauth);
        // Only the readers' calls: the card-payment stand-in may serve the rest of /cardpayment/.
        for (String call : new String[]{"datecs/config", "miura/config", "datecs/readersoftware/update", "miura/inject"}) {
            server.add("/cardpayment/" + call, readers);
        }
        server.mobileService.addService("CardPayment", server.url("/cardpayment/"));
        // Two addresses for CardPayment, added in this order.
        ReadersHandler.ServiceUrls serviceUrls = new ReadersHandler.ServiceUrls();
        serviceUrls.addService("CardPayment", server.url("/cardpayment/"));
        // The back-end's second address for the same service, used after a failure of the first.
        server.add("/cardpayment-2/", readers);
        serviceUrls.addService("CardPayment", server.url("/cardpayment-2/"));
        server.add("/readers-mobile/", serviceUrls);
        // Set for building auth and logging in; it is switched to /readers-mobile/ only after
        // login returns.
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, server.url("/mobile/"));
        auth = ZalsaVelAuth.Companion.builder().withContext(app).withClientId("ypos")
                .withRedirectUrl("zalsavel://oauth/callback").build();
        // The merchant may use every reader model the readers' part speaks.
        server.add("/merchant-api/", server.merchantApi);
        // Four reader ids are passed to the supported-readers handler along with the merchant-API
        // configdata URL.
        server.add("/api/resources/mobile/configdata", new ReadersHandler.SupportedReaders(
                server.url("/merchant-api/resources/mobile/configdata"), "com.zalsavel.reader.datecs.1",
                "com.zalsavel.reader.datecs.2", "com.zalsavel.reader.miura.a.a", "com.zalsavel.reader.miura.a.b"));
        login();
        // The readers' service-URL discovery asks the readers' own stand-in (UNIQUE_DEVICE_ID).
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, server.url("/readers-mobile/"));
        // Robolectric may have no package info; when it has one, the version is set before AppInfo
        // is built from it.
        android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info != null) info.versionName = "1.0";
        appInfo = AppInfo.Companion.invoke(app, "device-1");
        // Each client the network creates gets the bed's auth and AppInfo, so its calls carry the
        // logged-in merchant.
        network = Network.Companion.create(app, (url, headers, scope) -> new NetworkClientImpl(url, headers, scope, auth, appInfo),
                new ServiceUrlsManagerImpl(appInfo, Platform.Companion.getInfo(), Platform.Companion.getClock()),
                Platform.Companion.getVersion());
        // Run last, so a new bed is already Connected when the constructor returns.
        wifiAvailable();
    }

    /** The system reports the Wi-Fi network available (again); the SDK's network state becomes Connected. */
    public void wifiAvailable() throws InterruptedException {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are set on the active network before the callbacks are told it is
        // available.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onAvailable(manager.getActiveNetwork());
        AtomicReference<Network.State> networkState = new AtomicReference<>();
        // A fresh observer is added on each call; the poll ends once the network reports
        // Connected.
        network.getState().addObserver(networkState::set);
        await(() -> networkState.get() instanceof Network.State.Connected ? Boolean.TRUE : null);
    }

    /** The named command blocks a Datecs reader is configured with; the transaction starts with INIT_TRANSACTION (1025). */
    public void datecsBlocks() {
        // Insertion order is kept, so the blocks are handed over in the order they are put here.
        Map<String, List<String>> blocks = new LinkedHashMap<>();
        for (String name : Arrays.asList("CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE")) {
            // Each of these four names gets the same single block.
            blocks.put(name, Arrays.asList(ReadersHandler.crone(0x0602, new byte[]{9})));
        }
        // The transaction block has an empty payload.
        blocks.put("INIT_TRANSACTION", Arrays.asList(ReadersHandler.crone(1025, new byte[0])));
        readers.setNamedBlocks(blocks);
    }

    /** Joins the reader to the state managers of a payment, as ReadersManager.create and TransactionsManager do. */
    public void joinPayment(String tag, ReaderModel model, Reader reader, ReaderStateManager... more) {
        Translations translations = Translations.Companion.create(app, auth.getUserConfigState());
        LocationInfoController location = LocationInfoController.Companion.invoke(app);
        EventsLoop loop = ReadersManagerKt.getReaders(EventsLoop.Companion);
        // The extra managers come first and are registered before the built-in ones, each with the
        // same tag, model and reader.
        List<ReaderStateManager> managers = new ArrayList<>(Arrays.asList(more));
        managers.add(new ReaderConfiguratorImpl(Storage.Companion.create(app, "device-1").getConfiguration(), network, appInfo,
                Platform.Companion, location, auth.getUserConfigState(), translations, loop));
        managers.add(new DatecsUpdateDescriptorsFetcherImpl(network, translations, loop));
        managers.add(MiuraKeyInjector.Companion.invoke(network, appInfo, Platform.Companion, translations, location, auth.getAuthState()));
        // Analytics with a one-hour interval, handed to the transaction managers.
        Analytics analytics = new Analytics.Builder(app).interval(1L, TimeUnit.HOURS).build();
        managers.addAll(TransactionsManager.Companion.create(app, network, appInfo, location, auth, analytics, translations, null, null).getStateManagers());
        for (ReaderStateManager manager : managers) manager.register(tag, model, reader);
    }

    /** The reader connects, is configured, gets ready and takes a payment of 25.00 EUR up to its approval. */
    public static void pay(Reader reader, States states, Class<?> unknown) throws InterruptedException {
        // 2500 minor units is 25.00 EUR, and the flow runs until the reader reaches Approved.
        pay(reader, states, unknown, 2500, TransactionReaderStates.Approved.class);
    }

    /** The same with the amount (in cents), up to the reader's state of the given kind. */
    public static void pay(Reader reader, States states, Class<?> unknown, long amount, Class<?> until) throws InterruptedException {
        // Each step waits for its state before the next command. Connect waits for a state of the
        // caller's class, GetInfo for Configured, and SetReadyState for Ready, and Start waits for
        // the until class. Since States.await searches every state seen so far, a matching state
        // from an earlier payment satisfies a step at once.
        reader.command(ManagerReaderCommand.Connect.INSTANCE);
        states.await(unknown::isInstance);
        reader.command(ManagerReaderCommand.GetInfo.INSTANCE);
        states.await(s -> s instanceof ReaderState.Configured);
        reader.command(new ManagerReaderCommand.SetReadyState("Ready"));
        states.await(s -> s instanceof ReaderState.Ready);
        PurchaseInfo purchase = PurchaseInfo.Companion.create(UUID.randomUUID(), amount, new TransactionReference.Builder("order-7").build(),
                GratuityInfo.NotRequested.INSTANCE, false, false, false);
        reader.command(new TransactionReaderCommands.Start(TransactionInfoKt.toTransactionInfo(purchase, new PaymentInfo(Currency.getInstance("EUR")))));
        states.await(until::isInstance);
    }

    public void close() {
        // Clears the base URL property set in the constructor, so it does not carry into the next
        // bed.
        System.clearProperty(MobileServiceImpl.BASE_URL_PROPERTY);
        server.stop();
    }

    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // At most 1500 rounds: each advances the main looper 20 ms and then sleeps 20 ms for real,
        // so a timeout comes after about 30 s of both.
        for (int i = 0; i < 1500; i++) {
            // The fake clock moves with the real one, so the SDK's delayed tasks (reconnects, retries) fire.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            T current = value.get();
            // Null means not yet; the first non-null value is returned, so a supplier that never
            // returns null ends the wait on its first call.
            if (current != null) return current;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Collects a reader's states; await returns the first one the predicate accepts. */
    public static final class States {
        /**
         * Copy-on-write, so states can be appended while await iterates over them.
         */
        public final List<ReaderState> seen = new CopyOnWriteArrayList<>();

        public ReaderState await(Predicate<ReaderState> wanted) throws InterruptedException {
            try {
                // Returns the first state in arrival order that the predicate accepts, including
                // states seen before this call.
                return ReadersTestBed.await(() -> seen.stream().filter(wanted).findFirst().orElse(null));
            } catch (AssertionError e) {
                // On timeout the error lists every state seen by simple name. For a
                // configuration-failing state it adds that state's error and message.
                StringBuilder text = new StringBuilder("states:");
                for (ReaderState state : seen) {
                    text.append(' ').append(state.getClass().getSimpleName());
                    if (state instanceof com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State.ConfigurationFailing) {
                        com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State.ConfigurationFailing f =
                                (com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State.ConfigurationFailing) state;
                        text.append('(').append(f.getError()).append(": ").append(f.getMessage()).append(')');
                    }
                }
                throw new AssertionError(text.toString());
            }
        }
    }

    /** The merchant logs in; the browser is played by an HTTP call that does not follow the redirect. */
    private void login() throws Exception {
        // The granted scope is PAYMENT only.
        PaymentsBackend.login(auth, new String[]{"PAYMENT"}, browser -> { });
    }

    /** The readers' events loop, counting the timers scheduled on it. */
    public static final class CountingLoop implements EventsLoop {
        /**
         * Every call is passed on to the readers' events loop.
         */
        private final EventsLoop loop = ReadersManagerKt.getReaders(EventsLoop.Companion);
        public final AtomicInteger timers = new AtomicInteger();

        public void post(Function0<Unit> action) {
            loop.post(action);
        }

        public void schedule(String tag, long delay, TimeUnit unit, Function0<Unit> action) {
            // Only schedule counts; cancel never lowers the count, so it holds the number of
            // timers ever scheduled.
            timers.incrementAndGet();
            loop.schedule(tag, delay, unit, action);
        }

        public void cancel(String tag) {
            loop.cancel(tag);
        }
    }
}

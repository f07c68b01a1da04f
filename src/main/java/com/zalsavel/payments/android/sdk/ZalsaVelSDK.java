/*
 * Public facade of the SDK. The Instance singleton forwards each component getter and start or
 * stop to the implementation stored in ZalsaVelSDKKt.delegate, and it throws
 * NotInitializedException when that is absent. init builds every component once under a lock and
 * assigns the delegate only after all of them exist. Version name and code are answered locally
 * and need no init.
 */
package com.zalsavel.payments.android.sdk;

import android.content.Context;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.android.net.HttpClient;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.analytics.Gdp;
import com.zalsavel.payments.android.analytics.Herd;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationInfoController;
import com.zalsavel.payments.android.payment.TransactionsManager;
import com.zalsavel.payments.android.payment.refunds.RefundsManager;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.core.network.HttpClientTrustManagerKt;
import com.zalsavel.payments.android.readers.core.network.service.ServiceUrlsManagerImpl;
import com.zalsavel.payments.android.readers.manager.ReadersManager;
import com.zalsavel.payments.android.readers.pairing.PairingManager;
import com.zalsavel.payments.android.readers.update.NotificationFactory;
import com.zalsavel.payments.android.readers.update.UpdateNotificationManager;
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter;
import com.zalsavel.payments.android.sdk.health.HealthMonitor;
import com.zalsavel.payments.android.sdk.health.ManualAppEvents;
import com.zalsavel.payments.android.sdk.refunds.RefundsActivity;

import java.util.concurrent.TimeUnit;

/**
 * SDK entry point
 *
 * @see ZalsaVelSDKImpl
 */
public interface ZalsaVelSDK {

    /**
     * The single facade object. Every call reads ZalsaVelSDKKt.delegate, which stays null until
     * init has completed.
     */
    Instance INSTANCE = Instance.INSTANCE;

    /**
     * In Instance, the component getters throw NotInitializedException instead of returning null
     * before init.
     */
    Bluetooth getBluetooth();

    TransactionsManager getTransactionsManager();

    BarcodeScannerManager getBarcodeScannerManager();

    PairingManager getPairingManager();

    User getUser();

    RefundsManager getRefundsManager();

    String getVersionName();

    int getVersionCode();

    /**
     * Once initialized, start and stop only post an action to the background events loop, so they
     * return before the SDK state has changed.
     */
    void start();

    void stop();

    /**
     * All mutable state lives in ZalsaVelSDKKt.delegate. This singleton adds only the null checks
     * and the one-time construction in init.
     */
    final class Instance implements ZalsaVelSDK {

        static final ZalsaVelSDK.Instance INSTANCE = new ZalsaVelSDK.Instance();

        /**
         * Also hard-coded in ZalsaVelSDKImpl, so keep both in sync. The code 10809 matches 1.8.9
         * read as 1*10000 + 8*100 + 9.
         */
        private static String versionName = "1.8.9";
        private static int versionCode = 10809;

        private Instance() {}

        @Override
        public Bluetooth getBluetooth() {
            // Each getter reads the shared delegate once into a local, so the null check and the
            // call use the same object even if init assigns it in between.
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                Bluetooth bluetooth = delegate.getBluetooth();
                // A null component is treated like a missing delegate and also ends in
                // NotInitializedException.
                if (bluetooth != null) {
                    return bluetooth;
                }
            }

            throw new NotInitializedException();
        }

        @Override
        public TransactionsManager getTransactionsManager() {
            // The remaining getters follow the same read-check-throw pattern as getBluetooth.
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                TransactionsManager transactionsManager = delegate.getTransactionsManager();
                if (transactionsManager != null) {
                    return transactionsManager;
                }
            }

            throw new NotInitializedException();
        }

        @Override
        public BarcodeScannerManager getBarcodeScannerManager() {
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                BarcodeScannerManager barcodeScannerManager = delegate.getBarcodeScannerManager();
                if (barcodeScannerManager != null) {
                    return barcodeScannerManager;
                }
            }

            throw new NotInitializedException();
        }

        @Override
        public PairingManager getPairingManager() {
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                PairingManager pairingManager = delegate.getPairingManager();
                if (pairingManager != null) {
                    return pairingManager;
                }
            }

            throw new NotInitializedException();
        }

        @Override
        public User getUser() {
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                User user = delegate.getUser();
                if (user != null) {
                    return user;
                }
            }

            throw new NotInitializedException();
        }

        @Override
        public RefundsManager getRefundsManager() {
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                RefundsManager refundsManager = delegate.getRefundsManager();
                if (refundsManager != null) {
                    return refundsManager;
                }
            }

            throw new NotInitializedException();
        }

        @Override
        public String getVersionName() {
            // Version info comes from static fields, so it works without init, unlike the other
            // members.
            return versionName;
        }

        @Override
        public int getVersionCode() {
            return versionCode;
        }

        @Override
        public void start() {
            // Before init this throws on the caller's thread. After init the delegate queues the
            // Start action and applies it later on its events loop.
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                delegate.start();
            } else {
                throw new NotInitializedException();
            }
        }

        @Override
        public void stop() {
            // Stop follows the same rule as start: it throws before init and is queued after init.
            ZalsaVelSDKImpl delegate = ZalsaVelSDKKt.delegate;
            if (delegate != null) {
                delegate.stop();
            } else {
                throw new NotInitializedException();
            }
        }

        /**
         * Builds a default auth object from the application context, client id and redirect URL,
         * with debug off and an HTTP client that has the trust manager from
         * HttpClientTrustManagerKt added. It then hands off to the three-argument init with debug
         * false.
         */
        public final void init(Context context, String clientId, String redirectUrl) {
            // Returning early avoids building an auth object when the SDK already exists. A second
            // call with different arguments is ignored.
            if (ZalsaVelSDKKt.delegate != null) {
                return;
            }

            // Using the application context keeps the auth object from holding the caller's
            // Activity or Service context.
            ZalsaVelAuth auth = ZalsaVelAuth.Companion.builder()
                    .withContext(context.getApplicationContext())
                    .withClientId(clientId)
                    .withRedirectUrl(redirectUrl)
                    .withDebug(false)
                    .withHttpClient(HttpClientTrustManagerKt.addTrustManager(HttpClient.Companion.builder()).build())
                    .build();

            init(context, auth, false);
        }

        /**
         * Double-checked initialization. The unlocked check lets repeated calls return without
         * locking. The check under the lock lets only one of two racing threads build the
         * components. An existing delegate makes later calls ignore their auth and debug
         * arguments.
         */
        public final void init(Context context, ZalsaVelAuth auth, boolean debug) {
            if (ZalsaVelSDKKt.delegate != null) {
                return;
            }

            synchronized (this) {
                if (ZalsaVelSDKKt.delegate != null) return;

                // The app info is keyed on the device id that auth reports. It is shared by
                // analytics, networking, health monitoring, readers and refunds below.
                AppInfo appInfo = AppInfo.Companion.invoke(context, auth.getClientInfo().getUniqueDeviceId());

                // Analytics is configured with two adapters, both driven by the user config state,
                // and a one-hour interval.
                Analytics analytics = new Analytics.Builder(context)
                        .adapter(Herd.Adapter.Companion.create(auth.getUserConfigState(), appInfo))
                        .adapter(Gdp.Adapter.companion.create(auth.getUserConfigState(), appInfo))
                        .interval(1L, TimeUnit.HOURS)
                        .build();

                LocationInfoController locationInfoController = LocationInfoController.Companion.invoke(context);
                ServiceUrlsManagerImpl serviceUrlsManager = new ServiceUrlsManagerImpl(appInfo, Platform.Companion.getInfo(), Platform.Companion.getClock());
                // Network receives the factory, so every client it creates carries this app info
                // and auth.
                Network network = Network.Companion.create(context, new NetworkClientFactory(appInfo, auth), serviceUrlsManager, Platform.Companion.getVersion());

                // Only the debug flag passed to init reaches the health monitor. Order below
                // matters where a component takes an earlier one as an argument.
                HealthMonitor healthMonitor = HealthMonitor.Companion.create(context, network, appInfo, debug);
                Bluetooth bluetooth = Bluetooth.Companion.create(context);
                Translations translations = Translations.Companion.create(context, auth.getUserConfigState());
                BarcodeScannerManager barcodeScannerManager = BarcodeScannerManager.Companion.create();
                // The readers manager needs bluetooth, network, translations, the barcode scanner
                // manager and location info. The update notification manager then needs the
                // readers manager.
                ReadersManager readersManager = ReadersManager.Companion.create(context, bluetooth, network, appInfo, auth, analytics, translations, barcodeScannerManager, locationInfoController);
                UpdateNotificationManager updateNotificationManager = UpdateNotificationManager.Companion.invoke(context, readersManager, NotificationFactory.Companion.create(context));
                RefundsManager refundsManager = RefundsManager.Companion.create(RefundsActivity.class, auth, network, appInfo,
                        locationInfoController, translations);

                InternalAnalyticsReporter analyticsReporter = InternalAnalyticsReporter.Companion.create(analytics);
                // Manual app events start right here during init, independent of the SDK's own
                // start and stop.
                ManualAppEvents.Companion.create(context, auth.getUserConfigState(), healthMonitor).start();

                // The delegate is assigned only after every component has been built. The
                // transactions and pairing managers come from the readers manager rather than
                // being created separately. The same background events loop is given to the user
                // object and to the implementation.
                ZalsaVelSDKKt.delegate = new ZalsaVelSDKImpl(
                        translations,
                        bluetooth,
                        new UserImpl(auth, EventsLoop.Companion.getBackground()),
                        readersManager.getTransactionsManager(),
                        barcodeScannerManager,
                        readersManager.getPairingManager(),
                        refundsManager,
                        analyticsReporter,
                        readersManager,
                        updateNotificationManager,
                        locationInfoController,
                        EventsLoop.Companion.getBackground()
                );
            }
        }
    }
}

/*
 * Contract for a component that loads a user's payment configuration and publishes its progress as
 * a commons State value. The sealed State hierarchy lists every phase it can report: the per-user
 * phases carry the UserConfig they concern, while Offline and NoConfiguration are shared
 * singletons. The Companion doubles as a six-argument Kotlin function, so calling it builds a
 * PaymentConfigurationManagerImpl wired to the given app info, platform info, clock, cache folder,
 * network and user state.
 */
package com.zalsavel.payments.android.payment.configuration;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.android.commons.util.SystemTime;
import com.zalsavel.payments.android.core.AppInfo;

import java.io.File;

import kotlin.jvm.functions.Function6;

/**
 * {@link PaymentConfigurationManager} is a component that fetches and holds the payment
 * configuration details of the current user and exposes its management state.
 */
public interface PaymentConfigurationManager {

    /**
     * Interface fields are implicitly static and final, so this gives Java callers the one
     * Companion instance.
     */
    Companion Companion = PaymentConfigurationManager.Companion.INSTANCE;

    /**
     * Represents the current payment configuration manager state.
     */
    abstract sealed class State permits State.WaitingForRetry, State.WaitingForNetwork, State.Offline, State.Loading, State.HasConfiguration, State.NoConfiguration {
        /**
         * Only the nested state classes can reach this private constructor, so no other subclass
         * can be created.
         */
        private State() { }

        /**
         * The system is waiting to retry loading the configuration.
         */
        public static final class WaitingForRetry extends State {

            private final UserConfig user;

            public WaitingForRetry(UserConfig user) {
                this.user = user;
            }

            public UserConfig getUser() {
                return user;
            }

            @Override
            public String toString() {
                // Prints only the user UUID and the info hash instead of the whole UserConfig, as
                // the other per-user states do; a null user, or one without user info, makes
                // toString throw NullPointerException.
                return "WaitingForRetry(user = (" + user.getUserInfo().getUserUUID() + ", " + user.getUserInfoHash() + "))";
            }
        }

        /**
         * The system is waiting for a network connection to be able to proceed.
         */
        public static final class WaitingForNetwork extends State {

            private final UserConfig user;

            public WaitingForNetwork(UserConfig user) {
                this.user = user;
            }

            public UserConfig getUser() {
                return user;
            }

            @Override
            public String toString() {
                return "WaitingForNetwork(user = (" + user.getUserInfo().getUserUUID() + ", " + user.getUserInfoHash() + "))";
            }
        }

        /**
         *  Payment configuration management is in offline mode.
         */
        public static final class Offline extends State {
            /**
             * Holds no data, so one shared instance serves every use and it can be compared by
             * identity.
             */
            public static final Offline INSTANCE = new Offline();

            private Offline() {
            }

            @Override
            public String toString() {
                return "Offline";
            }
        }

        /**
         *  The configuration for the user is being loaded.
         */
        public static final class Loading extends State {

            private final UserConfig user;

            public Loading(UserConfig user) {
                this.user = user;
            }

            public UserConfig getUser() {
                return user;
            }

            @Override
            public String toString() {
                return "Loading(user = (" + user.getUserInfo().getUserUUID() + ", " + user.getUserInfoHash() + "))";
            }
        }

        /**
         *  There is a payment configuration for the user.
         */
        public static final class HasConfiguration extends State {

            private final UserConfig user;

            private final PaymentConfiguration configuration;

            /**
             * Lets this state report a configuration while offline, unlike the Offline state,
             * which carries no user or configuration.
             */
            private final boolean isOffline;

            public HasConfiguration(UserConfig user,
                                    PaymentConfiguration configuration,
                                    boolean isOffline) {
                this.user = user;
                this.configuration = configuration;
                this.isOffline = isOffline;
            }

            public PaymentConfiguration getConfiguration() {
                return configuration;
            }

            public UserConfig getUser() {
                return user;
            }

            public boolean isOffline() {
                return isOffline;
            }

            @Override
            public String toString() {
                return "HasConfiguration(user = (" + user.getUserInfo().getUserUUID() + ", " + user.getUserInfoHash() + "), offline = " + isOffline + ")";
            }
        }

        /**
         *  No configuration is available.
         */
        public static final class NoConfiguration extends State {
            /**
             * Shared singleton like Offline; it carries no user.
             */
            public static final NoConfiguration INSTANCE = new NoConfiguration();

            private NoConfiguration() {
            }

            @Override
            public String toString() {
                return "NoConfiguration";
            }
        }
    }

    /**
     * Returns the current internal management state.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    /**
     * Implementing Function6 lets Kotlin code call the Companion like a function with these six
     * arguments; each call builds a new manager with a freshly created response parser.
     */
    final class Companion implements Function6<AppInfo, PlatformInfo, SystemTime, File, Network, com.zalsavel.android.commons.state.State<UserConfig>, PaymentConfigurationManager> {

        static final Companion INSTANCE = new Companion();

        private Companion() {}

        /**
         * The eighth constructor parameter, the events loop, takes its default.
         */
        @Override
        public PaymentConfigurationManager invoke(AppInfo appInfo,
                                           PlatformInfo platformInfo,
                                           SystemTime systemTime,
                                           File cacheFolder,
                                           Network network,
                                           com.zalsavel.android.commons.state.State<UserConfig> userState) {
            // The eighth parameter takes its default value.
            return new PaymentConfigurationManagerImpl(appInfo,
                                                       platformInfo,
                                                       systemTime,
                                                       cacheFolder,
                                                       network,
                                                       userState,
                                                       PaymentConfigurationResponseParser.Companion.create());
        }
    }
}

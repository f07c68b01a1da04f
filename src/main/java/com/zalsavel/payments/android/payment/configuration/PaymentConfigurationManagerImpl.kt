/*
 * Keeps the signed-in user's payment configuration in step with network and sign-in changes
 * through a small state machine. The network and user observers turn events into Actions, and
 * action() posts each one to the events loop. The reduce overloads then pick the next State, and
 * mutate carries out the side effects of each transition: starting a load, scheduling a retry or
 * writing the cache. A load first tries a local cache file keyed by user UUID and info hash and
 * otherwise asks the backend. ResponseCallback feeds that reply back in as another Action. Every
 * state update goes through loop.post.
 */
package com.zalsavel.payments.android.payment.configuration

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.android.commons.util.SystemTime
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.payment.GratuityRequestType
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class PaymentConfigurationManagerImpl @JvmOverloads constructor(
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val time: SystemTime,
    private val cacheFile: File,
    private val network: Network,
    userState: State<UserConfig?>,
    private val parser: PaymentConfigurationResponseParser,
    private val loop: EventsLoop = EventsLoop.Companion.INSTANCE.background
) : PaymentConfigurationManager {
    /**
     * Starts Offline and hands mutate to MutableState as the hook that receives the previous and
     * the new state, which keeps side effects apart from the reducers.
     */
    private val _state = MutableState.create<PaymentConfigurationManager.State>(
        PaymentConfigurationManager.State.Offline.INSTANCE,
        ::mutate
    )

    override fun getState(): com.zalsavel.android.commons.state.State<PaymentConfigurationManager.State> = _state

    /**
     * Holds the configuration last read from the cache. mutate compares by reference against it to
     * tell that a HasConfiguration came from the cache.
     */
    private var restoredConfiguration: PaymentConfiguration? = null

    /**
     * A null user config means sign-out. Any other value, even the same user again, is sent as
     * UserUpdate, and the reducers decide whether it changed anything.
     */
    private val profileObserver = object : StateObserver<UserConfig?> {
        override fun onNext(config: UserConfig?) {
            if (config == null) {
                action(Action.UserLogout)
            } else {
                action(Action.UserUpdate(config))
            }
        }
    }
    /**
     * Network states other than Connected and Disconnected produce no action.
     */
    private val networkObserver = object : StateObserver<Network.State> {
        override fun onNext(state: Network.State) {
            if (state is Network.State.Disconnected) {
                action(Action.IsOffline)
            } else if (state is Network.State.Connected) {
                action(Action.IsOnline)
            }
        }
    }

    /**
     * Until the first network event the machine stays Offline, where a UserUpdate only parks the
     * user in WaitingForNetwork.
     */
    init {
        network.state.addObserver(networkObserver, loop)
        userState.addObserver(profileObserver, loop)
    }

    /**
     * The reduce step runs inside loop.post, so callers on any thread, the network callback
     * included, only enqueue work. The log line records the old state, the new state and the
     * Action that linked them.
     */
    private fun action(action: Action) {
        loop.post {
            _state.update {
                val newState = reduce(it, action)
                PaymentConfigurationManagerKt.getPaymentConfiguration(Log).d("State: $it -> $newState. Action: $action")
                newState
            }
        }
    }

    /**
     * Dispatches on the current state's subtype to its private overload. The when covers all six
     * State subtypes, so a new subtype needs its own overload here.
     */
    internal fun reduce(`state`: PaymentConfigurationManager.State, action: Action): PaymentConfigurationManager.State {
        return when (`state`) {
            is PaymentConfigurationManager.State.Offline -> reduce(`state`, action)
            is PaymentConfigurationManager.State.WaitingForRetry -> reduce(`state`, action)
            is PaymentConfigurationManager.State.NoConfiguration -> reduce(`state`, action)
            is PaymentConfigurationManager.State.WaitingForNetwork -> reduce(
                `state`,
                action
            )
            is PaymentConfigurationManager.State.Loading -> reduce(`state`, action)
            is PaymentConfigurationManager.State.HasConfiguration -> reduce(
                `state`,
                action
            )
        }
    }

    /**
     * Decides side effects from the pair of states. For example, Loading(A, h1) followed by
     * Loading(A, h2) after a hash change starts a second load. A Loading whose UUID and hash match
     * the previous Loading starts nothing. Any other state entering Loading starts a load.
     */
    internal fun mutate(
        `state`: PaymentConfigurationManager.State,
        newState: PaymentConfigurationManager.State
    ) {
        if (newState is PaymentConfigurationManager.State.Loading) {
            if (`state` is PaymentConfigurationManager.State.Loading) {
                if (`state`.user.userInfo.userUUID != newState.user.userInfo.userUUID
                    || `state`.user.userInfoHash != newState.user.userInfoHash
                ) {
                    loadPaymentConfig(newState.user)
                }
            } else {
                loadPaymentConfig(newState.user)
            }
        }
        // The timer is scheduled only on entry into WaitingForRetry, so staying in that state
        // never adds a second one. It fires 10 seconds later and posts Retry carrying the user
        // whose load failed.
        if (newState is PaymentConfigurationManager.State.WaitingForRetry
            && `state` !is PaymentConfigurationManager.State.WaitingForRetry
        ) {
            // If the state has moved on by then, every reducer except WaitingForRetry ignores
            // Retry. WaitingForRetry also ignores it when the UUID differs.
            loop.schedule("PaymentConfigurationManager::Action::Retry", 10, TimeUnit.SECONDS) {
                action(Action.Retry(newState.user))
            }
        }
        if (newState is PaymentConfigurationManager.State.HasConfiguration
            && `state` is PaymentConfigurationManager.State.Loading
        ) {
            // Runs only when loading completes, not on online and offline flips.
            // A configuration restored from the cache is not written back.
            if (newState.configuration !== restoredConfiguration) {
                saveCache(newState.user, newState.configuration)
            }
        }
    }

    /**
     * Offline holds no user. Coming online moves to NoConfiguration to wait for a user, while a
     * user who arrives first is kept in WaitingForNetwork.
     */
    private fun reduce(`state`: PaymentConfigurationManager.State.Offline, action: Action) = when (action) {
        Action.IsOnline -> PaymentConfigurationManager.State.NoConfiguration.INSTANCE
        Action.IsOffline -> state
        is Action.Retry -> state
        Action.UserLogout -> state
        is Action.UserUpdate -> PaymentConfigurationManager.State.WaitingForNetwork(action.user)
        is Action.RequestFailed -> state
        is Action.ConfigData -> state
    }

    /**
     * Online but without a user. Only a UserUpdate leads to Loading, and mutate then begins the
     * fetch.
     */
    private fun reduce(`state`: PaymentConfigurationManager.State.NoConfiguration, action: Action) = when (action) {
        Action.IsOnline -> state
        Action.IsOffline -> PaymentConfigurationManager.State.Offline.INSTANCE
        is Action.Retry -> state
        Action.UserLogout -> state
        is Action.UserUpdate -> PaymentConfigurationManager.State.Loading(action.user)
        is Action.RequestFailed -> state
        is Action.ConfigData -> state
    }

    /**
     * IsOnline, a matching Retry or a new user each cut the wait short and reload. A Retry for
     * another UUID is dropped.
     */
    private fun reduce(`state`: PaymentConfigurationManager.State.WaitingForRetry, action: Action) = when (action) {
        Action.IsOnline -> PaymentConfigurationManager.State.Loading(state.user)
        Action.IsOffline -> PaymentConfigurationManager.State.WaitingForNetwork(state.user)
        is Action.Retry -> if (action.user.userInfo.userUUID == state.user.userInfo.userUUID) PaymentConfigurationManager.State.Loading(
            state.user
        ) else state
        is Action.UserUpdate -> PaymentConfigurationManager.State.Loading(action.user)
        Action.UserLogout -> PaymentConfigurationManager.State.NoConfiguration.INSTANCE
        is Action.RequestFailed -> state
        is Action.ConfigData -> state
    }

    /**
     * A new config with a new UUID or hash replaces the one waiting, so loading starts with the
     * latest user data.
     */
    private fun reduce(`state`: PaymentConfigurationManager.State.WaitingForNetwork, action: Action) = when (action) {
        // Once the network returns, the held user is loaded. Sign-out falls back to Offline
        // because the connection is still down.
        Action.IsOnline -> PaymentConfigurationManager.State.Loading(state.user)
        Action.IsOffline -> state
        is Action.Retry -> state
        Action.UserLogout -> PaymentConfigurationManager.State.Offline.INSTANCE
        is Action.UserUpdate -> {
            if (isUserDataChanged(state.user, action.user)) {
                PaymentConfigurationManager.State.WaitingForNetwork(action.user)
            } else {
                state
            }
        }
        is Action.RequestFailed -> state
        is Action.ConfigData -> state
    }

    /**
     * Stale results are filtered here. A failure counts only if it carries the very same
     * UserConfig object as this load, and data counts only if its UUID and hash still match the
     * current user. For example, a UserUpdate from (A, h1) to (A, h2) restarts loading, and a late
     * ConfigData for (A, h1) then leaves the state untouched.
     */
    private fun reduce(`state`: PaymentConfigurationManager.State.Loading, action: Action) = when (action) {
        Action.IsOnline -> state
        // Losing the network mid-load keeps the user in WaitingForNetwork, so IsOnline restarts
        // the load.
        Action.IsOffline -> PaymentConfigurationManager.State.WaitingForNetwork(state.user)
        is Action.Retry -> state
        Action.UserLogout -> PaymentConfigurationManager.State.NoConfiguration.INSTANCE
        is Action.UserUpdate -> {
            // A UUID or hash change restarts loading.
            if (isUserDataChanged(state.user, action.user)) {
                PaymentConfigurationManager.State.Loading(action.user)
            } else {
                state
            }
        }
        is Action.RequestFailed -> {
            if (state.user === action.user) {
                PaymentConfigurationManager.State.WaitingForRetry(state.user)
            } else {
                state
            }
        }
        is Action.ConfigData -> {
            // Accepted data enters HasConfiguration with isOffline set to false.
            if (isUserDataChanged(state.user, action.user)) {
                state
            } else {
                PaymentConfigurationManager.State.HasConfiguration(
                    state.user,
                    action.data,
                    false
                )
            }
        }
    }

    /**
     * The configuration survives network flips and only the isOffline flag changes. A new object
     * is built only when the flag actually flips.
     */
    private fun reduce(`state`: PaymentConfigurationManager.State.HasConfiguration, action: Action) = when (action) {
        Action.IsOnline -> {
            if (state.isOffline) PaymentConfigurationManager.State.HasConfiguration(
                state.user,
                state.configuration,
                false
            ) else state
        }
        Action.IsOffline -> {
            if (!state.isOffline) PaymentConfigurationManager.State.HasConfiguration(
                state.user,
                state.configuration,
                true
            ) else state
        }
        is Action.Retry -> state
        // On sign-out the flag selects the state that matches the network: Offline when
        // disconnected, NoConfiguration when connected.
        Action.UserLogout -> if (state.isOffline) PaymentConfigurationManager.State.Offline.INSTANCE else PaymentConfigurationManager.State.NoConfiguration.INSTANCE
        is Action.UserUpdate -> {
            // A changed user reloads at once when online or waits in WaitingForNetwork when
            // offline. Either way the old configuration is dropped.
            if (isUserDataChanged(state.user, action.user)) {
                if (state.isOffline) PaymentConfigurationManager.State.WaitingForNetwork(action.user) else PaymentConfigurationManager.State.Loading(
                    action.user
                )
            } else {
                state
            }
        }
        is Action.RequestFailed -> state
        is Action.ConfigData -> state
    }

    /**
     * Called from mutate. A valid cache entry short-circuits the request: it is recorded in
     * restoredConfiguration and fed back as ConfigData, which the Loading reducer accepts because
     * it carries the same user. Otherwise the request body is built from app and platform info
     * only. ResponseCallback binds this user so the reply can be matched later.
     */
    private fun loadPaymentConfig(config: UserConfig) {
        restoreCache(config)?.let {
            restoredConfiguration = it
            action(Action.ConfigData(config, it))
            return
        }
        val payloadRequestBody = PaymentConfigurationRequest.Companion.INSTANCE
            .create(appInfo, platformInfo)
            .build()
        PaymentConfigurationManagerKt.getPaymentConfiguration(Log).d("App -> Backend $payloadRequestBody")
        network.planet().request(
            "cardpayment/getconfig",
            payloadRequestBody,
            ResponseCallback(
                config,
                parser,
                ::action
            )
        )
    }

    /**
     * True when the UUID or the user info hash differs. Equal values count as the same data even
     * if the UserConfig objects differ.
     */
    private fun isUserDataChanged(
        config: UserConfig,
        otherConfig: UserConfig
    ) = config.userInfo.userUUID != otherConfig.userInfo.userUUID
        || config.userInfoHash != otherConfig.userInfoHash

    // Cache layout: format version, save time, user UUID, user info hash, configuration
    private fun saveCache(config: UserConfig, configuration: PaymentConfiguration) {
        // Any IOException is logged and swallowed, so a failed write leaves the configuration
        // already in state untouched.
        try {
            if (!cacheFile.exists()) {
                cacheFile.createNewFile()
            }
            cacheFile.outputStream().use {
                DataOutputStream(it).apply {
                    writeInt(1)
                    writeLong(time.current)
                    writeUTF(config.userInfo.userUUID ?: "")
                    writeUTF(config.userInfoHash)
                    configuration.serialize(this)
                }
            }
        } catch (exception: IOException) {
            PaymentConfigurationManagerKt.getPaymentConfiguration(Log).e("Error while saving cache", exception)
        }
    }

    /**
     * Reads the fields in the order saveCache writes them. It returns null, sending the load to
     * the backend, in any of these cases: the file is missing, the version is not 1, the entry's
     * age against time.current exceeds CACHE_TTL, or the stored UUID or hash differs from config.
     * For example, an entry saved for hash h1 is rejected once the user's hash becomes h2.
     */
    private fun restoreCache(config: UserConfig): PaymentConfiguration? {
        try {
            if (!cacheFile.exists()) {
                return null
            }
            cacheFile.inputStream().use {
                DataInputStream(it).run {
                    if (readInt() != 1) {
                        return null
                    }
                    if (time.current - readLong() > PaymentConfigurationManagerKt.CACHE_TTL) {
                        return null
                    }
                    if (readUTF() != config.userInfo.userUUID) {
                        return null
                    }
                    if (readUTF() != config.userInfoHash) {
                        return null
                    }
                    // Reached only after all four header checks pass. A read error here is logged
                    // and treated as a miss.
                    return PaymentConfiguration.Companion.deserialize(this)
                }
            }
        } catch (exception: IOException) {
            PaymentConfigurationManagerKt.getPaymentConfiguration(Log).e("Error while restoring cache", exception)
            return null
        }
    }

    /**
     * Inputs to the reducers. The variants that carry a user let the reducers tell results for an
     * earlier user apart from the current one. toString prints only the UUID and hash.
     */
    sealed class Action {
        object IsOnline: Action() {
            override fun toString() = "IsOnline"
        }
        object IsOffline: Action() {
            override fun toString() = "IsOffline"
        }
        class Retry(val user: UserConfig): Action() {
            override fun toString() = "Retry"
        }
        class UserUpdate(val user: UserConfig): Action() {
            override fun toString() = "UserUpdate(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }
        object UserLogout: Action() {
            override fun toString() = "UserLogout"
        }
        class RequestFailed(val user: UserConfig): Action() {
            override fun toString() = "RequestFailed(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }
        class ConfigData(val user: UserConfig, val data: PaymentConfiguration): Action() {
            override fun toString()= "ConfigData(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }
    }

    /**
     * Turns one backend reply into an Action for the user the request was made for. A transport
     * error, an HTTP failure, a null body, a parsed code other than 200 and an IOException while
     * processing each report RequestFailed.
     */
    class ResponseCallback(
        private val user: UserConfig,
        private val parser: PaymentConfigurationResponseParser,
        private val action: (Action) -> Unit
    ) : NetworkClient.Callback {

        override fun onFailure(e: IOException) {
            PaymentConfigurationManagerKt.getPaymentConfiguration(Log).e("Request failed", e)
            action(Action.RequestFailed(user))
        }

        override fun onResponse(response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful) {
                    PaymentConfigurationManagerKt.getPaymentConfiguration(Log).d("App <- Backend http code: ${response.code}")
                    action(Action.RequestFailed(user))
                    return
                }
                val body = response.body()
                PaymentConfigurationManagerKt.getPaymentConfiguration(Log).d("App <- Backend $body")
                if (body == null) {
                    action(Action.RequestFailed(user))
                    return
                }
                val configuration = parser.parse(body)
                // The HTTP status and the code inside the parsed body are checked separately, so a
                // successful HTTP reply whose body code is not 200 still fails.
                if (configuration.code != 200) {
                    action(Action.RequestFailed(user))
                } else {
                    val result = PaymentConfiguration(
                        configuration.accountTypeSelectionEnabled,
                        configuration.installments.toConfig(),
                        configuration.gratuity.toConfig(user.userInfo)
                    )
                    action(Action.ConfigData(user, result))
                }
            } catch (exception: IOException) {
                PaymentConfigurationManagerKt.getPaymentConfiguration(Log).e("Response processing failed", exception)
                action(Action.RequestFailed(user))
            }
        }

        /**
         * A missing installments block yields null rather than a failure.
         */
        private fun PaymentConfigurationResponse.InstallmentsConfiguration?.toConfig(): PaymentConfiguration.Installments? {
            if (this == null) {
                return null
            }

            return PaymentConfiguration.Installments(
                minAmount,
                options
            )
        }

        /**
         * An unknown style drops gratuity entirely rather than failing the whole configuration.
         * The maximum percentage comes from the user info: "30" gives 30, while null or a
         * non-numeric value such as "abc" falls back to 25.
         */
        private fun PaymentConfigurationResponse.GratuityConfiguration?.toConfig(info: UserInfo): PaymentConfiguration.Gratuity? {
            if (this == null) {
                return null
            }

            val type = when (style) {
                "EXTRA_AMOUNT" -> GratuityRequestType.Extra
                "TOTAL_AMOUNT" -> GratuityRequestType.Total
                else -> return null
            }

            val percentage = try {
                info.gratuityAmountMaxPercentage?.toInt()
            } catch (e: NumberFormatException) {
                null
            } ?: 25

            return PaymentConfiguration.Gratuity(
                type,
                minimumVersion,
                percentage
            )
        }
    }
}

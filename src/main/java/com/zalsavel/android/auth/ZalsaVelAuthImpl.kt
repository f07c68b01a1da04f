/*
 * Builds and wires the authentication components, exposes observable auth and user-config state,
 * and drives browser login and verify, password login, account switching, logout and token access.
 * The constructor uses each injected dependency or builds a default from the fields above it. A
 * browser flow stores the calling activity's intent and result callback, resolves a login or
 * verify URI on the executor and opens the container activity. The redirect then comes back
 * through handleAuthCallback, which decodes the state, completes the login and passes the result
 * to onAuthResult. onAuthResult refreshes the state and hands the result to the stored callback or
 * relaunches the originating activity. The two mutable fields onAuthResult and callingIntent hold
 * only one pending browser flow at a time, so starting a new flow overwrites the previous one.
 */
package com.zalsavel.android.auth

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.exceptions.LoginCancelledException
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.http.ZalsaVelAuthenticator
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.repository.AuthUriRepository
import com.zalsavel.android.auth.repository.AuthUriRepositoryImpl
import com.zalsavel.android.auth.repository.ServiceUriRepository
import com.zalsavel.android.auth.repository.SessionRepository
import com.zalsavel.android.auth.repository.SessionRepositoryImpl
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.auth.repository.UserConfigRepositoryImpl
import com.zalsavel.android.auth.services.ApiService
import com.zalsavel.android.auth.services.ApiServiceImpl
import com.zalsavel.android.auth.services.MobileService
import com.zalsavel.android.auth.services.MobileServiceImpl
import com.zalsavel.android.auth.services.OAuthService
import com.zalsavel.android.auth.sync.SyncManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.net.HttpClient
import java.util.Locale
import kotlin.reflect.KClass

/**
 * Default implementation of ZalsaVelAuthInternal. Each dependency may be injected, otherwise it is
 * built here from the dependencies declared above it.
 */
@Suppress("TooManyFunctions", "LongParameterList")
public class ZalsaVelAuthImpl internal constructor(
    private val context: Context,
    appLocale: Locale,
    clientId: String,
    redirectUrl: String,
    useSandbox: Boolean,
    httpClient: HttpClient,
    syncManager: SyncManager? = null,
    executor: Executor? = null,
    sessionRepository: SessionRepository? = null,
    clientDataProvider: ClientDataProvider? = null,
    accountHandler: AccountHandler? = null,
    authUriRepository: AuthUriRepository? = null,
    mobileService: MobileService? = null,
    serviceUriRepository: ServiceUriRepository? = null,
    oAuthService: OAuthService? = null,
    tokenRepository: TokenRepository? = null,
    tokenManager: TokenManager? = null,
    apiService: ApiService? = null,
    userConfigRepository: UserConfigRepository? = null,
    authUriManager: AuthUriManager? = null,
    loginManager: LoginManager? = null,
    authWebLauncher: AuthWebLauncher? = null
) : ZalsaVelAuthInternal {
    /**
     * Property initializers run top to bottom, so each default may only use fields declared above
     * it. Moving a declaration below one of its users would make that user read an uninitialized
     * field.
     */
    private val _executor: Executor = executor ?: Executor.create()
    private val _syncManager: SyncManager = syncManager ?: SyncManager(context)
    private val _sessionRepository: SessionRepository =
        sessionRepository ?: SessionRepositoryImpl(context)
    private val _clientDataProvider: ClientDataProvider =
        clientDataProvider ?: ClientDataProvider(
            context, appLocale, _sessionRepository, clientId, redirectUrl
        )
    private val _accountHandler: AccountHandler =
        accountHandler ?: AccountHandler.companion.create(AccountManager.get(context), _clientDataProvider)
    private val _authUriRepository: AuthUriRepository =
        authUriRepository ?: AuthUriRepositoryImpl(context)
    private val _mobileService: MobileService =
        mobileService ?: MobileServiceImpl(httpClient, useSandbox)
    private val _serviceUriRepository: ServiceUriRepository =
        serviceUriRepository ?: ServiceUriRepository.create(_mobileService, _clientDataProvider)
    private val _oAuthService: OAuthService =
        oAuthService ?: OAuthService.create(httpClient, _serviceUriRepository, _clientDataProvider)
    private val _tokenRepository: TokenRepository =
        tokenRepository ?: TokenRepository.create(context)
    private val _tokenManager: TokenManager =
        tokenManager
            ?: TokenManager.create(
                _tokenRepository,
                _oAuthService,
                _accountHandler,
                _clientDataProvider
            )
    /**
     * The API service gets a client made from httpClient.newBuilder() with an authenticator bound
     * to this instance, which receives this object while it is still being constructed.
     */
    private val _apiService: ApiService =
        apiService
            ?: ApiServiceImpl(
                    httpClient.newBuilder().authenticator(
                        ZalsaVelAuthenticator(this)
                    ).build(),
                    _tokenManager,
                    _serviceUriRepository
                )
    private val _userConfigRepository: UserConfigRepository =
        userConfigRepository ?: UserConfigRepositoryImpl(context, _clientDataProvider, _apiService)
    private val _authUriManager: AuthUriManager =
        authUriManager ?: AuthUriManager.companion.create(
            _serviceUriRepository,
            _authUriRepository,
            _clientDataProvider,
            _userConfigRepository
        )
    private val _loginManager: LoginManager =
        loginManager ?: LoginManager.create(_tokenManager, _authUriManager, _userConfigRepository)
    private val _authWebLauncher: AuthWebLauncher =
        authWebLauncher ?: AuthWebLauncher.create(context)

    /**
     * Stays INITIALIZING only until refreshState in the init block sets it to LOGGED_IN or
     * LOGGED_OUT.
     */
    private val _authState = MutableState.create(AuthState.INITIALIZING)
    private val _userConfig = MutableState.create<UserConfig?>(null)

    /**
     * The public properties are read-only State views of the same mutable objects, so every update
     * made here reaches their observers.
     */
    override val userConfigState: State<UserConfig?> = _userConfig
    override val authState: State<AuthState> = _authState

    /**
     * Runs after every property declared above it, so refreshState can already read the token
     * manager and account handler and update both states. The listener turns an invalidated
     * refresh token into an asynchronous logout.
     */
    init {
        registerInServiceLocator()
        refreshState()
        _syncManager.scheduleSync()
        _tokenManager.addOnRefreshTokenInvalidatedListener {
            logoutAsync()
        }
    }

    /**
     * Clears whatever was registered under ZalsaVelAuthInternal before adding this instance, so
     * the locator lookup for that type resolves to the most recently constructed instance.
     */
    private fun registerInServiceLocator() {
        ServiceLocator.removeService<ZalsaVelAuthInternal>()
        ServiceLocator.addService<ZalsaVelAuthInternal>(this)
    }

    /**
     * Wraps the throwable as a Result.Failure so errors and successes share the same delivery path
     * in onAuthResult.
     */
    private fun onAuthError(
        throwable: Throwable,
        originatingActivity: Class<*>? = null,
        activity: OAuthActivity? = null
    ) {
        onAuthResult(Result.Failure(throwable = throwable), originatingActivity, activity)
    }

    /**
     * Restarts the activity that began the flow and carries the outcome back in its extras.
     * FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the stored context rather
     * than through an activity.
     */
    @Suppress("SpreadOperator")
    private fun launchCallingActivity(
        originatingActivity: Class<*>,
        result: Result<AuthData>
    ) {
        Intent(context, originatingActivity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .also {
                // Copies every extra of the intent that started the flow, so the relaunched
                // activity receives its original extras alongside the auth outcome.
                callingIntent?.run(it::putExtras)
            }.apply {
                // Exactly one of the two keys is set: AuthData on success, or the throwable on
                // failure.
                when (result) {
                    is Result.Success -> {
                        putExtra("com.zalsavel.android.auth.AuthData", result.data)
                    }
                    is Result.Failure -> {
                        putExtra("com.zalsavel.android.auth.Failure", result.throwable)
                    }
                }
                context.startActivity(this)
            }
    }

    /**
     * Decodes the state into a callback that names the flow type and the originating activity
     * class, then dispatches on the type. For example, a state that decodes to type
     * AuthUri.Verify::class with location X calls verify, and a success with data d becomes
     * Success(d to X). Any other type yields an IllegalArgumentException failure.
     */
    private fun doLoginFromCallbackData(
        code: String,
        state: String
    ) = _authUriManager
        .decodeState(state)
        .flatMap { stateCallback ->
            when (stateCallback.type) {
                AuthUri.Login::class -> _loginManager.login(code, state, stateCallback)
                AuthUri.Verify::class -> _loginManager.verify(code, state, stateCallback)
                else -> ResultKt.asResult(IllegalArgumentException(
                    """Unexpected decoded class from state: 
                                            ${stateCallback.location.java.name}""".trimIndent()
                ))
            }.flatMap {
                Result.Success(it to stateCallback.location)
            }
        }

    /**
     * Unpacks the (AuthData, activity class) pair for the main overload. A failure carries no
     * originating activity, so the error can only reach the stored callback, and the flow is then
     * finished.
     */
    private fun onAuthResult(
        result: Result<Pair<AuthData, KClass<out Activity>>>,
        activity: OAuthActivity?
    ) {
        result
            .onSuccess { (authData, originatingActivity) ->
                onAuthResult(ResultKt.asResult(authData), originatingActivity.java, activity)
            }.onFailure { throwable ->
                onAuthError(throwable, originatingActivity = null, activity = activity)
            }
    }

    /**
     * Overwrites any pending flow's callback and calling intent, then sets LOGGING_IN and resolves
     * the login URI off the caller's thread. A URI opens the container activity with requestCode.
     * A failed result, or an exception thrown while resolving, is delivered with the calling
     * activity's class so it can be relaunched.
     */
    private fun doLogin(
        activity: Activity,
        requestCode: Int,
        scopes: Array<out String>,
        username: String? = null,
        onAuthResult: ((Result<AuthData>) -> Unit)?
    ) {
        callingIntent = activity.intent
        this.onAuthResult = onAuthResult
        _authState.update { AuthState.LOGGING_IN }
        _executor.execute({ _authUriManager.getLoginUri(activity::class, scopes, username) },
            { result ->
                when (result) {
                    is Result.Success ->
                        _authWebLauncher.launchContainerActivity(activity, result.data, requestCode)
                    is Result.Failure ->
                        this@ZalsaVelAuthImpl.onAuthResult(result, activity::class.java)
                }
            },
            { throwable -> onAuthError(throwable, activity::class.java) }
        )
    }

    /**
     * Callback of the pending browser flow. It is set by doLogin and doVerify and taken exactly
     * once by onAuthResult.
     */
    internal var onAuthResult: ((Result<AuthData>) -> Unit)? = null
    /**
     * Intent of the activity that started the pending flow. Its extras are copied into any
     * relaunch, and every delivery branch of onAuthResult clears it.
     */
    private var callingIntent: Intent? = null

    /**
     * Refreshes state first, so whoever receives the result already sees the updated authState.
     * Below Lollipop, a known originating activity is always relaunched and a stored callback is
     * dropped. Otherwise the callback wins, and the activity is relaunched only when no callback
     * exists. For example, on API 21 with a callback and activity X, only the callback runs. Any
     * given OAuthActivity is finished in every case.
     */
    internal fun onAuthResult(
        result: Result<AuthData>,
        originatingActivity: Class<*>?,
        activity: OAuthActivity? = null
    ) {
        refreshState()
        // The callback is read and cleared before any delivery, so a second result for the same
        // flow cannot invoke it again.
        val callback = this@ZalsaVelAuthImpl.onAuthResult
        this@ZalsaVelAuthImpl.onAuthResult = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && originatingActivity != null) {
            launchCallingActivity(originatingActivity, result)
            callingIntent = null
        } else if (callback != null) {
            // The stored flow data is cleared before the callback runs, so a flow it starts keeps
            // its own data.
            callingIntent = null
            callback.invoke(result)
        } else {
            originatingActivity?.run { launchCallingActivity(originatingActivity, result) }
            callingIntent = null
        }
        activity?.finishFlow()
    }

    /**
     * Login status is decided synchronously by isLoggedIn. When logged in, LOGGED_IN is set at
     * once while the user config loads on the executor, so observers can briefly see LOGGED_IN
     * with a null config. A failed load leaves the previous config in place. When logged out, the
     * config is cleared.
     */
    internal fun refreshState() {
        if (isLoggedIn()) {
            _executor.execute(
                _userConfigRepository::getUserConfig,
                { resultUserConfig ->
                    resultUserConfig.onSuccess { userConfig ->
                        _userConfig.update { userConfig }
                    }
                }
            )

            _authState.update { AuthState.LOGGED_IN }
        } else {
            _userConfig.update { null }
            _authState.update { AuthState.LOGGED_OUT }
        }
    }

    /**
     * Call this method when</br>
     * A) [OAuthActivity] is instantiated with an [Intent] that has the "ACTION_VIEW" action.</br>
     * and </br>
     * B) Your application's AndroidManifest.xml has an {@code &lt;activity-alias&gt;} which
     * correctly forwards the activity to the {@link OAuthActivity} defined in this library with
     * the correct host/path as the last part of your redirect uri. Example:
     * <pre>
     * &lt;activity-alias
     * android:name=".CallbackActivity"
     * android:enabled="true"
     * android:exported="true"
     * android:targetActivity="com.zalsavel.android.auth.OAuthActivity"
     * android:theme="@android:style/Theme.NoDisplay"&gt;
     * &lt;intent-filter android:label="filter_view_auth"&gt;
     * &lt;action android:name="android.intent.action.VIEW" /&gt;
     * &lt;category android:name="android.intent.category.DEFAULT" /&gt;
     * &lt;category android:name="android.intent.category.BROWSABLE" /&gt;
     * &lt;data android:scheme="myClientId" /&gt;
     * <p>
     *  <!-- Note that all path attributes must start with a slash -->
     * &lt;data
     * android:host="myDomain.example"
     * android:pathPattern="/myPath/CallbackActivity"
     * /&gt;
     * &lt;/intent-filter&gt;
     * &lt;/activity-alias&gt;
     * </pre>
     *
     * @param activity [OAuthActivity] to retrieve the data from
     */
    override fun handleAuthCallback(activity: OAuthActivity, uri: Uri) {
        _authState.update { AuthState.LOGGING_IN }
        // Collects each query parameter name with its value. For a repeated key, getQueryParameter
        // returns the first value, so "?code=a&state=s&code=b" gives code "a".
        val queryParams = uri.queryParameterNames.associateWith { key ->
            uri.getQueryParameter(key)
        }
        val code = queryParams[QUERY_PARAM_CODE]
        val state = queryParams[QUERY_PARAM_STATE]
        // Both parameters are required. If either is missing, the flow fails with no originating
        // activity: the result goes to the stored callback if there is one, and the activity is
        // finished.
        if (code != null && state != null) {
            _executor.execute({ doLoginFromCallbackData(code, state) },
                { result -> onAuthResult(result, activity) },
                { onAuthError(it, activity = activity) })
        } else {
            onAuthResult(
                ResultKt.asResult(IllegalStateException("Invalid deep link, code and state must not be null")),
                originatingActivity = null, activity = activity
            )
        }
    }

    /**
     * A launch failure is routed as an error with no activity, so this path does not finish the
     * OAuthActivity. The launcher's result is returned to the caller.
     */
    override fun launchInBrowser(
        activity: OAuthActivity,
        authUri: AuthUri,
        requestCode: Int
    ) = _authWebLauncher.launchInBrowser(activity, authUri, requestCode)
        .onFailure { throwable -> onAuthError(throwable) }


    /**
     * A cancelled browser login reaches the stored callback as a LoginCancelledException failure,
     * and the flow is finished.
     */
    override fun browserLoginCancelled(activity: OAuthActivity) {
        onAuthError(LoginCancelledException(), activity = activity)
    }

    override fun login(
        activity: Activity,
        requestCode: Int,
        scopes: Array<String>,
        onResult: (Result<AuthData>) -> Unit
    ) {
        doLogin(
            activity = activity,
            requestCode = requestCode,
            scopes = scopes,
            onAuthResult = onResult
        )
    }

    /**
     * Runs on the caller's thread. The state is refreshed after the switch, so authState and
     * userConfig describe the new account before the result returns.
     */
    override fun switchAccount(refreshToken: String): Result<AuthData> {
        val result = _loginManager.switchAccount(refreshToken)
        refreshState()
        return result
    }

    /**
     * Both the result path and the thrown-exception path refresh the state before calling
     * onResult, so authState always leaves LOGGING_IN.
     */
    override fun switchAccountAsync(refreshToken: String, onResult: (Result<AuthData>) -> Unit) {
        _authState.update { AuthState.LOGGING_IN }
        _executor.execute(
            { _loginManager.switchAccount(refreshToken) },
            { result ->
                refreshState()
                onResult(result)
            },
            {
                refreshState()
                onResult(ResultKt.asResult(it))
            }
        )
    }

    /**
     * Same flow as the browser login, but passes the possibly null username to the login URI
     * builder.
     */
    override fun loginWithUsernamePreFilled(
        activity: Activity,
        username: String?,
        requestCode: Int,
        scopes: Array<String>,
        onResult: (Result<AuthData>) -> Unit
    ) {
        doLogin(
            activity = activity,
            requestCode = requestCode,
            scopes = scopes,
            username = username,
            onAuthResult = onResult
        )
    }

    /**
     * Direct credential login with no browser step, so neither the stored callback nor the calling
     * intent is touched.
     */
    override fun login(
        username: String,
        password: String,
        clientId: String,
        clientSecret: String,
        onResult: (Result<AuthData>) -> Unit
    ) {
        _authState.update { AuthState.LOGGING_IN }
        _executor.execute(
            {
                _loginManager.login(username, password, clientId, clientSecret)
            },
            { result ->
                refreshState()
                onResult(result)
            },
            {
                refreshState()
                onResult(ResultKt.asResult(it))
            }
        )
    }

    /**
     * onComplete runs after refreshState on both the success and failure paths, so the caller sees
     * LOGGED_OUT or LOGGED_IN according to whatever tokens remain.
     */
    override fun logoutAsync(onComplete: () -> Unit) {
        _authState.update { AuthState.LOGGING_OUT }
        _executor.execute(
            _loginManager::logout,
            {
                refreshState()
                onComplete()
            },
            {
                refreshState()
                // Send onComplete even though we have an error
                onComplete()
            }
        )
    }

    override fun logout() {
        _loginManager.logout()
        refreshState()
    }

    /**
     * When no refresh token exists, returns an UnauthorizedException failure without calling the
     * repository.
     */
    override fun getUserConfig(): Result<UserConfig> =
        if (isLoggedIn()) {
            _userConfigRepository.getUserConfig()
        } else {
            ResultKt.asResult(UnauthorizedException())
        }

    /**
     * An exception thrown by the repository is converted into a failure result, so onResult is
     * called on every path.
     */
    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) {
        _executor.execute(_userConfigRepository::getUserConfig, onResult) { throwable ->
            onResult(ResultKt.asResult(throwable))
        }
    }

    /**
     * force is passed through to the repository. On success, refreshState also reloads the user
     * config into userConfigState when the user is logged in.
     */
    override fun syncUserConfig(onResult: (Result<UserConfig>) -> Unit, force: Boolean) {
        _executor.execute(
            { _userConfigRepository.syncUserConfig(force) },
            { resultUserConfig ->
                resultUserConfig.onSuccess {
                    refreshState()
                }
                onResult(resultUserConfig)
            },
            {
                onResult(ResultKt.asResult(it))
            }
        )
    }

    /**
     * Deletes the stored login URI, builds a new one without a username and lets the launcher
     * prepare its browser URI. No result is reported to the caller.
     */
    override fun prepareLogin(activity: Activity, scopes: Array<String>) {
        _executor.execute({
            _authUriManager.deleteLoginUri()
            _authUriManager
                .getLoginUri(activity::class, scopes, null)
                .onSuccess { authUri -> _authWebLauncher.prepare(authUri.browserUri) }
        })
    }

    /**
     * Same preparation as prepareLogin, but for the verify URI.
     */
    override fun prepareVerify(activity: Activity, scopes: Array<String>) {
        _executor.execute({
            _authUriManager.deleteVerifyUri()
            _authUriManager
                .getVerifyUri(activity::class, scopes)
                .onSuccess { authUri -> _authWebLauncher.prepare(authUri.browserUri) }
        })
    }

    override fun verify(
        activity: Activity,
        requestCode: Int,
        scopes: Array<String>,
        onResult: (Result<AuthData>) -> Unit
    ) {
        doVerify(
            activity = activity,
            requestCode = requestCode,
            scopes = scopes,
            onAuthResult = onResult
        )
    }

    /**
     * Same flow as doLogin, except it does not set LOGGING_IN and resolves a verify URI with no
     * username.
     */
    private fun doVerify(
        activity: Activity,
        requestCode: Int,
        scopes: Array<out String>,
        onAuthResult: ((Result<AuthData>) -> Unit)?
    ) {
        callingIntent = activity.intent
        this.onAuthResult = onAuthResult
        _executor.execute({ _authUriManager.getVerifyUri(activity::class, scopes) },
            { result ->
                when (result) {
                    is Result.Success ->
                        _authWebLauncher.launchContainerActivity(activity, result.data, requestCode)
                    is Result.Failure ->
                        this@ZalsaVelAuthImpl.onAuthResult(result, activity::class.java)
                }
            },
            { throwable -> onAuthError(throwable, activity::class.java) })
    }

    override fun isNativeLogin(): Boolean = _tokenRepository.isNativeLogin()

    /**
     * A refresh token held by either the token manager or the account handler counts as logged in.
     */
    override fun isLoggedIn(): Boolean =
        _tokenManager.refreshToken != null || _accountHandler.refreshTokenFromAccount != null

    override fun getAccessTokenOrNull(vararg scopes: String): String? =
        _tokenManager.getAccessToken(*scopes)

    /**
     * An exception thrown while fetching the token is reported as null, which is the same value as
     * "no token".
     */
    override fun getAccessTokenOrNullAsync(scopes: Array<String>, onComplete: (String?) -> Unit) {
        _executor.execute(
            { getAccessTokenOrNull(*scopes) },
            onComplete,
            { onComplete(null) }
        )
    }

    override fun refreshAccessToken(): Result<OAuthTokens> = _tokenManager.refreshAccessToken()

    override fun refreshAccessTokenAsync(
        onComplete: (Result<OAuthTokens>) -> Unit
    ) {
        _executor.execute(
            this::refreshAccessToken,
            onComplete
        )
    }

    override fun getRefreshTokenOrNull(): String? = _tokenManager.refreshToken

    /**
     * An exception thrown while reading the token is reported as null.
     */
    override fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit) {
        _executor.execute(
            this::getRefreshTokenOrNull,
            onComplete,
            { onComplete(null) }
        )
    }

    override fun getOneTimeToken(): Result<String> = _tokenManager.getOneTimeToken()

    /**
     * A thrown exception is converted into a failure result, so onResult is called on every path.
     */
    override fun getOneTimeTokenAsync(onResult: (Result<String>) -> Unit) {
        _executor.execute(
            _tokenManager::getOneTimeToken,
            onResult,
            { throwable -> onResult(ResultKt.asResult(throwable)) }
        )
    }

    override fun getClientInfo(): ClientInfo = _clientDataProvider.clientInfo

    /**
     * Names of the query parameters that handleAuthCallback reads from the redirect URI.
     */
    public companion object {
        private const val QUERY_PARAM_CODE = "code"
        private const val QUERY_PARAM_STATE = "state"
    }
}

/*
 * Talks to the auth server and turns its replies into Rx results. login() and refreshSession()
 * return Singles that, on subscription, enqueue a Retrofit call and deliver the reply as a value
 * or an error. Before a successful login value is delivered, the code adjusts the clock offset,
 * fills a missing employee id, stores the PIN hash on PIN login and updates offline employee data.
 * toLoginFail() turns failed logins into a PosFail by mapping HTTP status and server error codes
 * to user-facing strings. One shared instance is kept and rebuilt whenever the selected server
 * endpoint changes.
 */
package com.ixtavex.ypos.terminal.auth.api;

import android.content.res.Resources;
import android.os.SystemClock;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.AuthError;
import com.ixtavex.ypos.terminal.core.models.AuthResponse;
import com.ixtavex.ypos.terminal.core.models.ILoginResponse;
import com.ixtavex.ypos.terminal.core.models.LoginRequest;
import com.ixtavex.ypos.terminal.core.models.LoginResponse;
import com.ixtavex.ypos.terminal.core.models.RefreshTokenRequest;
import com.ixtavex.ypos.terminal.core.models.RefreshTokenResponse;
import com.ixtavex.ypos.terminal.core.offline.OfflineDataManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Single;
import rx.SingleSubscriber;

public class AuthService {
    private static AuthService instance;
    private final AuthApi api;
    private final Retrofit retrofit;
    /**
     * Id of the endpoint this instance was built for; getInstance() compares it with the current
     * selection.
     */
    private final int configVersion;

    public static AuthService getInstance() {
        // A change of selected endpoint yields a new instance with the new base URL and version
        // header. Callers still holding the previous instance keep using the previous endpoint.
        if (instance == null || instance.configVersion != ServerEndpoints.getSelected().id)
            instance = new AuthService();
        return instance;
    }

    private AuthService() {
        ServerEndpoints.Endpoint endpoint = ServerEndpoints.getSelected();
        this.configVersion = endpoint.id;


        // The endpoint is captured here, so the header value stays fixed for the lifetime of this
        // instance.
        Interceptor interceptor = (Interceptor.Chain chain) -> addVersionHeader(endpoint, chain);

        retrofit = new Retrofit.Builder()
                .baseUrl(endpoint.authUrl)
                .client(MainThreadRunner.createClient(interceptor))
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.getCamelCaseGson()))
                .build();

        api = retrofit.create(AuthApi.class);
    }

    // Adds the server version header to every auth request
    private static okhttp3.Response addVersionHeader(ServerEndpoints.Endpoint endpoint, Interceptor.Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder()
                .header("YPOS-ServerVersion", endpoint.apiVersion.val);
        return chain.proceed(request.build());
    }

    public AuthApi getApi() {
        return api;
    }

    /**
     * A 404 or 503 returns a typed fail with no message. Anything else becomes LOGIN_FAIL with a
     * message naming the server error; for example, code 2 on a PIN login gives the
     * invalid_pin_code text followed by " 2".
     */
    public static PosFail toLoginFail(Response<AuthResponse<LoginResponse>> response, boolean isPinLogin) {
        Resources resources = Application.getInstance().getResources();
        String message = "";
        PosFail posFail = null;
        try {
            if (response.code() == 404) {
                posFail = PosFail.fromType(PosFailType.ENDPOINT_NOT_FOUND);
            } else if (response.code() == 503) {
                posFail = PosFail.fromType(PosFailType.SERVER_ON_MAINTENANCE);
            } else {
                AuthError authError;
                if (response.body() != null && response.body().error != null) {
                    authError = response.body().error;
                } else {
                    // With no usable body, the error JSON is parsed from errorBody(). Any
                    // exception here, including a missing or unparsable error body, falls to the
                    // catch and yields the generic unexpected-error message.
                    String errorStr = response.errorBody().string();
                    AuthResponse<Object> errorResponse = JsonUtils.getCamelCaseGson().fromJson(errorStr, AuthResponse.class);
                    authError = errorResponse.error;
                }

                // A missing error or code 0 gives the generic message with no code suffix.
                if (authError == null || authError.code == 0) {
                    message += resources.getString(R.string.unexpected_error_occurred);
                } else {
                    int res;
                    switch (authError.code) {
                        case 1:
                            res = R.string.tenant_not_found;
                            break;
                        case 2:
                            res = isPinLogin ? R.string.invalid_pin_code : R.string.invalid_credentials;
                            break;
                        case 3:
                            res = R.string.inactive_employee;
                            break;
                        case 4:
                            res = R.string.invalid_refresh_token;
                            break;
                        case 5:
                            res = R.string.expired_refresh_token;
                            break;
                        case 6:
                            res = R.string.employee_has_been_deleted;
                            break;
                        case 500:
                            res = R.string.unexpected_error_occurred;
                            break;
                        default:
                            res = R.string.unknown_login_error_code;
                            break;
                    }
                    message += resources.getString(res);
                    message += " " + authError.code;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // show the default error
            message += resources.getString(R.string.unexpected_error_occurred);
        }

        if (posFail == null) {
            posFail = PosFail.fromType(PosFailType.LOGIN_FAIL);
            posFail.message = message;
        }
        return posFail;
    }

    public Single<ILoginResponse> login(String tenant, String userName, String password) {
        // The start time is taken when login() is called, not on subscription, so any delay before
        // subscribing counts toward the round trip.
        long startTime = SystemClock.elapsedRealtime();
        // A null userName selects PIN login, with password holding the PIN.
        boolean isPinLogin = userName == null;

        // Each subscription runs performLogin() and so sends its own request.
        return Single.create((SingleSubscriber<? super ILoginResponse> subscriber) -> performLogin(isPinLogin, startTime, password, userName, tenant, subscriber));
    }

    private void performLogin(boolean isPinLogin, long startTime, String password, String userName, String tenant, SingleSubscriber<? super ILoginResponse> subscriber) {
        Callback<AuthResponse<LoginResponse>> callback = new Callback<AuthResponse<LoginResponse>>() {
            @Override
            public void onResponse(Call<AuthResponse<LoginResponse>> call, Response<AuthResponse<LoginResponse>> response) {
                AuthResponse<LoginResponse> authResponse = response.body();
                // Success needs a body that isValid() and a non-empty token. Anything else,
                // including a 2xx reply without them, is turned into an error by toLoginFail().
                if (authResponse != null && authResponse.isValid() && !Utilities.isEmptyText(authResponse.value.token)) {
                    try {
                        long elapsed = SystemClock.elapsedRealtime() - startTime;
                        // Only replies that took under one second are used for the clock offset;
                        // for example, utcTime 1,000,000 ms with 400 ms elapsed sets the offset
                        // value 999,800.
                        if (elapsed < 1000 && authResponse.serverInfo != null && authResponse.serverInfo.utcTime != null) {
                            long serverTime = authResponse.serverInfo.utcTime.getMillis();
                            Clock.setOffset(serverTime - elapsed / 2);
                        }

                        if (Utilities.isEmptyText(authResponse.value.employeeId)) {
                            // The substitute id comes from String.hashCode() of the password plus
                            // a suffix, so the same password always yields the same id. The gap is
                            // logged as an exception, but the login still succeeds.
                            authResponse.value.employeeId = String.valueOf((password + "bzzz").hashCode());

                            Throwable throwable = new PosFailThrowable(PosFail.fromString("authResponse.employeeId is null! "));
                            AppLogger.logException(throwable);
                        }

                        if (isPinLogin)
                            PosAccount.setAppHash(password);

                        // Runs before onSuccess, so subscribers see the offline data already
                        // updated; an exception here turns the login into an error instead.
                        OfflineDataManager.getInstance().updateEmployeeData2(isPinLogin, password, authResponse.value);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        subscriber.onError(e);
                        return;
                    }

                    subscriber.onSuccess(authResponse.value);
                } else {
                    PosFailThrowable throwable = new PosFailThrowable(toLoginFail(response, isPinLogin));
                    subscriber.onError(throwable);
                }
            }

            @Override
            public void onFailure(Call<AuthResponse<LoginResponse>> call, Throwable t) {
                // Transport failures are wrapped in a PosFail built from the throwable.
                PosFailThrowable throwable = new PosFailThrowable(PosFail.fromThrowable(t));
                subscriber.onError(throwable);
            }
        };

        if (userName != null)
            getApi().loginByPassword(tenant, new LoginRequest(userName, password)).enqueue(callback);
        else
            getApi().loginByPin(tenant, new LoginRequest(password)).enqueue(callback);
    }

    public Single<RefreshTokenResponse> refreshSession(String tenant, String cachedRefreshToken) {
        // As with login(), each subscription sends its own refresh request.
        return Single.create((SingleSubscriber<? super RefreshTokenResponse> subscriber) -> performRefresh(tenant, cachedRefreshToken, subscriber));
    }

    private void performRefresh(String tenant, String cachedRefreshToken, SingleSubscriber<? super RefreshTokenResponse> subscriber) {
        Callback<AuthResponse<RefreshTokenResponse>> callback = new Callback<AuthResponse<RefreshTokenResponse>>() {
            @Override
            public void onResponse(Call<AuthResponse<RefreshTokenResponse>> call, Response<AuthResponse<RefreshTokenResponse>> response) {
                AuthResponse<RefreshTokenResponse> authResponse = response.body();
                if (authResponse != null && authResponse.isValid() && !Utilities.isEmptyText(authResponse.value.token)) {
                    subscriber.onSuccess(authResponse.value);
                } else {
                    // Any unusable reply gets the same generic error, whatever its HTTP status;
                    // toLoginFail() is not used for refresh.
                    subscriber.onError(new PosFailThrowable("Invalid auth api response"));
                }
            }

            @Override
            public void onFailure(Call<AuthResponse<RefreshTokenResponse>> call, Throwable t) {
                // Unlike login, the raw throwable is passed on here, not wrapped in a
                // PosFailThrowable.
                subscriber.onError(t);
            }
        };
        getApi().refreshToken(tenant, new RefreshTokenRequest(cachedRefreshToken)).enqueue(callback);
    }
}

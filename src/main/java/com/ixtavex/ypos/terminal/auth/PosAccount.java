package com.ixtavex.ypos.terminal.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.services.PushTokenRegistrationService;
import com.ixtavex.ypos.terminal.common.services.PushTokenRemoveService;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.SessionTimeout;
import com.ixtavex.ypos.terminal.core.models.RefreshTokenResponse;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.UUID;

/**
 * The signed-in account of this terminal: its login, credentials (tokens, tenant, store and
 * terminal, PIN lock), user data and the session built on them. It is kept in the private
 * preferences "pos_account", so a restart finds it again.
 */
public class PosAccount extends Account {

    public static final String ACCOUNT_TYPE = "com.ixtavex.ypos.terminal";
    private static final String PREFERENCES = "pos_account";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final String KEY_APP_HASH = "app_hash";
    private static final String USER_DATA_PREFIX = "user_data.";

    private static PosAccount instance;
    private static Credentials credentials;
    private static PosSession session;
    private static AuthState state = AuthState.LOGIN;
    private static long lastActivityTime = SystemClock.elapsedRealtime();
    private static boolean logoutPending;

    public PosAccount(String login) {
        super(login, ACCOUNT_TYPE);
    }

    private static SharedPreferences preferences() {
        return Application.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static synchronized void load() {
        if (instance != null) {
            return;
        }
        SharedPreferences prefs = preferences();
        String login = prefs.getString(KEY_LOGIN, null);
        String json = prefs.getString(KEY_CREDENTIALS, null);
        if (login != null && json != null) {
            instance = new PosAccount(login);
            credentials = JsonUtils.fromJson(json, Credentials.class);
        }
    }

    private static void saveCredentials() {
        preferences().edit().putString(KEY_CREDENTIALS, JsonUtils.toJson(credentials)).apply();
    }

    public static PosAccount getInstance() {
        load();
        return instance;
    }

    public static boolean isLoggedIn(Context context) {
        load();
        return credentials != null && credentials.accessTokenIsValid();
    }

    /** Keeps the account signed in with these credentials and starts its session. */
    public static synchronized void addAccount(Account account, Credentials newCredentials, Context context) {
        if (session != null) {
            session.shutdown();
            session = null;
        }
        instance = account instanceof PosAccount ? (PosAccount) account : new PosAccount(account.name);
        credentials = newCredentials;
        logoutPending = false;
        preferences().edit().putString(KEY_LOGIN, account.name).apply();
        saveCredentials();
        resetAutoLockTimer();
        DeviceUtils.startService(PushTokenRegistrationService.class);
        NotificationCenter.getInstance().postNotification(NotificationCenter.USER_CHANGED);
    }

    public static Credentials getCredentials() {
        load();
        return credentials;
    }

    /** The session of the signed-in account, built on first use; null when nobody is signed in. */
    public static synchronized PosSession getSession() {
        load();
        if (session == null && credentials != null) {
            session = new PosSession(UUID.randomUUID().toString(), credentials);
        }
        return session;
    }

    public static AuthState getState() {
        return state;
    }

    /** Works out the state from the account, locking it first when it was idle too long. */
    public static AuthState updateState() {
        load();
        if (credentials == null || !credentials.accessTokenIsValid()) {
            state = AuthState.LOGIN;
        } else if (credentials.terminalInfo == null || credentials.storeInfo == null) {
            state = AuthState.INITIAL_SETUP;
        } else {
            SessionTimeout autoLock = AppSettings.getAutoLockIn();
            if (!credentials.isPinLocked && autoLock != null && autoLock.msValue > 0
                    && SystemClock.elapsedRealtime() - lastActivityTime > autoLock.msValue) {
                lockPin(false);
            }
            state = credentials.isPinLocked ? AuthState.PIN_LOCK : AuthState.LOGGED;
        }
        return state;
    }

    public static void resetAutoLockTimer() {
        lastActivityTime = SystemClock.elapsedRealtime();
        AppSettings.setLastActivityTime(Clock.currentTimeMillis());
        NotificationCenter.getInstance().postNotification(NotificationCenter.userActivity, lastActivityTime);
    }

    /** Locks the account with its PIN; with restart, MainActivity comes up to show the PIN screen. */
    public static void lockPin(boolean restart) {
        load();
        if (credentials == null) {
            return;
        }
        credentials.isPinLocked = true;
        saveCredentials();
        if (restart) {
            restartMainActivity(null);
        }
    }

    /** Unlocks the account when its credentials are still valid. */
    public static boolean unlockIfValid() {
        load();
        if (credentials == null || !credentials.accessTokenIsValid()) {
            return false;
        }
        credentials.isPinLocked = false;
        saveCredentials();
        resetAutoLockTimer();
        return true;
    }

    /** The hash of the last PIN (or card) that signed in, which locks the terminal again. */
    public static void setAppHash(String pin) {
        preferences().edit().putString(KEY_APP_HASH, DeviceUtils.encodePassword(pin)).apply();
    }

    /** Locks the account when the card read is the one that signed in; true when it locked. */
    public static boolean lockIfHashMatch(String hash) {
        String appHash = preferences().getString(KEY_APP_HASH, null);
        if (appHash == null || hash == null || !appHash.equals(DeviceUtils.encodePassword(hash))) {
            return false;
        }
        lockPin(true);
        return true;
    }

    public static void updateTerminal(Terminal terminal, String terminalToken, Store store, boolean notify) {
        load();
        credentials.terminalInfo = terminal;
        credentials.terminalToken = terminalToken;
        credentials.storeInfo = store;
        credentials.isPinLocked = false;
        saveCredentials();
        if (session != null) {
            session.setCredentials(credentials);
        }
        if (notify) {
            NotificationCenter.getInstance().postNotification(NotificationCenter.terminalUpdated, terminal);
        }
    }

    public static void updateStore(Store store) {
        load();
        if (credentials != null && store != null) {
            credentials.storeInfo = store;
            saveCredentials();
        }
    }

    public static void enableKioskMode() {
        setUserData("KIOSK_MODE", "yes");
        BuildFlags.setKiosk(true);
    }

    public static void onTokenRefreshed(String tenant, RefreshTokenResponse response) {
        load();
        if (credentials == null || response == null) {
            return;
        }
        credentials.tenant = tenant;
        credentials.accessToken = response.token;
        credentials.refreshToken = response.refreshToken;
        credentials.accessTokenIsInvalid = false;
        saveCredentials();
    }

    /** The server refused the token: the account has to sign in again. */
    public static void onAccessTokenInvalid(PosFail fail) {
        load();
        if (credentials != null) {
            credentials.accessTokenIsInvalid = true;
            saveCredentials();
        }
        logoutOnce(fail);
    }

    /** Signs out: the credentials and the session end, and MainActivity shows the login. */
    public static synchronized void logout(PosFail fail) {
        if (session != null) {
            session.flushCache();
            session.shutdown();
            session = null;
        }
        credentials = null;
        instance = null;
        preferences().edit().remove(KEY_CREDENTIALS).remove(KEY_LOGIN).apply();
        state = AuthState.LOGIN;
        DeviceUtils.startService(PushTokenRemoveService.class);
        NotificationCenter.getInstance().postNotification(NotificationCenter.USER_CHANGED);
        restartMainActivity(fail);
    }

    /** Brings MainActivity back to route by the state, once until it has done so. */
    public static void logoutOnce(PosFail fail) {
        if (logoutPending) {
            return;
        }
        logoutPending = true;
        restartMainActivity(fail);
    }

    /** Restarts the screens, so that a changed setting (such as the UI scale) applies. */
    public static void scheduleConfigRestart() {
        ThreadUtils.post(() -> {
            Application.getInstance().applyDisplayScaling(null);
            restartMainActivity(null);
        });
    }

    private static void restartMainActivity(PosFail cause) {
        Context context = Application.getInstance();
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (cause != null) {
            intent.putExtra("EXTRA_CAUSE_POS_FAIL", JsonUtils.toJson(cause));
        }
        ThreadUtils.runOnMainThread(() -> {
            logoutPending = false;
            context.startActivity(intent);
        });
    }

    public static String getUserDataOrNull(String key) {
        return preferences().getString(USER_DATA_PREFIX + key, null);
    }

    public static String getUserData(String key) {
        String value = getUserDataOrNull(key);
        return value != null ? value : "";
    }

    /** The account's own data: it exists only while an account is signed in. */
    public static String getUserData2(String key) throws PosAccountNotExistsException {
        if (getInstance() == null) {
            throw new PosAccountNotExistsException();
        }
        return getUserDataOrNull(key);
    }

    /** Stores the value and tells the observers of the credentials. */
    public static void setUserData(String key, String value) {
        setUserDataQuietly(key, value);
        NotificationCenter.getInstance().postNotification(NotificationCenter.credentialsChanged, key);
    }

    public static void setUserData2(String key, String value) throws PosAccountNotExistsException {
        if (getInstance() == null) {
            throw new PosAccountNotExistsException();
        }
        setUserData(key, value);
    }

    public static void setUserDataQuietly(String key, String value) {
        if (value == null) {
            preferences().edit().remove(USER_DATA_PREFIX + key).apply();
        } else {
            preferences().edit().putString(USER_DATA_PREFIX + key, value).apply();
        }
    }
}

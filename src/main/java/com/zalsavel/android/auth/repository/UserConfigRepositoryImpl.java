/*
 * Supplies the user config from three layers: an in-memory field, a JSON copy in
 * SharedPreferences, and the ApiService. getUserConfig tries these layers in that order.
 * syncUserConfig compares the stored copy with the server's revisit hashes and refetches when they
 * differ. Both methods put any successful config into the cache field. loadFromService is the one
 * path that saves fetched configs to preferences, and setUserConfig saves a caller's config
 * through the mapper's inverse. The constructor first moves any payload from the legacy
 * preferences file into the current one, so every later read sees the migrated data.
 */
package com.zalsavel.android.auth.repository;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavel.android.auth.ClientDataProvider;
import com.zalsavel.android.auth.ExtensionsKt;
import com.zalsavel.android.auth.Result;
import com.zalsavel.android.auth.ResultKt;
import com.zalsavel.android.auth.dto.RevisitDto;
import com.zalsavel.android.auth.dto.RevisitResponsePayload;
import com.zalsavel.android.auth.dto.UserConfigDto;
import com.zalsavel.android.auth.dto.UserConfigResponsePayload;
import com.zalsavel.android.auth.model.UserConfigImpl;
import com.zalsavel.android.auth.model.mapper.UserConfigMapper;
import com.zalsavel.android.auth.services.ApiService;
import com.zalsavel.android.json.Json;
import com.zalsavel.android.json.ObjectSerializer;
import com.zalsavel.android.net.Response;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Reflection;

@SuppressLint("ApplySharedPref")
public final class UserConfigRepositoryImpl implements UserConfigRepository {
    /**
     * Old preferences file; only migrate reads it.
     */
    private final static String LEGACY_PREFS_USER_CONFIG = "profileData.prefs";
    private final static String PREFS_USER_CONFIG = "com.zalsavel.android.auth.UserConfig";
    /**
     * Both files use the same key, so migrate moves the value without renaming it.
     */
    private final static String PREF_KEY_USER_CONFIG = "CONFIG_PAYLOAD";

    private final ClientDataProvider clientDataProvider;
    private final ApiService apiService;
    private final SharedPreferences preferences;
    private final SharedPreferences legacyPreferences;
    private final UserConfigMapper userConfigMapper;
    private final Json jsonDeserializer;

    /**
     * Last config returned successfully by getUserConfig or syncUserConfig. It is null until then
     * and after deleteUserConfig, and setUserConfig does not update it.
     */
    private UserConfigImpl cache;

    public UserConfigRepositoryImpl(
            Context context,
            ClientDataProvider clientDataProvider,
            ApiService apiService,
            SharedPreferences preferences,
            SharedPreferences legacyPreferences,
            UserConfigMapper userConfigMapper,
            Json jsonDeserializer) {
        this.clientDataProvider = clientDataProvider;
        this.apiService = apiService;
        this.preferences = preferences;
        this.legacyPreferences = legacyPreferences;
        this.userConfigMapper = userConfigMapper;
        this.jsonDeserializer = jsonDeserializer;

        // Runs before any read, so a payload stored only in the legacy file is already under the
        // current file's key.
        migrate();
    }

    public UserConfigRepositoryImpl(Context context,
                                    ClientDataProvider clientDataProvider,
                                    ApiService apiService) {
        this(context,
             clientDataProvider,
             apiService,
             context.getSharedPreferences(PREFS_USER_CONFIG, Context.MODE_PRIVATE),
             context.getSharedPreferences(LEGACY_PREFS_USER_CONFIG, Context.MODE_PRIVATE),
             new UserConfigMapper(),
             Json.factory.create());
    }

    /**
     * Stores the DTO form, which loadFromPrefs reads back and maps. Using commit makes the write
     * synchronous.
     */
    private void saveUserConfig(UserConfigDto userConfigDto) throws IllegalAccessException {
        preferences.edit()
                   .putString(PREF_KEY_USER_CONFIG,
                              ObjectSerializer.DEFAULT.serialize(userConfigDto))
                   .commit();
    }

    /**
     * True only if the revisit payload carries both hashes and either one differs from the stored
     * config. A missing payload or hash means no refresh. For example, stored hashes (u1, t1)
     * against server hashes (u1, t2) give true.
     */
    private boolean shouldRefresh(UserConfigImpl userConfig, RevisitDto dto) {
        return null != dto &&
               null != dto.getTransactionConfigHash() &&
               null != dto.getUserInfoHash() &&
               (
                       !dto.getUserInfoHash().equals(userConfig.getUserInfoHash()) ||
                       !dto.getTransactionConfigHash().equals(userConfig.getTransactionConfigHash()));
    }

    /**
     * Returns null when the key is absent. getUserConfig treats that as a miss, and syncUserConfig
     * treats it as not logged in.
     */
    private UserConfigImpl loadFromPrefs() {
        String userConfigJson = preferences.getString(PREF_KEY_USER_CONFIG, null);
        if (null != userConfigJson) {
            return userConfigMapper.map((UserConfigDto) jsonDeserializer.fromJson(userConfigJson,
                    Reflection.getOrCreateKotlinClass(UserConfigDto.class)));
        }
        return null;
    }

    private Result<UserConfigImpl> loadFromService() {
        Result<Response<UserConfigResponsePayload>> networkResult =
                apiService.getConfigData(clientDataProvider.getClientInfo());
        // Starts as the network result, so a network Failure is returned unchanged.
        Result result = networkResult;
        try {
            if (networkResult instanceof Result.Success) {
                Response response = (Response) ((Result.Success) networkResult).getData();
                UserConfigResponsePayload body = (UserConfigResponsePayload) response.getBody();

                if (null != body) {
                    UserConfigDto tempUserConfig = body.getPayload();

                    // Only a non-null payload is saved; it is then mapped to the domain model for
                    // the caller.
                    if (null != tempUserConfig) {
                        saveUserConfig(tempUserConfig);
                        return ResultKt.asResult(userConfigMapper.map(tempUserConfig));
                    }
                }
                // No payload in the response: turn the response into a failure
                result = (Result) ResultKt.asResult((Throwable) ExtensionsKt.toException(response));
            } else if (!(networkResult instanceof Result.Failure)) {
                // Only Success and Failure are expected; any other subtype is turned into a
                // Failure by the catch below.
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            // Errors from saving, mapping or conversion, including the IllegalAccessException
            // saveUserConfig can throw, come back as a Failure instead of propagating.
            result = (Result) new Result.Failure(e);
        }
        return result;
    }

    private void migrate() {
        String payload = legacyPreferences.getString(PREF_KEY_USER_CONFIG, null);
        // Moves the value only when one exists. apply writes to disk later, but it updates the
        // in-memory preferences at once, so reads right after see the new value.
        if (null != payload) {
            legacyPreferences.edit()
                             .remove(PREF_KEY_USER_CONFIG)
                             .apply();

            preferences.edit()
                       .putString(PREF_KEY_USER_CONFIG, payload)
                       .apply();
        }
    }

    @Override
    public void setUserConfig(UserConfigImpl userConfig) throws IllegalAccessException {
        // inverseMap turns the domain model back into the DTO shape that loadFromPrefs expects.
        saveUserConfig(userConfigMapper.inverseMap(userConfig));
    }

    @Override
    public Result<UserConfigImpl> getUserConfig() {
        Result<UserConfigImpl> result = null;

        // The preferences file is read only when the memory cache is empty.
        if (null != cache) {
            result = ResultKt.asResult(cache);
        } else  {
            UserConfigImpl loadFromPrefs = loadFromPrefs();
            if (null != loadFromPrefs) {
                result = ResultKt.asResult(loadFromPrefs);
            }
        }

        // Goes to the network only when neither cache held a value; a successful fetch is also
        // saved to preferences by loadFromService.
        if (null == result) {
            result = loadFromService();
        }

        try {
            if (result instanceof Result.Success) {
                // Any success, including one read from preferences, becomes the memory cache, so
                // later calls skip storage.
                cache = (UserConfigImpl) ((Result.Success) result).getData();
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = (Result) new Result.Failure(e);
        }
        return result;
    }

    @Override
    public Result<UserConfigImpl> syncUserConfig(boolean forceRefresh) {
        // The stored copy doubles as the logged-in check: with none, the method fails without any
        // network call.
        UserConfigImpl loaded = loadFromPrefs();
        if (null == loaded) {
            return (Result) ResultKt.asResult((Throwable) new IllegalStateException("User is not logged in"));
        }

        Result<UserConfigImpl> newConfig;

        // A forced refresh skips the revisit check and always fetches the full config.
        if (forceRefresh) {
            newConfig = loadFromService();
        } else {
            Result<Response<RevisitResponsePayload>> networkResult =
                    apiService.revisit(clientDataProvider.getClientInfo());
            // Stays as the revisit result only if that call failed; the Success branch below
            // replaces it.
            newConfig = (Result) networkResult;

            try {
                if (networkResult instanceof Result.Success) {
                    Response response = (Response) ((Result.Success) networkResult).getData();
                    RevisitResponsePayload payload = (RevisitResponsePayload) response.getBody();

                    // A missing body or payload passes null, which keeps the stored copy.
                    if (shouldRefresh(loaded, null != payload ? payload.getPayload() : null)) {
                        newConfig = loadFromService();
                    } else {
                        // Matching hashes return the stored config without a full fetch.
                        newConfig = ResultKt.asResult(loaded);
                    }
                } else if (!(networkResult instanceof Result.Failure)) {
                    throw new NoWhenBranchMatchedException();
                }
            } catch (Exception e) {
                newConfig = (Result) new Result.Failure(e);
            }
        }

        try {
            if (newConfig instanceof Result.Success) {
                // A success from any branch refreshes the memory cache, and a failure leaves the
                // previous cache in place.
                cache = (UserConfigImpl) ((Result.Success) newConfig).getData();
            } else if (!(newConfig instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            newConfig = (Result) new Result.Failure(e);
        }

        return newConfig;
    }

    @Override
    public void deleteUserConfig() {
        // Clearing memory and storage together makes the next getUserConfig fall through to the
        // network.
        cache = null;
        preferences.edit().remove(PREF_KEY_USER_CONFIG).commit();
    }
}

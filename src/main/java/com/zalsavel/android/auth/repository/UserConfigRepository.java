package com.zalsavel.android.auth.repository;

import android.content.Context;

import com.zalsavel.android.auth.ClientDataProvider;
import com.zalsavel.android.auth.Result;
import com.zalsavel.android.auth.model.UserConfigImpl;
import com.zalsavel.android.auth.services.ApiService;

/**
 * Configuration data loaded after login should be stored using this class
 */
public interface UserConfigRepository {
    Companion Companion = new Companion();

    /**
     * Returns the user config.
     * Will use cache in several places, in order:
     * - Memory cache (will be wiped on process death)
     * - SharedPreference cache
     * - Network (stores the retrieved values in the above caches)
     *
     * @return Network or cached user config
     */
    Result<UserConfigImpl> getUserConfig();

    /**
     * Refresh the stored user config data. Fails if no user config is stored.
     *
     * @param force If true, always refresh data from network, otherwise only refresh if needed
     */
    Result<UserConfigImpl> syncUserConfig(boolean force);

    /**
     * Delete the data from cache.
     * Use when the user is logging out
     */
    void deleteUserConfig();

    /**
     * Writes persistent storage only; an already loaded in-memory copy is not replaced.
     */
    void setUserConfig(UserConfigImpl userConfig) throws IllegalAccessException;

    final class Companion {
        private Companion() {}

        public final UserConfigRepository create(Context context,
                                                 ClientDataProvider clientDataProvider,
                                                 ApiService apiService) {
            // Each new repository moves any config left in the legacy file into the current file
            // on construction.
            return new UserConfigRepositoryImpl(context, clientDataProvider, apiService);
        }
    }
}

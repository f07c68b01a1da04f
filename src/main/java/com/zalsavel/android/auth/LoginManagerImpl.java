/*
 * Implements LoginManager by chaining three collaborators: AuthUriManager supplies a stored
 * AuthUri, TokenManager obtains OAuth tokens, and UserConfigRepository fetches the user config
 * that, together with the tokens, forms the AuthData result. Each method threads one Result
 * variable through a row of try blocks. A Success is replaced by the next step's Result, a Failure
 * is carried through untouched, and any exception thrown inside a block becomes a Failure holding
 * it. Both login methods wipe stored tokens and user config first and call logout when a step
 * fails, whereas switchAccount tries to put the previous tokens and config back.
 */
package com.zalsavel.android.auth;

import com.zalsavel.android.auth.model.AuthData;
import com.zalsavel.android.auth.model.OAuthTokens;
import com.zalsavel.android.auth.model.UserConfigImpl;
import com.zalsavel.android.auth.repository.UserConfigRepository;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

public final class LoginManagerImpl implements LoginManager {
    private final TokenManager tokenManager;
    private final AuthUriManager authUriManager;
    private final UserConfigRepository userConfigRepository;

    public LoginManagerImpl(TokenManager tokenManager, AuthUriManager authUriManager,
                            UserConfigRepository userConfigRepository) {
        Intrinsics.checkParameterIsNotNull(tokenManager, "tokenManager");
        Intrinsics.checkParameterIsNotNull(authUriManager, "authUriManager");
        Intrinsics.checkParameterIsNotNull(userConfigRepository, "userConfigRepository");

        this.tokenManager = tokenManager;
        this.authUriManager = authUriManager;
        this.userConfigRepository = userConfigRepository;
    }

    /**
     * Clears tokens and the stored user config but leaves authUriManager alone, unlike logout. The
     * code-based login calls this rather than logout before it reads the login uri from
     * authUriManager, so that manager is not cleared at that point.
     */
    private void clearTokensAndUserData() {
        tokenManager.clear();
        userConfigRepository.deleteUserConfig();
    }

    /**
     * Password login. Tokens and user data from an earlier session are removed before new ones are
     * requested. scope and installationId are not null-checked and go straight to the token
     * manager.
     */
    @Override
    public Result<AuthData> login(String username, String password, String scope,
                                  String installationId) {
        Intrinsics.checkParameterIsNotNull(username, "username");
        Intrinsics.checkParameterIsNotNull(password, "password");

        clearTokensAndUserData();

        // If this is a Failure, the next block skips the user config fetch. The Failure then
        // reaches the cleanup block unchanged, which calls logout.
        Result result = tokenManager.getTokensFromCredentials(username, password, scope, installationId);

        try {
            if (result instanceof Result.Success) {
                OAuthTokens tokens = (OAuthTokens) ((Result.Success) result).getData();
                // The config is fetched only once tokens exist. result is reused, so from here it
                // holds the config Result, and on Success it becomes AuthData pairing the tokens
                // with that config.
                result = userConfigRepository.getUserConfig();
                try {
                    if (result instanceof Result.Success) {
                        UserConfigImpl userConfig = (UserConfigImpl) ((Result.Success) result).getData();
                        result = new Result.Success<>(new AuthData(tokens, userConfig));
                    } else if (!(result instanceof Result.Failure)) {
                        throw new NoWhenBranchMatchedException();
                    }
                } catch (Exception e) {
                    result = new Result.Failure(null, e, 1, null);
                }
            } else if (!(result instanceof Result.Failure)) {
                // A Result that is neither Success nor Failure throws here, and the catch below
                // turns it into a Failure, so callers only get one of the two back.
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        // Cleanup pass: any Failure triggers logout. If logout itself throws, its exception
        // replaces the original Failure in the returned result.
        try {
            if (!(result instanceof Result.Success)) {
                if (!(result instanceof Result.Failure)) {
                    throw new NoWhenBranchMatchedException();
                }
                ((Result.Failure) result).getThrowable();
                // We failed to log in. Logout to delete user data and tokens.
                logout();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        return result;
    }

    /**
     * Authorization-code login. The order is: clear tokens and user data, rebuild the login
     * AuthUri from decodedState's location and scopes, exchange code and state for tokens, and
     * fetch the user config. Then it either calls logout on failure or deletes the stored login
     * uri on success.
     */
    @Override
    public Result<AuthData> login(String code, String state, AuthUri.State decodedState) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        Intrinsics.checkParameterIsNotNull(state, "state");
        Intrinsics.checkParameterIsNotNull(decodedState, "decodedState");

        clearTokensAndUserData();

        // A Failure here skips both the token exchange and the user config fetch and goes straight
        // to the logout pass.
        Result result = authUriManager.getLoginUri(decodedState.getLocation(), decodedState.getScopes(),
                null);

        try {
            if (result instanceof Result.Success) {
                AuthUri authUri = (AuthUri) ((Result.Success) result).getData();
                result = tokenManager.getTokensFromCode(authUri, code, state);
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        // Same tokens-then-config step as the password login, with result threaded the same way.
        try {
            if (result instanceof Result.Success) {
                OAuthTokens tokens = (OAuthTokens) ((Result.Success) result).getData();
                result = userConfigRepository.getUserConfig();
                try {
                    if (result instanceof Result.Success) {
                        UserConfigImpl userConfig = (UserConfigImpl) ((Result.Success) result).getData();
                        result = new Result.Success<>(new AuthData(tokens, userConfig));
                    } else if (!(result instanceof Result.Failure)) {
                        throw new NoWhenBranchMatchedException();
                    }
                } catch (Exception e) {
                    result = new Result.Failure(null, e, 1, null);
                }
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        // On failure the full logout also clears authUriManager, so the stored login uri does not
        // survive a failed code login.
        try {
            if (!(result instanceof Result.Success)) {
                if (!(result instanceof Result.Failure)) {
                    throw new NoWhenBranchMatchedException();
                }
                ((Result.Failure) result).getThrowable();
                // We failed to log in. Logout to delete user data and tokens.
                logout();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        // At this point we are logged in. Login uri can now safely be deleted.
        try {
            // Reached with Success only if every earlier step succeeded and logout was not called.
            // If deleting the login uri throws, the call reports a Failure even though tokens and
            // user config are already stored.
            if (result instanceof Result.Success) {
                authUriManager.deleteLoginUri();
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        // Returns Success with AuthData, or the Failure from the first step that failed.
        return result;
    }

    /**
     * Switches the active session to the one behind refreshToken. It first snapshots the current
     * default tokens and refresh token so they can be restored if the switch fails.
     */
    @Override
    public Result<AuthData> switchAccount(String refreshToken) {
        Intrinsics.checkParameterIsNotNull(refreshToken, "refreshToken");

        // Get the old login details.
        OAuthTokens oldOAuthTokens = tokenManager.getDefaultTokens();

        // A null value means there is no current session to save. The pair below then becomes
        // (null, null), which turns off both restore steps, and nothing is cleared before the new
        // tokens are requested.
        String oldRefreshToken = tokenManager.getRefreshToken();

        Result result;

        // Fetch the old user config and clear remaining tokens and user data.
        if (oldRefreshToken != null) {
            // If reading the old config fails, that Failure skips the whole switch and is
            // returned, and refreshToken is never used.
            result = userConfigRepository.getUserConfig();
            try {
                if (result instanceof Result.Success) {
                    UserConfigImpl userConfig = (UserConfigImpl) ((Result.Success) result).getData();
                    // Storage is wiped only after the old config was read successfully, so the
                    // pair keeps the config that is about to be deleted.
                    clearTokensAndUserData();
                    result = new Result.Success<>(TuplesKt.to(userConfig, oldRefreshToken));
                } else if (!(result instanceof Result.Failure)) {
                    throw new NoWhenBranchMatchedException();
                }
            } catch (Exception e) {
                result = new Result.Failure(null, e, 1, null);
            }

        } else {
            // asResult rejects only a null argument. The Pair object itself is non-null even with
            // both halves null, so this is always a Success.
            result = ResultKt.asResult(TuplesKt.to(null, null));
        }

        try {
            if (result instanceof Result.Success) {
                Pair it = (Pair) ((Result.Success) result).getData();
                UserConfigImpl oldUserConfig = (UserConfigImpl) it.component1();
                // This holds the refresh token read at the start of the call, oldRefreshToken, or
                // null.
                String newRefreshToken = (String) it.component2();

                // Get the tokens from the new refresh token.
                result = tokenManager.getTokensFromRefreshToken(refreshToken);
                // From here result belongs to the new session: tokens from refreshToken, then the
                // user config, combined into AuthData on Success.
                try {
                    if (result instanceof Result.Success) {
                        OAuthTokens newOAuthTokens = (OAuthTokens) ((Result.Success) result).getData();
                        // Fetch the new user data.
                        result = userConfigRepository.getUserConfig();
                        try {
                            if (result instanceof Result.Success) {
                                UserConfigImpl userConfigImpl = (UserConfigImpl) ((Result.Success) result).getData();
                                result = new Result.Success<>(new AuthData(newOAuthTokens, userConfigImpl));
                            } else if (!(result instanceof Result.Failure)) {
                                throw new NoWhenBranchMatchedException();
                            }
                        } catch (Exception e) {
                            result = new Result.Failure(null, e, 1, null);
                        }
                    } else if (!(result instanceof Result.Failure)) {
                        throw new NoWhenBranchMatchedException();
                    }
                } catch (Exception e) {
                    result = new Result.Failure(null, e, 1, null);
                }

                // Something went wrong, set old tokens again.
                try {
                    // Rollback runs on any Failure from the new session. Example:
                    // getTokensFromRefreshToken fails while a session existed. The old tokens are
                    // added back with false as the second argument, or placeholder tokens around
                    // the old refresh token if getDefaultTokens returned null. The old user config
                    // is stored again, and the returned result stays the Failure.
                    if (!(result instanceof Result.Success)) {
                        if (!(result instanceof Result.Failure)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        ((Result.Failure) result).getThrowable();
                        // The placeholder tokens carry a null first argument, an expiry 1000 ms
                        // before the current time and an empty list.
                        if (newRefreshToken != null) {
                            // Set old tokens again or a new set of tokens with the same refresh token as before.
                            // We can't be sure that there exists OAuth tokens so we need to set dummy tokens with
                            // the same refresh token.
                            tokenManager.addTokens(oldOAuthTokens != null ? oldOAuthTokens : new OAuthTokens(null,
                                    newRefreshToken, new java.util.Date(System.currentTimeMillis() - 1000), java.util.Collections.emptyList()), false);
                        }

                        if (oldUserConfig != null) {
                            // Set old user config again.
                            userConfigRepository.setUserConfig(oldUserConfig);
                        }
                    }
                } catch (Exception e) {
                    result = new Result.Failure(null, e, 1, null);
                }
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        // Returns Success with the new AuthData, or a Failure from the old config read, the new
        // token or config fetch, or the rollback.
        return result;
    }

    /**
     * Code exchange and user config fetch as in the code login, but nothing is cleared first and
     * logout is never called, so a failed verify does not wipe the session here. Only a full
     * Success deletes the stored verify uri.
     */
    @Override
    public Result<AuthData> verify(String code, String state, AuthUri.State decodedState) {
        Intrinsics.checkParameterIsNotNull(code, "code");
        Intrinsics.checkParameterIsNotNull(state, "state");
        Intrinsics.checkParameterIsNotNull(decodedState, "decodedState");

        // A Failure here passes through both later blocks unchanged and is returned as it is.
        Result result = authUriManager.getVerifyUri(decodedState.getLocation(), decodedState.getScopes());

        try {
            if (result instanceof Result.Success) {
                AuthUri authUri = (AuthUri) ((Result.Success) result).getData();
                result = tokenManager.getTokensFromCode(authUri, code, state);
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        try {
            if (result instanceof Result.Success) {
                OAuthTokens tokens = (OAuthTokens) ((Result.Success) result).getData();
                result = userConfigRepository.getUserConfig();
                try {
                    if (result instanceof Result.Success) {
                        UserConfigImpl userConfig = (UserConfigImpl) ((Result.Success) result).getData();
                        result = new Result.Success<>(new AuthData(tokens, userConfig));
                    } else if (!(result instanceof Result.Failure)) {
                        throw new NoWhenBranchMatchedException();
                    }
                } catch (Exception e) {
                    result = new Result.Failure(null, e, 1, null);
                }
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        try {
            if (result instanceof Result.Success) {
                // If this delete throws, the verify is reported as a Failure although tokens and
                // config were already fetched.
                authUriManager.deleteVerifyUri();
            } else if (!(result instanceof Result.Failure)) {
                throw new NoWhenBranchMatchedException();
            }
        } catch (Exception e) {
            result = new Result.Failure(null, e, 1, null);
        }

        return result;
    }

    /**
     * The login methods call this when any step fails. It adds authUriManager.clear to the token
     * and user config reset.
     */
    @Override
    public void logout() {
        authUriManager.clear();
        clearTokensAndUserData();
    }
}

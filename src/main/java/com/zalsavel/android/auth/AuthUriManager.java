/*
 * Declares how sign-in URIs are produced: getLoginUri and getVerifyUri return a Result wrapping an
 * AuthUri for an Activity class and scopes, with getLoginUri also taking a username. decodeState
 * turns a state string back into an AuthUri.State. deleteLoginUri, deleteVerifyUri and clear take
 * no arguments. The companion's create null-checks its four collaborators and builds an
 * AuthUriManagerImpl from them.
 */
package com.zalsavel.android.auth;

import android.app.Activity;

import com.zalsavel.android.auth.repository.AuthUriRepository;
import com.zalsavel.android.auth.repository.ServiceUriRepository;
import com.zalsavel.android.auth.repository.UserConfigRepository;

import com.zalsavel.android.json.ObjectSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public interface AuthUriManager {
    public static final AuthUriManager.Companion companion = Companion.INSTANCE;

    public void deleteLoginUri();

    public void deleteVerifyUri();

    public void clear();

    public Result<AuthUri.State> decodeState(String state);

    public Result<AuthUri> getLoginUri(KClass<? extends Activity> location, String[] scopes, String username);

    public Result<AuthUri> getVerifyUri(KClass<? extends Activity> location, String[] scopes);

    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final AuthUriManager create(ServiceUriRepository serviceUriRepository, AuthUriRepository authUriRepository, ClientDataProvider clientDataProvider, UserConfigRepository userConfigRepository) {

            Intrinsics.checkParameterIsNotNull(serviceUriRepository, "serviceUriRepository");
            Intrinsics.checkParameterIsNotNull(authUriRepository, "authUriRepository");
            Intrinsics.checkParameterIsNotNull(clientDataProvider, "clientDataProvider");
            Intrinsics.checkParameterIsNotNull(userConfigRepository, "userConfigRepository");
            // The serializer always comes from ObjectSerializer.DEFAULT, never from the caller.
            return new AuthUriManagerImpl(serviceUriRepository, authUriRepository, clientDataProvider, userConfigRepository, ObjectSerializer.DEFAULT.createSerializer());
        }
    }
}

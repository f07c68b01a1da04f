/*
 * Models an authorization request that becomes a browser URI and travels between Android
 * components as a Parcelable. The abstract base holds the shared request values and builds the
 * authorize URI. The Verify and Login subclasses fix the prompt to "verify" or "login" and add a
 * username query parameter, which Verify requires and Login leaves optional. Each subclass writes
 * its values to a Parcel in a fixed order and reads them back in the same order in its Parcel
 * constructor, so the two must change together. State groups an AuthUri subtype, an Activity class
 * and scopes.
 */
package com.zalsavel.android.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalsavel.android.annotations.ParameterName;
import com.zalsavel.android.net.HttpUrl;

import java.util.HashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

public abstract class AuthUri implements Parcelable {

    public static final Companion Companion = new Companion(null);
    private static final String PROMPT_LOGIN = "login";
    private static final String PROMPT_VERIFY = "verify";

    private final String baseUri;
    private final String clientId;
    /**
     * Joined with single spaces to form the scope query parameter.
     */
    private final String[] scopes;
    private final String state;
    private final String redirectUri;
    /**
     * Never placed in the browser URI, only parcelled; the URI carries codeChallenge with method
     * S256, as PKCE does.
     */
    private final String codeVerifier;
    private final String codeChallenge;
    private final Map<String, String> extras;
    /**
     * Supplied only by the subclass constructors and not parcelled, because each constructor sets
     * it again when it unparcels.
     */
    private final String prompt;

    /**
     * Private, so only the nested Verify and Login classes can extend AuthUri.
     */
    private AuthUri(String baseUri, String clientId, String[] scopes, String state, String redirectUri, String codeVerifier, String codeChallenge, Map<String, String> extras, String prompt) {
        this.baseUri = baseUri;
        this.clientId = clientId;
        this.scopes = scopes;
        this.state = state;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
        this.codeChallenge = codeChallenge;
        this.extras = extras;
        this.prompt = prompt;
    }

    public final String getBaseUri() {
        return this.baseUri;
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final String[] getScopes() {
        return this.scopes;
    }

    public final String getState() {
        return this.state;
    }

    public final String getRedirectUri() {
        return this.redirectUri;
    }

    public final String getCodeVerifier() {
        return this.codeVerifier;
    }

    public final String getCodeChallenge() {
        return this.codeChallenge;
    }

    public final Map<String, String> getExtras() {
        return this.extras;
    }

    public final String getPrompt() {
        return this.prompt;
    }

    /**
     * Uses a single space separator, no prefix or postfix and no limit (-1), so {"a","b"} gives "a
     * b" and an empty array gives "".
     */
    private final String getScopesString() {
        return ArraysKt.joinToString(this.scopes, " ", "", "", -1, "...", null);
    }

    /**
     * Rebuilds baseUri through HttpUrl with the path segment "authorize", then reparses the result
     * as an android Uri to append the fixed query parameters. Subclasses override this method to
     * add more parameters.
     */
    protected android.net.Uri.Builder browserUriBuilder() {
        Uri.Builder builder = Uri.parse(HttpUrl.Companion.parse(baseUri).newBuilder().pathSegments("authorize").build().getUrl()).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("state", state)
                .appendQueryParameter("scope", getScopesString())
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("code_challenge", codeChallenge)
                .appendQueryParameter("prompt", prompt)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("app", "izgo");

        // Extras are appended after the fixed parameters; appendQueryParameter adds rather than
        // replaces, so an extra key that matches a fixed one yields a second value.
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        Intrinsics.checkExpressionValueIsNotNull(builder, "Uri.parse(HttpUrl.parse(\u2026Parameter(key, value) } }");
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eight base values in the order the Parcel constructors read them, leaving out prompt.
     * A null parcel writes nothing.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel != null) {
            parcel.writeString(this.baseUri);
            parcel.writeString(this.clientId);
            parcel.writeStringArray(this.scopes);
            parcel.writeString(this.state);
            parcel.writeString(this.redirectUri);
            parcel.writeString(this.codeVerifier);
            parcel.writeString(this.codeChallenge);
            // Paired with readHashMap in the Parcel constructors.
            parcel.writeMap(this.extras);
        }
    }

    /**
     * Goes through the overridable builder, so Verify and Login instances include their username.
     */
    public final Uri getBrowserUri() {
        Uri uri = browserUriBuilder().build();
        Intrinsics.checkExpressionValueIsNotNull(uri, "browserUriBuilder().build()");
        return uri;
    }

    /**
     * Makes unparcelling fail with IllegalArgumentException when a required value reads back as
     * null.
     */
    private static <T> T required(T value) {
        if (value == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        } else {
            return value;
        }
    }

    /**
     * Null-checks the parcel inside the first argument; Java evaluates arguments left to right, so
     * the check runs before any other read.
     */
    private static Parcel parcelOf(Parcel parcel) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        return parcel;
    }

    // Falls back to an empty map when the parcel holds no extras.
    @SuppressWarnings("unchecked")
    private static Map<String, String> extrasOf(HashMap map) {
        // instanceof is false only for null, which is replaced by Kotlin's read-only empty map.
        Map<String, String> extras = (Map<String, String>)(!(map instanceof Map) ? null : map);
        if (extras == null) {
            extras = MapsKt.emptyMap();
        }

        return extras;
    }

    /**
     * Holds an AuthUri subtype, an Activity class and scopes, all null-checked;
     * AuthUriManager.decodeState returns one inside a Result.
     */
    public static final class State {
        private final KClass<? extends AuthUri> type;
        private final KClass<? extends Activity> location;
        private final String[] scopes;

        public State(@ParameterName(name = "type") KClass<? extends AuthUri> type, @ParameterName(name = "location") KClass<? extends Activity> location, @ParameterName(name = "scopes") String[] scopes) {
            Intrinsics.checkParameterIsNotNull(type, "type");
            Intrinsics.checkParameterIsNotNull(location, "location");
            Intrinsics.checkParameterIsNotNull(scopes, "scopes");

            this.type = type;
            this.location = location;
            this.scopes = scopes;
        }

        public final KClass<? extends AuthUri> getType() {
            return this.type;
        }

        public final KClass<? extends Activity> getLocation() {
            return this.location;
        }

        public final String[] getScopes() {
            return this.scopes;
        }
    }

    /**
     * Fixes the prompt to "verify" and requires a non-null username, which every browser URI then
     * carries.
     */
    public static final class Verify extends AuthUri {

        public static final Verify.CREATOR CREATOR = new Verify.CREATOR();
        private final String username;

        public final String getUsername() {
            return this.username;
        }

        public Verify(@ParameterName(name = "baseUri") String baseUri, @ParameterName(name = "clientId") String clientId, @ParameterName(name = "scopes") String[] scopes, @ParameterName(name = "state") String state, @ParameterName(name = "redirectUri") String redirectUri, @ParameterName(name = "codeVerifier") String codeVerifier, @ParameterName(name = "codeChallenge") String codeChallenge, @ParameterName(name = "extras") Map<String, String> extras, @ParameterName(name = "username") String username) {
            // The call to super must come first, so the null checks below run after the base
            // fields are set; a null argument still throws before the object is returned.
            super(baseUri, clientId, scopes, state, redirectUri, codeVerifier, codeChallenge, extras, "verify");

            Intrinsics.checkParameterIsNotNull(baseUri, "baseUri");
            Intrinsics.checkParameterIsNotNull(clientId, "clientId");
            Intrinsics.checkParameterIsNotNull(scopes, "scopes");
            Intrinsics.checkParameterIsNotNull(state, "state");
            Intrinsics.checkParameterIsNotNull(redirectUri, "redirectUri");
            Intrinsics.checkParameterIsNotNull(codeVerifier, "codeVerifier");
            Intrinsics.checkParameterIsNotNull(codeChallenge, "codeChallenge");
            Intrinsics.checkParameterIsNotNull(extras, "extras");
            Intrinsics.checkParameterIsNotNull(username, "username");

            this.username = username;
        }

        @Override
        protected android.net.Uri.Builder browserUriBuilder() {
            // Appended after the extras, so it comes last in the query.
            android.net.Uri.Builder builder = super.browserUriBuilder().appendQueryParameter("username", this.username);
            Intrinsics.checkExpressionValueIsNotNull(builder, "super.browserUriBuilder(\u2026ter(\"username\", username)");
            return builder;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The username is written after the base values, matching its last read in the Parcel
            // constructor.
            super.writeToParcel(parcel, flags);
            if (parcel != null) {
                parcel.writeString(this.username);
            }

        }

        public Verify(Parcel parcel) {
            // Reads in write order: baseUri, clientId, scopes, state, redirectUri, codeVerifier,
            // codeChallenge, extras, then username; only extras may come back empty instead of
            // failing.
            this(required(parcelOf(parcel).readString()), required(parcel.readString()), required(parcel.createStringArray()), required(parcel.readString()), required(parcel.readString()), required(parcel.readString()), required(parcel.readString()), extrasOf(parcel.readHashMap(ClassLoader.getSystemClassLoader())), required(parcel.readString()));
        }

        /**
         * Android finds this static field by the name CREATOR to rebuild a Verify from a Parcel.
         */
        public static final class CREATOR implements Creator<Verify> {
            private CREATOR() {
            }

            @Override
            public AuthUri.Verify createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                return new AuthUri.Verify(parcel);
            }

            @Override
            public AuthUri.Verify[] newArray(int size) {
                return new AuthUri.Verify[size];
            }
        }
    }

    /**
     * Like Verify, but with prompt "login" and a username that may be null: it is not
     * null-checked, not passed through required when unparcelled, and left out of the URI when
     * null.
     */
    public static final class Login extends AuthUri {

        public static final Login.CREATOR CREATOR = new Login.CREATOR();
        private final String username;

        public final String getUsername() {
            return this.username;
        }

        public Login(@ParameterName(name = "baseUri") String baseUri, @ParameterName(name = "clientId") String clientId, @ParameterName(name = "scopes") String[] scopes, @ParameterName(name = "state") String state, @ParameterName(name = "redirectUri") String redirectUri, @ParameterName(name = "codeVerifier") String codeVerifier, @ParameterName(name = "codeChallenge") String codeChallenge, @ParameterName(name = "extras") Map<String, String> extras, @ParameterName(name = "username") String username) {
            super(baseUri, clientId, scopes, state, redirectUri, codeVerifier, codeChallenge, extras, "login");

            Intrinsics.checkParameterIsNotNull(baseUri, "baseUri");
            Intrinsics.checkParameterIsNotNull(clientId, "clientId");
            Intrinsics.checkParameterIsNotNull(scopes, "scopes");
            Intrinsics.checkParameterIsNotNull(state, "state");
            Intrinsics.checkParameterIsNotNull(redirectUri, "redirectUri");
            Intrinsics.checkParameterIsNotNull(codeVerifier, "codeVerifier");
            Intrinsics.checkParameterIsNotNull(codeChallenge, "codeChallenge");
            Intrinsics.checkParameterIsNotNull(extras, "extras");

            this.username = username;
        }

        @Override
        protected android.net.Uri.Builder browserUriBuilder() {
            android.net.Uri.Builder builder;
            builder = super.browserUriBuilder();
            String username = this.username;
            if (username != null) {
                builder.appendQueryParameter("username", username);
            }

            return builder;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            if (parcel != null) {
                parcel.writeString(this.username);
            }

        }

        public Login(Parcel parcel) {
            // The final readString is not wrapped in required, so a null username survives the
            // parcel round trip.
            this(required(parcelOf(parcel).readString()), required(parcel.readString()), required(parcel.createStringArray()), required(parcel.readString()), required(parcel.readString()), required(parcel.readString()), required(parcel.readString()), extrasOf(parcel.readHashMap(ClassLoader.getSystemClassLoader())), parcel.readString());
        }

        /**
         * Android finds this static field by the name CREATOR to rebuild a Login from a Parcel.
         */
        public static final class CREATOR implements Creator<Login> {
            private CREATOR() {
            }

            @Override
            public AuthUri.Login createFromParcel(Parcel parcel) {
                Intrinsics.checkParameterIsNotNull(parcel, "parcel");
                return new AuthUri.Login(parcel);
            }

            @Override
            public AuthUri.Login[] newArray(int size) {
                return new AuthUri.Login[size];
            }
        }
    }

    /**
     * Holds no members; the static Companion field is created through the DefaultConstructorMarker
     * overload.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

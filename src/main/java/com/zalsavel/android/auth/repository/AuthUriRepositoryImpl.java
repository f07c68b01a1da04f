/*
 * Persists each AuthUri as JSON in a private SharedPreferences file, with one entry per concrete
 * class. Every method builds its entry key through getPrefKeyForType. A value saved from an
 * object's runtime class is therefore found again only by passing that same class to getAuthUri or
 * deleteAuthUri. Saves and deletes use commit, so the write reaches storage before the call
 * returns.
 */
package com.zalsavel.android.auth.repository;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavel.android.auth.AuthUri;
import com.zalsavel.android.json.Json;
import com.zalsavel.android.json.ObjectSerializer;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

/**
 * This class is responsible for saving/retrieving authUris
 */
@SuppressLint("ApplySharedPref")
public final class AuthUriRepositoryImpl implements AuthUriRepository {
    private final static String PREFS_AUTH_URI = "PREFS_AUTH_URI";
    private final static String AUTH_URI = "AUTH_URI";

    /**
     * The key is AUTH_URI, an underscore and the Java canonical name, so a class a.b.C gives
     * AUTH_URI_a.b.C. Local and anonymous classes have no canonical name, so their keys all end in
     * null.
     */
    private static String getPrefKeyForType(KClass<? extends AuthUri> clazz) {
        return AUTH_URI + "_" + JvmClassMappingKt.getJavaClass(clazz).getCanonicalName();
    }

    private final ObjectSerializer jsonSerializer;

    private final Json jsonDeserializer;

    private final SharedPreferences prefs;

    public AuthUriRepositoryImpl(Context context,
                                 ObjectSerializer jsonSerializer,
                                 Json jsonDeserializer,
                                 SharedPreferences prefs) {
        this.jsonSerializer = jsonSerializer;
        this.jsonDeserializer = jsonDeserializer;
        this.prefs = prefs;
    }

    /**
     * Defaults to the library's standard serializer and JSON reader and the private PREFS_AUTH_URI
     * preferences file.
     */
    public AuthUriRepositoryImpl(Context context) {
        this(context,
             ObjectSerializer.DEFAULT.createSerializer(),
             Json.factory.create(),
             context.getSharedPreferences(PREFS_AUTH_URI, Context.MODE_PRIVATE));
    }

    @Override
    @SuppressWarnings("unchecked")
    public AuthUri getAuthUri(KClass<? extends AuthUri> clazz) {
        String uri = prefs.getString(getPrefKeyForType(clazz), null);

        // A missing key gives null instead of an exception, so callers must handle the not-saved
        // case.
        if (null != uri) {
            return jsonDeserializer.fromJson(uri, clazz);
        }
        return null;
    }

    @Override
    public void saveAuthUri(AuthUri authUri) throws IllegalAccessException {
        // The key comes from the object's runtime class rather than a declared type, so a subclass
        // instance is stored under its own key.
        prefs.edit().putString(getPrefKeyForType(Reflection.getOrCreateKotlinClass(authUri.getClass())),
                               jsonSerializer.serialize(authUri)).commit();
    }

    @Override
    public void deleteAuthUri(KClass<? extends AuthUri> clazz) {
        // Removing a key that was never saved leaves the preferences unchanged.
        prefs.edit().remove(getPrefKeyForType(clazz)).commit();
    }
}

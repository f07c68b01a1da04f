// Stand-in for the binaryprefs library (not served by Maven Central): the preferences store, kept in
// the platform's SharedPreferences file of the same name.
package com.dalritia.binaryprefs;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public final class Preferences implements SharedPreferences {

    /**
     * Each call is handed straight to this platform SharedPreferences store, unlike the
     * binaryprefs library, which keeps each preference in its own files.
     */
    private final SharedPreferences store;

    Preferences(SharedPreferences store) {
        this.store = store;
    }

    @Override public Map<String, ?> getAll() { return store.getAll(); }
    @Override public String getString(String key, String defValue) { return store.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return store.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return store.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return store.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return store.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return store.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return store.contains(key); }
    @Override public Editor edit() { return store.edit(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { store.registerOnSharedPreferenceChangeListener(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { store.unregisterOnSharedPreferenceChangeListener(l); }
}

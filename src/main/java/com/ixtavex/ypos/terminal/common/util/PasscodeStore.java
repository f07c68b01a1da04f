/*
 * Keeps the lock flag, passcode salt and hash as static state and copies them to and from the
 * "user_config" shared preferences. The salt is stored as Base64 text. save and load run under one
 * shared lock, while passcodeInitialized is never written to preferences.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixtavex.ypos.terminal.common.application.Application;

@Deprecated
public class PasscodeStore {
    private static final Object lock = new Object();

    public static boolean locked;
    public static byte[] salt = new byte[0]; // store the passcode's salt
    public static String hash = ""; // store the passcode's hash

    public static boolean passcodeInitialized;

    public static void save() {
        synchronized (lock) {
            SharedPreferences.Editor editor = Application.getInstance().getSharedPreferences("user_config", Context.MODE_PRIVATE).edit();
            editor.putBoolean("appLocked", locked);
            // An empty salt is stored as an empty string, and load turns that back into an empty
            // array instead of decoding it.
            editor.putString("passcodeSalt", salt.length > 0 ? Base64.encodeToString(salt, Base64.DEFAULT) : "");
            editor.putString("passcodeHash", hash);
            editor.apply();
        }
    }

    public static void load() {
        synchronized (lock) {
            SharedPreferences config = Application.getInstance().getSharedPreferences("user_config", Context.MODE_PRIVATE);
            locked = config.getBoolean("appLocked", false);
            hash = config.getString("passcodeHash", "");

            String saltString = config.getString("passcodeSalt", "");
            if (saltString.length() > 0) {
                salt = Base64.decode(saltString, Base64.DEFAULT);
            } else {
                salt = new byte[0];
            }
        }
    }

    /**
     * Clears the in-memory values first and then saves them, so the stored passcode is replaced by
     * the cleared state.
     */
    public static void reset() {
        locked = false;
        hash = "";
        salt = new byte[0];
        passcodeInitialized = false;
        save();
    }
}

/*
 * Collects app and SDK identity once, in the constructor, from the Context's package information
 * and stores it in final fields. The user agent joins the app label, the version name and the
 * package name into a fixed template that ends in the SDK version. Each part first goes through
 * sanitize, which cuts it to its own length limit.
 */
package com.zalsavel.payments.android.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

final class AppInfoImpl implements AppInfo {

    private final String deviceId;
    private final String sdkVersion;
    private final String appId;
    private final String appVersion;
    private final String userAgent;

    public AppInfoImpl(Context context, String deviceId) {
        this.deviceId = deviceId;
        if ("1.8.9".length() == 0) {
            throw new AssertionError("Build is broken. Check that versionCode and versionName are properly set");
        }
        sdkVersion = "1.8.9";
        appId = context.getApplicationContext().getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw rethrow(e);
        }
        // A missing package or version name stops construction. NameNotFoundException escapes
        // unchecked through rethrow, and a null versionName raises AssertionError.
        if (packageInfo == null || packageInfo.versionName == null) {
            throw new AssertionError();
        }
        appVersion = packageInfo.versionName;
        // Falls back to the package name when there is no label.
        CharSequence applicationLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo);
        // A label "My App!", version "2.0" and package "com.example.app" give "My
        // App?/2.0(com.example.app) Android SDK/1.8.9".
        userAgent = String.format("%s/%s(%s) Android SDK/1.8.9",
                sanitize(applicationLabel != null ? applicationLabel : getAppId(), 48),
                sanitize(getAppVersion(), 12),
                sanitize(getAppId(), 64)
        );
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    // Keeps the last `limit` characters and replaces unsupported ones with '?'.
    private CharSequence sanitize(CharSequence sequence, int limit) {
        // Maps each character through CharSanitizer, then drops the first length minus limit
        // characters. A 50-character label with limit 48 keeps its last 48, and a shorter one is
        // kept whole. The -1 limit passed to joinToString means the "..." marker is never added.
        return SequencesKt.joinToString(
                SequencesKt.drop(SequencesKt.map(StringsKt.asSequence(sequence), CharSanitizer.INSTANCE),
                        Math.max(0, sequence.length() - limit)),
                "", "", "", -1, "...", null);
    }

    // Lets a checked exception through without declaring it, as a Kotlin constructor may.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

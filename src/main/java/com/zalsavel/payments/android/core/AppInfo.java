/*
 * Describes the host app and SDK through device id, versions, package id and user agent. Companion
 * is a two-argument function that builds the implementation from a Context and a device id.
 */
package com.zalsavel.payments.android.core;

import android.content.Context;

import kotlin.jvm.functions.Function2;

public interface AppInfo {
    Companion Companion = new Companion();

    String getDeviceId();

    String getSdkVersion();

    String getAppId();

    String getAppVersion();

    String getUserAgent();

    final class Companion implements Function2<Context, String, AppInfo> {
        private Companion() {}

        @Override
        public AppInfo invoke(Context context, String deviceId) {
            return new AppInfoImpl(context, deviceId);
        }
    }
}

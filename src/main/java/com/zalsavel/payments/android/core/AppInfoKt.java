/*
 * Holds the user-agent template and the length limits for app name, package and version.
 */
package com.zalsavel.payments.android.core;

public final class AppInfoKt {
    private static final String USER_AGENT_TEMPLATE = "%s/%s(%s) Android SDK/1.8.9";
    private static final int APP_NAME_LIMIT = 48;
    private static final int APP_PACKAGE_LIMIT = 64;
    private static final int APP_VERSION_LIMIT = 12;
}

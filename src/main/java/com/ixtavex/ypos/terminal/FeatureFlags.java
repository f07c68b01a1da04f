package com.ixtavex.ypos.terminal;

/**
 * These are boxed Boolean values, so they are not compile-time constants and are read when the
 * program runs.
 */
public final class FeatureFlags {

    // Feature flags
        public static final Boolean featureA = true;
        public static final Boolean featureB = true;
      public static final Boolean featureC = false;
        public static final Boolean featureD = false;
        public static final Boolean featureE = true;
        public static final Boolean featureF = true;
        public static final Boolean featureG = false;

    // The flags the app reads by name. Crash reporting, analytics and remote logging are outside
    // services this build does not reach; the offline cache and its fallback are on.
    public static final boolean crashReportingEnabled = false;
    public static final boolean crashlyticsAvailable = false;
    public static final boolean analyticsEnabled = false;
    public static final boolean httpLogging = false;
    public static final boolean logToCrashlytics = false;
    public static final boolean logToLogcat = true;
    public static final boolean offlineEnabled = true;
    public static final boolean offlineFallbackEnabled = true;
    public static final boolean testEnvironmentsEnabled = false;
    public static final boolean useLocalOrderService = false;
    public static final boolean cacheCashierShift = true;
}

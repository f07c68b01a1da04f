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
}

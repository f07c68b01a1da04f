// Stand-in for the binaryprefs library (not served by Maven Central): builds the named preferences
// store that the app reads at start-up, with only the members its callers use.
package com.dalritia.binaryprefs;

import android.content.Context;

public final class BinaryPreferencesBuilder {

    /** Receives the store's log lines. */
    public interface Logger {
        void log(String message);
    }

    private final Context context;
    private String name = "default";
    private Logger logger = message -> { };

    public BinaryPreferencesBuilder(Context context) {
        this.context = context;
    }

    public BinaryPreferencesBuilder name(String name) {
        this.name = name;
        return this;
    }

    public BinaryPreferencesBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public Preferences build() {
        logger.log("preferences '" + name + "' opened");
        return new Preferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}

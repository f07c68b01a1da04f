// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

/** Where and how much the SDK logs; this stand-in logs to logcat and keeps the settings only. */
public final class LogSetting {

    public enum LOGLEVEL { ERROR, DEBUG }

    private static LOGLEVEL level = LOGLEVEL.ERROR;
    private static String logDays = "";
    private static String logFileName = "";
    private static boolean logMode;
    private static String outputPath = "";

    private LogSetting() {
    }

    public static void setLevel(LOGLEVEL value) { level = value; }
    public static void setLogDays(String value) { logDays = value; }
    public static void setLogFileName(String value) { logFileName = value; }
    public static void setLogMode(boolean value) { logMode = value; }
    public static void setOutputPath(String value) { outputPath = value; }
}

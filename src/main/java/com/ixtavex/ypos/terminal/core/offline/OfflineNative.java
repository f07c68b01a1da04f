package com.ixtavex.ypos.terminal.core.offline;

/**
 * The library loads once, when the class is initialized; if it is missing, every use of this class
 * fails.
 */
public class OfflineNative {
    static {
        System.loadLibrary("yumapos-lib");
    }

    native String loadMenu(String request);
    native String calcOrder(String request);
    native String calcTest(String request);
    native String calculateTenderParams(String request);
    native String validateTenderParams(String request);
}

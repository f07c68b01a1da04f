// Stand-in for the iMin device SDK (com.imin.library.IminSDKManager), which no registry serves:
// counts the cash drawer kicks.
package com.imin.library;

public class IminSDKManager {
    public static int cashBoxOpenCount;

    public static void opencashBox() {
        cashBoxOpenCount++;
    }
}

/*
 * Holds one static VerificationHelper; its static initializer loads a class by name on first use,
 * which may register a helper through setHelper, and getHelper returns null until one is set.
 */
package com.ixtavex.ypos.terminal.common.verification;

import com.ixtavex.ypos.terminal.common.util.Utilities;

public class VerificationHelperHolder {
    private static VerificationHelper helper;

    static {
        Utilities.loadClass("com.taldetra.terminal.common.verification.JumioCustomerVerificationHelperAwakener");
    }

    public static VerificationHelper getHelper() {
        return helper;
    }

    /** The provider's helper, registered by the class loaded above. */
    public static void setHelper(VerificationHelper helper) {
        VerificationHelperHolder.helper = helper;
    }
}

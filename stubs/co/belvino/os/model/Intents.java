// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

import android.content.ComponentName;
import android.content.Intent;

/** The Belvino OS services, named by their components, and the intents that bind them. */
public final class Intents {
    public static final String BELVINO_OS_PACKAGE = "co.belvino.os";
    public static final String COMPONENT_BELVINO_BUSINESS_SERVICE = "co.belvino.os.services.v1.BelvinoBusinessService";
    public static final String COMPONENT_BELVINO_SESSION_SERVICE = "co.belvino.os.services.v1.BelvinoSessionService";
    public static final String COMPONENT_BELVINO_RECEIPT_PRINTING_SERVICE = "co.belvino.os.services.v1.BelvinoReceiptPrintingService";

    private Intents() {
    }

    public static Intent getComponentIntent(String component) {
        return new Intent().setComponent(new ComponentName(BELVINO_OS_PACKAGE, component));
    }
}

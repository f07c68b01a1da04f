// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.setting;

import com.pax.poslink.CommSetting;

/** Tells the SDK's listeners of new settings; the last ones are kept. */
public final class POSLinkCommSettingListenerManager {
    private static CommSetting current;

    private POSLinkCommSettingListenerManager() {
    }

    public static void handle(CommSetting setting) {
        current = setting;
    }

    public static CommSetting current() {
        return current;
    }
}

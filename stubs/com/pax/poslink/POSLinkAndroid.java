// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.setting.POSLinkCommSettingListenerManager;

/** Process-wide start of the SDK: keeps the application context and the first settings. */
public final class POSLinkAndroid {
    private static Context context;

    private POSLinkAndroid() {
    }

    public static void init(Context appContext, CommSetting setting) {
        context = appContext.getApplicationContext();
        POSLinkCommSettingListenerManager.handle(setting);
    }
}

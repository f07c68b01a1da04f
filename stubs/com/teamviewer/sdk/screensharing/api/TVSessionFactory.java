// Stand-in for the TeamViewer QuickSupport screen-sharing SDK (remote support): no remote support
// service is reached from here, so a session is never created and the caller is told so.
package com.teamviewer.sdk.screensharing.api;

import android.app.Activity;

public final class TVSessionFactory {
    private TVSessionFactory() {
    }

    /** No remote support service is reachable: creation fails at once. */
    public static void createTVSession(Activity activity, String token, TVSessionCreationCallback callback) {
        callback.onTVSessionCreationFailed(TVCreationError.SERVICE_NOT_AVAILABLE);
    }
}

// Stand-in for the TeamViewer QuickSupport screen-sharing SDK (remote support): no remote support
// service is reached from here, so a session is never created and the caller is told so.
package com.teamviewer.sdk.screensharing.api;

public interface TVSessionCreationCallback {
    void onTVSessionCreationSuccess(TVSession session);

    void onTVSessionCreationFailed(TVCreationError error);
}

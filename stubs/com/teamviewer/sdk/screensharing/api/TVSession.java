// Stand-in for the TeamViewer QuickSupport screen-sharing SDK (remote support): no remote support
// service is reached from here, so a session is never created and the caller is told so.
package com.teamviewer.sdk.screensharing.api;

public class TVSession {
    private TVSessionCallback callback;

    public void setTVSessionCallback(TVSessionCallback callback) {
        this.callback = callback;
    }

    public void start(TVSessionConfiguration configuration) {
        if (callback != null) {
            callback.onTVSessionEnd();
        }
    }
}

// Stand-in for the Star printer helper of the Elo adapter library over StarIO, which no registry serves.
// Connection events of the printer, in the order the helper reports them.
package com.jalmetro.miami.testapp.apiadapter.star;

public class StarPrinterCallback {
    public enum ConnectResult { SUCCESS, FAILURE, ALREADY_CONNECTED }

    public void onConnected(ConnectResult connectResult) {
    }

    public void onDisconnected() {
    }

    public void onPrinterImpossible() {
    }
}

/*
 * Listens for connection events and, on each disconnect, gives the owning PrinterConnection a new
 * retry thread and starts it.
 */
package com.starmicronics.printer;

class DisconnectListener implements ConnectionListener {
    final PrinterConnection owner;

    DisconnectListener(PrinterConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected(ConnectResult connectResult) {

    }

    @Override
    public void onDisconnected() {
        // Skips this when a retry thread already exists and reports that it is running.
        if (this.owner.connectRetryThread == null || !this.owner.connectRetryThread.isRunning()) {
            PrinterConnection printerConnection = this.owner;
            printerConnection.connectRetryThread = printerConnection.new ConnectRetryThread();
            this.owner.connectRetryThread.start();
        }
    }
}

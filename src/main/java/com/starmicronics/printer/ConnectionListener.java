/*
 * Callbacks for the outcome of a connection attempt, including a connection that was already open,
 * and for the later loss of the connection.
 */
package com.starmicronics.printer;

public interface ConnectionListener {
    enum ConnectResult {
        Success,
        Failure,
        AlreadyConnected
    }

    void onConnected(ConnectResult result);

    void onDisconnected();
}

/*
 * Runs the blocking connectPort(false) call off the caller's thread. It then posts a
 * ConnectSuccess or ConnectFailure task for the target listener to the manager's handler, so the
 * result is delivered on the handler's thread rather than this one.
 */
package com.starmicronics.printer;

class ConnectThread extends Thread {

    final PrinterConnection manager;
    final ConnectionListener target;

    ConnectThread(PrinterConnection manager, ConnectionListener target)
    {
        this.manager = manager;
        this.target = target;
    }

    @Override
    public void run() {
        if(manager.connectPort(false))
        {
            PrinterConnection.ConnectionEventTask eventTask = new PrinterConnection.ConnectionEventTask(PrinterConnection.ConnectionEventTask.ConnectEventType.ConnectSuccess, target);

            manager.handler.post(eventTask);
        }
        else
        {
            PrinterConnection.ConnectionEventTask eventTask = new PrinterConnection.ConnectionEventTask(PrinterConnection.ConnectionEventTask.ConnectEventType.ConnectFailure, target);

            manager.handler.post(eventTask);
        }
    }
}

/*
 * Tears down a printer connection on its own thread. It asks the retry thread (only when forced)
 * and the two monitors to stop, waits for each, then releases the port while holding the manager's
 * lock. For unforced disconnects it marks the printer and reader states Impossible according to
 * the mode and posts matching events. Then every state is reset to Invalid, the session is
 * cleared, and a Disconnect task for the target is posted last through the manager's handler.
 */
package com.starmicronics.printer;

import com.starmicronics.stario.StarIOPortException;

import java.util.Locale;

class DisconnectThread extends Thread {

    final PrinterConnection manager;
    final boolean forced;
    final ConnectionListener target;

    DisconnectThread(PrinterConnection manager, boolean forced, ConnectionListener target)
    {
        this.manager = manager;
        this.forced = forced;
        this.target = target;
    }

    @Override
    public void run()
    {
        boolean forced = this.forced;

        // The retry thread is stopped only on a forced disconnect; otherwise it is left alone.
        boolean fIsAutoStatusReceiverActive = false;

        if(forced && manager.connectRetryThread != null)
        {
            fIsAutoStatusReceiverActive = true;
        }

        boolean fIsBarcodeMonitorActive = (manager.barcodeMonitor != null);

        boolean fIsPrinterMonitorActive = (manager.printerMonitor != null);

        // All stop flags are set before any join, so the threads wind down together rather than
        // one after another.
        if(fIsAutoStatusReceiverActive)
        {
            manager.connectRetryThread.setRunning(false);
        }

        if(fIsBarcodeMonitorActive)
        {
            manager.barcodeMonitor.setRunning(false);
        }

        if(fIsPrinterMonitorActive)
        {
            manager.printerMonitor.setRunning(false);
        }

        if(fIsAutoStatusReceiverActive)
        {
            try
            {
                // An interrupted wait is ignored and the reference is cleared anyway.
                manager.connectRetryThread.join();
            }
            catch(InterruptedException e)
            {
            }

            manager.connectRetryThread = null;
        }

        if(fIsBarcodeMonitorActive)
        {
            try
            {
                manager.barcodeMonitor.join();
            }
            catch(InterruptedException e)
            {
            }

            manager.barcodeMonitor = null;
        }

        if(fIsPrinterMonitorActive)
        {
            manager.printerMonitor.setRunning(false);

            try
            {
                manager.printerMonitor.join();
            }
            catch(InterruptedException e)
            {
            }

            manager.printerMonitor = null;
        }

        // Releases the port.
        synchronized(manager)
        {
            // Done under the manager's monitor so that releasing and nulling the port is one step
            // for other code that synchronizes on the manager; a release failure is ignored.
            if(manager.port != null)
            {
                try
                {
                    com.starmicronics.stario.StarIOPort.releasePort(manager.port);
                }
                catch(StarIOPortException e)
                {
                }

                manager.port = null;
            }
        }

        // Runs only when the disconnect is not forced, the mode includes the printer and the state
        // is not already Impossible. The states become Impossible, a PrinterImpossible event is
        // posted, and notifyStatus runs while they still read Impossible.
        if((manager.mode == PrinterConnection.PrinterMode.Standard || manager.mode == PrinterConnection.PrinterMode.WithBarcodeReader)
            && (!forced)
            && (manager.printerState != PrinterConnection.PrinterState.Impossible))
        {
            manager.printerState = PrinterConnection.PrinterState.Impossible;

            manager.paperState = PrinterConnection.PaperState.Impossible;
            manager.coverState = PrinterConnection.CoverState.Impossible;
            manager.cashDrawerState = PrinterConnection.CashDrawerState.Impossible;

            PrinterConnection.PrinterEventTask eventTask = manager.new PrinterEventTask(PrinterConnection.PrinterEvent.PrinterImpossible);

            manager.handler.post(eventTask);

            manager.notifyStatus();
        }

        if((manager.mode == PrinterConnection.PrinterMode.WithBarcodeReader || manager.mode == PrinterConnection.PrinterMode.OnlyBarcodeReader)
                && (!forced)
                && (manager.barcodeReaderState != PrinterConnection.BarcodeReaderState.Impossible))
        {
            manager.barcodeReaderState = PrinterConnection.BarcodeReaderState.Impossible;

            PrinterConnection.PrinterEventTask eventTask = manager.new PrinterEventTask(PrinterConnection.PrinterEvent.BarcodeReaderImpossible);

            manager.handler.post(eventTask);
        }

        // Whatever happened above, every state ends as Invalid.
        manager.printerState = PrinterConnection.PrinterState.Invalid;
        manager.paperState = PrinterConnection.PaperState.Invalid;
        manager.coverState = PrinterConnection.CoverState.Invalid;
        manager.cashDrawerState = PrinterConnection.CashDrawerState.Invalid;

        manager.barcodeReaderState = PrinterConnection.BarcodeReaderState.Invalid;

        if((manager.portName.toLowerCase(Locale.ENGLISH).startsWith("") || manager.portName.toLowerCase(Locale.ENGLISH).startsWith("usb:")) && (!forced))
        {
            PrinterConnection.PrinterEventTask eventTask = manager.new PrinterEventTask(PrinterConnection.PrinterEvent.AccessoryDisconnect);

            manager.handler.post(eventTask);
        }

        // The session is cleared before the Disconnect task is posted, so it is already null when
        // the task is queued.
        manager.session = null;

        PrinterConnection.ConnectionEventTask eventTask = new PrinterConnection.ConnectionEventTask(PrinterConnection.ConnectionEventTask.ConnectEventType.Disconnect, target);

        manager.handler.post(eventTask);
    }
}

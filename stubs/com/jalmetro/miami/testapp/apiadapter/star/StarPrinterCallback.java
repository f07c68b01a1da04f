// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its caller (the app's Star printer connection), with only the members it uses. It drives the
// in-tree Star printer library (com.starmicronics.printer).
package com.jalmetro.miami.testapp.apiadapter.star;

import com.starmicronics.printer.ConnectionListener;
import com.starmicronics.printer.PrinterEventAdapter;

/** Hears the printer's connection and status events; each does nothing unless overridden. */
public class StarPrinterCallback extends PrinterEventAdapter implements ConnectionListener {

    @Override
    public void onConnected(ConnectResult result) {
    }

    @Override
    public void onDisconnected() {
    }
}

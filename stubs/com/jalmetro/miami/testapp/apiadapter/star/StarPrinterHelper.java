// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its caller (the app's Star printer connection), with only the members it uses. It drives the
// in-tree Star printer library (com.starmicronics.printer).
package com.jalmetro.miami.testapp.apiadapter.star;

import android.content.Context;
import android.util.Log;

import com.starmicronics.printer.ConnectionListener;
import com.starmicronics.printer.Printer;
import com.starmicronics.printer.PrinterConnection;
import com.starmicronics.printer.ProtocolFactory;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

/** One Star printer, reached through its port: connection, printing and the cutter. */
public final class StarPrinterHelper {

    /** Hears whether data reached the printer. */
    public interface SendCallback {
        void onSent(boolean success, String message);
    }

    /** The shared preference that names the printer port, such as TCP:127.0.0.1:9100. */
    public static final String PORT_PREFERENCE = "star_printer_port";

    public static final SendCallback defaultSendCallback =
            (success, message) -> Log.d("StarPrinterHelper", (success ? "sent" : "failed") + ": " + message);

    private static StarPrinterHelper instance;

    private final PrinterConnection connection;

    private StarPrinterHelper(String portName, Context context) {
        connection = new PrinterConnection(PrinterConnection.PrinterMode.Standard, portName, "", 10000, context);
    }

    public static synchronized StarPrinterHelper getInstance(String portName, Context context) {
        if (instance == null) {
            instance = new StarPrinterHelper(portName, context);
        }
        return instance;
    }

    /** The port set in the app's preferences; the built-in printer (USB) when none is set. */
    public static String getPrinterPortName(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(PORT_PREFERENCE, "USB:");
    }

    /**
     * Returns once the port is open (or the port timeout passed) and the callback has heard the
     * result: the caller prints right after connecting.
     */
    public void connect(StarPrinterCallback callback) {
        connection.setListener(callback);
        connection.connect(null);
        long end = System.currentTimeMillis() + 10000;
        while (connection.getPort() == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        callback.onConnected(connection.getPort() != null ? ConnectionListener.ConnectResult.Success
                : ConnectionListener.ConnectResult.Failure);
    }

    public void disconnect(StarPrinterCallback callback) {
        connection.disconnect(callback);
    }

    public void print(byte[] data, SendCallback callback) {
        send(data, callback);
    }

    public void cutPaper(SendCallback callback) {
        Printer builder = ProtocolFactory.create(ProtocolFactory.ProtocolType.StarLine);
        builder.cut(Printer.CutType.PartialCutWithFeed);
        send(builder.readStatus(), callback);
    }

    private void send(byte[] data, SendCallback callback) {
        StarIOPort port = connection.getPort();
        if (port == null) {
            callback.onSent(false, "printer not connected");
            return;
        }
        try {
            port.writePort(data, 0, data.length);
            callback.onSent(true, data.length + " bytes");
        } catch (StarIOPortException e) {
            callback.onSent(false, e.getMessage());
        }
    }
}

// Stand-in for the Star printer helper of the Elo adapter library over StarIO, which no registry serves.
// A simulated printer on one port: connect and disconnect answer through the callback, and what
// is printed and cut is kept in memory.
package com.jalmetro.miami.testapp.apiadapter.star;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarPrinterHelper {
    public interface SendCallback {
        void onStatus(boolean succeeded);
    }

    public static final SendCallback defaultSendCallback = succeeded -> { };
    private static final Map<String, StarPrinterHelper> helpers = new HashMap<>();

    public final String portName;
    public final List<String> printed = new ArrayList<>();
    private boolean connected;

    private StarPrinterHelper(String portName) {
        this.portName = portName;
    }

    public static String getPrinterPortName(Context context) {
        return "USB:";
    }

    public static synchronized StarPrinterHelper getInstance(String portName, Context context) {
        StarPrinterHelper helper = helpers.get(portName);
        if (helper == null) {
            helper = new StarPrinterHelper(portName);
            helpers.put(portName, helper);
        }
        return helper;
    }

    public void connect(StarPrinterCallback callback) {
        StarPrinterCallback.ConnectResult result = connected
                ? StarPrinterCallback.ConnectResult.ALREADY_CONNECTED : StarPrinterCallback.ConnectResult.SUCCESS;
        connected = true;
        callback.onConnected(result);
    }

    public void disconnect(StarPrinterCallback callback) {
        connected = false;
        callback.onDisconnected();
    }

    public void print(byte[] data, SendCallback sendCallback) {
        if (connected) printed.add(new String(data, StandardCharsets.UTF_8));
        sendCallback.onStatus(connected);
    }

    public void cutPaper(SendCallback sendCallback) {
        if (connected) printed.add("--- cut ---");
        sendCallback.onStatus(connected);
    }
}

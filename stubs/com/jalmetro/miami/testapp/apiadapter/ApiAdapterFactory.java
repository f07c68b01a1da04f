// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.jalmetro.miami.testapp.apiadapter;

import android.content.Context;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.enums.EloPlatform;
import com.brivetor.device.inventory.Inventory;

/** Builds the adapter of the platform's API: Refresh and i-Series use API 2.0 pieces, with the Refresh display. */
public final class ApiAdapterFactory {
    private static ApiAdapterFactory instance;
    /** The adapters started ("onStart") and not stopped yet, each holding the platform's peripherals. */
    private static final java.util.concurrent.atomic.AtomicInteger started = new java.util.concurrent.atomic.AtomicInteger();
    private final Context context;

    private ApiAdapterFactory(Context context) {
        this.context = context;
    }

    public static synchronized ApiAdapterFactory getInstance(Context context) {
        if (instance == null) {
            instance = new ApiAdapterFactory(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static int startedAdapters() {
        return started.get();
    }

    public ApiAdapter getApiAdapter(Inventory inventory) {
        if (!inventory.isEloSdkSupported()) {
            return null;
        }
        DeviceManager deviceManager = DeviceManager.getInstance(context);
        CommonUtil2_0 commonUtil = new CommonUtil2_0(context);
        ActivityMonitor monitor = new ActivityMonitor();
        monitor.addObserver((m, event) -> started.addAndGet(ActivityMonitor.EVENT_ON_START.equals(event) ? 1
                : ActivityMonitor.EVENT_ON_STOP.equals(event) ? -1 : 0));
        BarCodeReaderAdapter reader = inventory.getPlatform() == EloPlatform.I_SERIES
                ? new BarCodeReaderAdapterISeriesHoneywell(deviceManager, commonUtil, monitor)
                : new BarCodeReaderAdapter2_0(deviceManager, commonUtil, monitor);
        return new Adapter(deviceManager, monitor, reader, new CashDrawerAdapter2_0(deviceManager, commonUtil),
                new CfdAdapterRefreshOr2_0(deviceManager));
    }

    private static final class Adapter implements ApiAdapter {
        private final DeviceManager deviceManager;
        private final ActivityMonitor monitor;
        private final BarCodeReaderAdapter reader;
        private final CashDrawerAdapter drawer;
        private final CfdAdapter cfd;

        Adapter(DeviceManager deviceManager, ActivityMonitor monitor, BarCodeReaderAdapter reader, CashDrawerAdapter drawer, CfdAdapter cfd) {
            this.deviceManager = deviceManager;
            this.monitor = monitor;
            this.reader = reader;
            this.drawer = drawer;
            this.cfd = cfd;
        }

        @Override public ActivityMonitor getActivityMonitor() { return monitor; }
        @Override public byte[] sendCommand(byte[] command) { return reader.sendCommand(command); }
        @Override public boolean isBarCodeReaderEnabled() { return reader.isBarCodeReaderEnabled(); }
        @Override public void setBarCodeReaderEnabled(boolean enable) { reader.setBarCodeReaderEnabled(enable); }
        @Override public boolean isBarCodeReaderKbdMode() { return reader.isBarCodeReaderKbdMode(); }
        @Override public void setBarCodeReaderKbdMode() { reader.setBarCodeReaderKbdMode(); }
        @Override public void setBarCodeReaderCallback(com.brivetor.device.peripherals.BarCodeReader.BarcodeReadCallback callback) { reader.setBarCodeReaderCallback(callback); }
        @Override public void openCashDrawer() { drawer.openCashDrawer(); }
        @Override public boolean isCashDrawerOpen() { return drawer.isCashDrawerOpen(); }
        @Override public void cfdSetBacklight(boolean backlight) { cfd.cfdSetBacklight(backlight); }
        @Override public void cfdClear() { cfd.cfdClear(); }
        @Override public void cfdSetLine(int line, String msg) { cfd.cfdSetLine(line, msg); }
        @Override public void print(String text) { deviceManager.getPrinter().print(text); }
        @Override public void cutPaper() { deviceManager.getPrinter().cutPaper(); }
    }
}

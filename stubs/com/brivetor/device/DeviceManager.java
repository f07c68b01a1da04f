// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its callers, with only the members they use.
package com.brivetor.device;

import android.content.Context;
import android.os.Build;

import com.brivetor.device.enums.EloPlatform;
import com.brivetor.device.inventory.Inventory;
import com.brivetor.device.peripherals.CFD;
import com.brivetor.device.peripherals.CashDrawer;
import com.brivetor.device.peripherals.Printer;

/**
 * The peripherals of this Elo device. The platform is read from the build (manufacturer Elo, model
 * naming the platform); the peripherals are stand-ins that keep their state in memory.
 */
public class DeviceManager {
    private static DeviceManager instance;

    private final CFD cfd = new CFD();
    private final CashDrawer cashDrawer = new CashDrawer();
    private final Printer printer = new Printer();

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public static Inventory getInventory(Context context) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
        if (!manufacturer.contains("elo")) {
            return new Inventory(EloPlatform.UNKNOWN);
        }
        if (model.contains("refresh")) {
            return new Inventory(EloPlatform.PAYPOINT_REFRESH);
        }
        return new Inventory(model.contains("i-series") || model.contains("iseries") ? EloPlatform.I_SERIES : EloPlatform.PAYPOINT_2);
    }

    public CFD getCfd() { return cfd; }
    public CashDrawer getCashDrawer() { return cashDrawer; }
    public Printer getPrinter() { return printer; }
}

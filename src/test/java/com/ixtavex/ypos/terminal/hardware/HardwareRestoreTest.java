/*
 * Checks that saved device choices come back when MainActivity opens with a logged-in session. The
 * test selects the ESC/POS printer to learn its id and then clears that selection. It writes the
 * printer id and the CID_EASY caller ID into AppSettings under each device type's selected key,
 * then opens the main screen. It expects HardwareRegister to hold the printer again and the CID
 * Easy box attached over USB to become connected.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbConstants;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.hardware.cideasy.CidEasyCallerId;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import devices.usb.CidEasyBox;
import ru.pelveno.usb.UsbTestDevices;
import standin.EscPosNetworkPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTestDevices.ShadowBulkConnection.class, UsbTestDevices.ShadowBulkRequest.class})
public class HardwareRestoreTest {

    /**
     * The ESC/POS printer and the caller ID saved in the settings are restored when the main screen
     * is entered logged in, and warmed up: the CID Easy box gets connected.
     */
    @Test
    public void loginRestoresTheSavedDevices() throws Exception {
        PosBackend.login("manager", "manager1");
        // The box is attached before the main screen opens, so the restored caller ID has a USB
        // device to connect to.
        UsbTestDevices.attach(new CidEasyBox(), 0x1234, 1, UsbConstants.USB_CLASS_VENDOR_SPEC);
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            ReceiptPrintingTest.selectEscPosPrinter(device);
            String printer = HardwareRegister.getPrinter().getId();
            // With the selection cleared, the assertion below can pass only if the main screen
            // restores the printer from the settings.
            HardwareRegister.selectPrinter(null);
            AppSettings.setStringSetting(HardwareRegister.DeviceType.PRINTER.getSelectedSharedPrefsKey(null), printer);
            AppSettings.setStringSetting(HardwareRegister.DeviceType.CALLER_ID.getSelectedSharedPrefsKey(null), "CID_EASY");
            PosBackend.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            assertEquals(printer, HardwareRegister.getPrinter().getId());
            // The connection is polled, because the caller ID is only connected some time after
            // the main screen opens.
            Screen.await(() -> CidEasyCallerId.Companion.getInstance().isConnected());
        } finally {
            HardwareRegister.selectPrinter(null);
            HardwareRegister.selectCallerId(null);
        }
    }
}

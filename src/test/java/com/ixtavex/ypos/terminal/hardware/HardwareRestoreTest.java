package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.app.AlertDialog;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HardwareRestoreTest {

    /**
     * The fiscal printer saved in the settings is restored when the main screen is entered logged
     * in, and warmed up: the Atol register, whose driver is not configured yet, tells so.
     */
    @Test
    public void loginRestoresAndWarmsUpTheSavedDevices() throws Exception {
        HardwareRegister.selectFiscalDevice(null);
        PosBackend.login("manager", "manager1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        AppSettings.setStringSetting(HardwareRegister.DeviceType.FISCAL_PRINTER.getSelectedSharedPrefsKey(null), "ATOL_PRINTER");
        try {
            PosBackend.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            assertEquals("ATOL_PRINTER", HardwareRegister.getFiscalPrinter().getId());
            String hardware = RuntimeEnvironment.getApplication().getString(R.string.hardware);
            Screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && hardware.contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        } finally {
            HardwareRegister.selectFiscalDevice(null);
        }
    }
}

package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareRestoreTest {

    /** The fiscal printer saved in the settings is restored when the main screen is entered logged in. */
    @Test
    public void loginRestoresTheSavedDevices() throws Exception {
        HardwareRegister.selectFiscalDevice(null);
        PosBackend.login("manager", "manager1");
        AppSettings.setStringSetting(HardwareRegister.DeviceType.FISCAL_PRINTER.getSelectedSharedPrefsKey(null), "ATOL_PRINTER");
        try {
            PosBackend.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            assertEquals("ATOL_PRINTER", HardwareRegister.getFiscalPrinter().getId());
        } finally {
            HardwareRegister.selectFiscalDevice(null);
        }
    }
}

package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.EscPosNetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class HardwareScreenTest {

    /**
     * The user picks a new ESC/POS printer as receipt printer, points it at the printer, prints a
     * test page, then picks the same printer as cash drawer and kicks the drawer open.
     */
    @Test
    public void pickConfigureAndTestTheReceiptPrinterAndCashDrawer() throws Exception {
        PosBackend.login("manager", "manager1");
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
            String printers = activity.getString(R.string.receipt_printer);

            Screen.tapRow(list, printers, null);
            Screen.pick("New ESC/POS");
            assertTrue(HardwareRegister.getPrinter().getId().startsWith("ESC_POS_"));

            Screen.tapRow(list, printers, activity.getString(R.string.configure));
            AlertDialog settingsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            RecyclerView settings = Screen.find(settingsDialog.getWindow().getDecorView(), RecyclerView.class);
            Screen.tapRow(settings, null, activity.getString(R.string.ip_hostname));
            Screen.type("127.0.0.1");
            Screen.tapRow(settings, null, activity.getString(R.string.port));
            Screen.type(String.valueOf(device.port()));
            settingsDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("ESC/POS - 127.0.0.1", HardwareRegister.getPrinter().getDisplayname());

            Screen.tapRow(list, printers, activity.getString(R.string.test));
            Screen.await(() -> ShadowToast.showedToast(activity.getString(R.string.done)));
            assertTrue(device.lines().contains("Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna al"));

            String drawers = activity.getString(R.string.hardware_cash_drawer);
            Screen.tapRow(list, drawers, null);
            Screen.pick("ESC/POS - 127.0.0.1");
            Screen.tapRow(list, drawers, activity.getString(R.string.test));
            Screen.await(() -> device.drawerKicks() >= 1);
        }
    }
}

/*
 * Drives the hardware settings screen in SimpleFragmentActivity the way a user would, through
 * Screen helpers that tap rows of its RecyclerView, pick from lists and type into dialogs. One
 * test creates and configures a new ESC/POS printer, prints a test page and kicks the cash drawer
 * through the same printer. The other reuses a preselected ESC/POS printer as the second kitchen
 * printer and picks a PAX pin pad as the secondary pin pad. Results are read both from
 * HardwareRegister and from the EscPosNetworkPrinter device, which records lines, cuts and drawer
 * kicks.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;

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
            // Picking New ESC/POS creates a printer whose id starts with ESC_POS_ and makes it the
            // selected receipt printer.
            assertTrue(HardwareRegister.getPrinter().getId().startsWith("ESC_POS_"));

            Screen.tapRow(list, printers, activity.getString(R.string.configure));
            AlertDialog settingsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            RecyclerView settings = Screen.find(settingsDialog.getWindow().getDecorView(), RecyclerView.class);
            Screen.tapRow(settings, null, activity.getString(R.string.ip_hostname));
            Screen.type("127.0.0.1");
            Screen.tapRow(settings, null, activity.getString(R.string.port));
            Screen.type(String.valueOf(device.port()));
            settingsDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Idles the main looper, so work queued by the button click finishes before the
            // display name is read.
            ShadowLooper.idleMainLooper();
            assertEquals("ESC/POS - 127.0.0.1", HardwareRegister.getPrinter().getDisplayname());
            // Finding the row by its new display name proves the list was refreshed; the dialog
            // this tap opens is dismissed at once.
            Screen.tapRow(list, printers, "ESC/POS - 127.0.0.1"); // the screen shows the new name
            ShadowDialog.getLatestDialog().dismiss();

            Screen.tapRow(list, printers, activity.getString(R.string.test));
            // The done toast marks the end of the test page, and only then are the received lines
            // checked.
            Screen.await(() -> ShadowToast.showedToast(activity.getString(R.string.done)));
            assertTrue(device.lines().contains("Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna al"));

            String drawers = activity.getString(R.string.hardware_cash_drawer);
            Screen.tapRow(list, drawers, null);
            // The cash drawer list offers the configured printer under its display name, so the
            // drawer is kicked through the same device.
            Screen.pick("ESC/POS - 127.0.0.1");
            Screen.tapRow(list, drawers, activity.getString(R.string.test));
            Screen.await(() -> device.drawerKicks() >= 1);
        }
    }

    /**
     * The user picks the ESC/POS printer as the second kitchen printer and tests it (its test page
     * prints), and the PAX pin pad as secondary pin pad, preferred when both pin pads are there.
     */
    @Test
    public void pickAndTestAKitchenPrinterAndTheSecondaryPinPad() throws Exception {
        PosBackend.login("manager", "manager1");
        // values()[1] is the second KitchenPrinterPosition, which matches the "Kitchen printer 2"
        // row label built below.
        KitchenPrinterPosition second = KitchenPrinterPosition.values()[1];
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            ReceiptPrintingTest.selectEscPosPrinter(device);
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
            String kitchenPrinter = activity.getString(R.string.kitchen_printer) + " 2";
            Screen.tapRow(list, kitchenPrinter, null);
            Screen.pick("ESC/POS - 127.0.0.1");
            // assertSame shows the kitchen slot holds the very object selected as receipt printer.
            assertSame(HardwareRegister.getPrinter(), HardwareRegister.getKitchenPrinterMap().get(second));
            Screen.tapRow(list, kitchenPrinter, activity.getString(R.string.test));
            Screen.await(() -> device.cuts() >= 1);

            Screen.tapRow(list, activity.getString(R.string.pin_pad_secondary), null);
            Screen.pick("PAX ");
            // The secondary PAX pin pad is also made the primary, so both slots are filled; that
            // is the case in which getPinPadPreferred(true) is expected to return the secondary.
            HardwareRegister.selectPinPad(HardwareRegister.getPinPadSecondary());
            assertTrue(HardwareRegister.getPinPadSecondary().getId().startsWith("PAX"));
            assertSame(HardwareRegister.getPinPadSecondary(), HardwareRegister.getPinPadPreferred(true));
        } finally {
            // Every device this test selected is cleared, including the kitchen slot and both pin
            // pads, because HardwareRegister keeps them beyond the test.
            HardwareRegister.selectKitchenPrinter(null, second);
            HardwareRegister.selectPinPad(null);
            HardwareRegister.selectPinPadSecondary(null);
            HardwareRegister.selectPrinter(null);
        }
    }
}

/*
 * Robolectric tests of the Mate receipt printer, reached over a Bluetooth link that
 * PlatformDevices.pairMate pairs. The first test selects the printer in the hardware register,
 * saves its settings screen and passes the result to HardwareRegister.onActivityResult before
 * paying an order. The second test checks only what Save puts in the result intent. The
 * ShadowReopenedSocket shadow makes each connect do nothing, so the printer can connect again for
 * every print.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.indiamtp.IndiaMateSettings;
import com.ixtavex.ypos.terminal.indiamtp.IndiaMateSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import devices.bluetooth.MatePrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformDevices.ShadowReopenedSocket.class)
public class IndiaMatePrinterTest {

    /**
     * The Mate printer, selected and given its paired device and paper width on its settings
     * screen, prints a paid order's receipt over Bluetooth, then the other documents.
     */
    @Test
    public void paidOrderPrintsOnTheMatePrinter() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        MatePrinter device = PlatformDevices.pairMate("00:11:22:33:44:55");
        try {
            // Selecting by id keeps the test independent of the register's list order; if no
            // printer has that id, nothing is selected and the id assertion below fails.
            for (HardwareDevice printer : HardwareRegister.getPrinters()) {
                if (printer.getId().equals("INDIA_MATE_PRINTER")) HardwareRegister.selectPrinter(printer);
            }
            Activity settings = Robolectric.buildActivity(IndiaMateSettingsActivity.class).setup().get();
            ListView devices = settings.findViewById(R.id.paired_devices);
            // Row 0 is the only paired device pairMate set up, so clicking it picks that printer
            // on the screen.
            devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
            settings.findViewById(R.id.button_save).performClick();
            // The register sees the saved settings only once the activity result is handed to it
            // here; idling the main looper then lets posted work finish before the payment.
            HardwareRegister.onActivityResult(RequestCodes.INDIA_MATE_SETTINGS, shadowOf(settings).getResultCode(), settings, shadowOf(settings).getResultIntent());
            ShadowLooper.idleMainLooper();

            Order order = ReceiptPrintingTest.newOrder(session);
            Screen.result(session.getTerminalModule().payCashOrder(order, null, new OrderPresenterState()));
            // Printing runs asynchronously, so the test polls the printer's captured lines instead
            // of checking right after the payment.
            Screen.await(() -> ReceiptPrintingTest.showsTheReceipt(device.lines()));
            assertEquals("INDIA_MATE_PRINTER", HardwareRegister.getPrinter().getId());
            ReceiptPrintingTest.printsTheOtherDocuments(session, device::lines);
        } finally {
            // Deselecting in finally keeps the Mate from staying selected for later tests, even
            // when an assertion fails.
            HardwareRegister.selectPrinter(null);
        }
    }

    /** The paper width switched on the settings screen after the device is picked is the width that Save returns. */
    @Test
    public void theSwitchedPaperWidthIsSaved() throws Exception {
        PlatformDevices.pairMate("00:11:22:33:44:55");
        Activity settings = Robolectric.buildActivity(IndiaMateSettingsActivity.class).setup().get();
        ListView devices = settings.findViewById(R.id.paired_devices);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // The starting width is read first and the other one is clicked, so a change is proven
        // saved whatever the screen starts with: starting at 2 inch, it clicks 3 inch and expects
        // P_3INCH.
        boolean twoInch = ((RadioButton) settings.findViewById(R.id.radio_2_inch)).isChecked();
        settings.findViewById(twoInch ? R.id.radio_3_inch : R.id.radio_2_inch).performClick();
        settings.findViewById(R.id.button_save).performClick();
        // Save returns the settings as JSON in the result intent's SETTINGS_EXTRA, decoded here
        // into the same settings class.
        IndiaMateSettings saved = JsonUtils.fromJson(shadowOf(settings).getResultIntent().getStringExtra(IndiaMateSettingsActivity.SETTINGS_EXTRA), IndiaMateSettings.class);
        assertEquals(twoInch ? IndiaMateSettings.PaperWidth.P_3INCH : IndiaMateSettings.PaperWidth.P_2INCH, saved.type);
    }
}

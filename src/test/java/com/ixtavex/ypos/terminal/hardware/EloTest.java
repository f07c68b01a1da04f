/*
 * Checks the Elo PayPoint's customer display and printer, which are reached through DeviceManager.
 * Both tests make Robolectric report an Elo Touch Solutions PayPoint 2 through ShadowBuild, pick
 * Elo on the hardware screen and then watch the device objects that DeviceManager returns. The
 * first waits for the display to show the idle text once the main screen opens. The second prints
 * two test pages and counts the adapters started. The finally blocks clear the LCD or printer
 * selection in HardwareRegister, so it does not carry into later tests.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.peripherals.CFD;
import com.brivetor.device.peripherals.Printer;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.jalmetro.miami.testapp.apiadapter.ApiAdapterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EloTest {

    /** On an Elo PayPoint, its customer display picked as LCD on the hardware screen shows the idle text when the main screen shows. */
    @Test
    public void customerDisplayShowsTheIdleText() throws Exception {
        PosBackend.login("manager", "manager1");
        // Robolectric's Build fields are made to report an Elo PayPoint before DeviceManager and
        // the hardware screen read them.
        ShadowBuild.setManufacturer("Elo Touch Solutions");
        ShadowBuild.setModel("PayPoint 2");
        CFD display = DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getCfd();
        try {
            SimpleFragmentActivity settings = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = settings.findViewById(R.id.settings_recycler_view);
            Screen.tapRow(list, settings.getString(R.string.lcd), null);
            Screen.pick("Elo");

            Intent endShift = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
            MainActivity main = PosBackend.open(endShift).get();
            String idle = main.getString(R.string.lcd_idle);
            Screen.await(() -> idle.equals(display.getLine(1)));
        } finally {
            HardwareRegister.selectLcd(null);
        }
    }

    /** The Elo picked as receipt printer, its connection kept (the default), prints a second test page on the adapter it started for the first. */
    @Test
    public void printerKeepsItsConnection() throws Exception {
        PosBackend.login("manager", "manager1");
        ShadowBuild.setManufacturer("Elo Touch Solutions");
        ShadowBuild.setModel("PayPoint 2");
        Printer printer = DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getPrinter();
        try {
            SimpleFragmentActivity settings = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            RecyclerView list = settings.findViewById(R.id.settings_recycler_view);
            String printers = settings.getString(R.string.receipt_printer);
            Screen.tapRow(list, printers, null);
            Screen.pick("Elo");
            // The cut count is taken once as a baseline: the first test page must raise it by one,
            // the second by two.
            int cuts = printer.getCuts();
            Screen.tapRow(list, printers, settings.getString(R.string.test));
            Screen.await(() -> printer.getCuts() > cuts);
            // The count of started adapters is read after the first page has printed; if the
            // second page reuses the connection, the count stays the same.
            int started = ApiAdapterFactory.startedAdapters();
            Screen.tapRow(list, printers, settings.getString(R.string.test));
            Screen.await(() -> printer.getCuts() > cuts + 1);
            assertEquals(started, ApiAdapterFactory.startedAdapters());
        } finally {
            HardwareRegister.selectPrinter(null);
        }
    }
}

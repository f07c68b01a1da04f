/*
 * Robolectric tests of the MSPOS customer display and fiscal register, whose service interfaces
 * PlatformDevices.plugInMsPos binds to FiscalCoreDevice objects that record what they show or
 * print. The display test and the cash-in test pick their device through rows of the hardware
 * settings screen, while the receipt test selects the fiscal printer directly. REGISTER is shared
 * by every test in the class and keeps its printed lines between them. Each fiscal test therefore
 * notes the list size first and reads only the lines printed after it.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.mspos.MsPosFiscalPrinter;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FiscalCoreDevice;

@RunWith(RobolectricTestRunner.class)
public class MsPosTest {
    /** One register for the run: the app keeps its service bound. */
    private static final FiscalCoreDevice REGISTER = new FiscalCoreDevice();

    /**
     * Returns the lines from index from to the current end, built fresh on each call so every poll
     * sees lines added since; with 4 lines before a test and 7 now, it holds the last 3.
     */
    private static java.util.List<String> printedSince(int from) {
        return REGISTER.printed.subList(from, REGISTER.printed.size());
    }

    /** The MSPOS customer display picked and tested on the hardware screen shows the idle text when the main screen shows. */
    @Test
    public void customerDisplayShowsTheIdleText() throws Exception {
        PosBackend.login("manager", "manager1");
        FiscalCoreDevice.Display display = new FiscalCoreDevice.Display();
        // The display records the text last shown in its shown field, which both awaits below
        // poll.
        PlatformDevices.plugInMsPos("com.multisoft.drivers.fiscalcore.ILCD", display);
        SimpleFragmentActivity settings = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.settings_recycler_view);
        // The first tap on the LCD row opens the device choice that pick answers; the second, at
        // the row's test entry, must put some text on the display before the main screen is
        // opened.
        Screen.tapRow(list, settings.getString(R.string.lcd), null);
        Screen.pick("MSPOS LCD");
        Screen.tapRow(list, settings.getString(R.string.lcd), settings.getString(R.string.test));
        Screen.await(() -> display.shown != null && !display.shown.isEmpty());

        // The main screen is opened with its action extra set to 1, and the test then waits for
        // the idle text from resources to replace the test text on the display.
        Intent endShift = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
        MainActivity main = PosBackend.open(endShift).get();
        String idle = main.getString(R.string.lcd_idle);
        Screen.await(() -> idle.equals(display.shown));
        // Clearing the LCD leaves no display selected for later tests.
        HardwareRegister.selectLcd(null);
    }

    /**
     * The MSPOS register picked and tested as fiscal printer on the hardware screen prints the fiscal documents
     * of a cash in and a cash out, and its fiscal Z report under the cashier's name at the end of the shift.
     */
    @Test
    public void fiscalCashInAndZReport() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        PlatformDevices.plugInMsPos("com.multisoft.drivers.fiscalcore.IFiscalCore", REGISTER);
        // The size before the test marks where this test's lines begin in the shared register.
        int before = REGISTER.printed.size();
        SimpleFragmentActivity settings = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.settings_recycler_view);
        Screen.tapRow(list, settings.getString(R.string.fiscal_printer), null);
        Screen.pick("MSPOS");
        try {
            Screen.tapRow(list, settings.getString(R.string.fiscal_printer), settings.getString(R.string.test));
            // The test print's fixed line is awaited before the cash in, so the cash-in lines
            // searched below come after it.
            Screen.await(() -> printedSince(before).contains("Hello World, Привет Мир"));
            PosBackend.await(session.getCashDrawerManager().cashIn(5.0, null));
            // A fiscal document counts as finished once its end marker appears; only then is the
            // cash-in line checked, found by its prefix together with the amount 5.00.
            Screen.await(() -> printedSince(before).stream().anyMatch(line -> line.startsWith("--- end of receipt")));
            assertTrue(printedSince(before).stream().anyMatch(line -> line.startsWith("Внесение 1 x ") && line.contains("5.00")));
            CashDrawerInfo[] drawer = new CashDrawerInfo[1];
            session.getCashDrawerManager().drawerInfoStream().subscribe(info -> drawer[0] = info);
            // The cash out of 2 waits until the balance from the drawer stream reaches at least 2;
            // compareTo ignores scale, so a balance of 2.00 passes.
            Screen.await(() -> drawer[0] != null && drawer[0].balance.compareTo(new BigDecimal(2)) >= 0);
            Screen.result(session.getCashDrawerManager().cashOut(2.0, null));
            Screen.await(() -> printedSince(before).stream().anyMatch(line -> line.startsWith("Изъятие 1 x ") && line.contains("2.00")));

            // The cashier is taken out with 0 before the shift ends; afterwards the register must
            // hold the current employee's full name under its login value.
            PosBackend.await(session.getCashDrawerManager().cashierOut(0.0));
            Screen.result(session.getShiftManager().endShift());
            assertEquals(session.getKitchenModule().currentEmployee().getFullNameSafe(), REGISTER.values.get("login"));
        } finally {
            HardwareRegister.selectFiscalDevice(null);
        }
    }

    /** A paid order prints its fiscal receipt, a sale with its items, on the MSPOS register. */
    @Test
    public void paidOrderPrintsItsFiscalReceipt() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        PlatformDevices.plugInMsPos("com.multisoft.drivers.fiscalcore.IFiscalCore", REGISTER);
        int before = REGISTER.printed.size();
        // With the ordinary printer cleared, the fiscal register selected next is the device the
        // receipt is looked for on.
        HardwareRegister.selectPrinter(null);
        HardwareRegister.selectFiscalDevice(MsPosFiscalPrinter.getInstance());
        try {
            Order order = ReceiptPrintingTest.newOrder(session);
            Screen.result(session.getTerminalModule().payCashOrder(order, null, new OrderPresenterState()));
            Screen.await(() -> printedSince(before).stream().anyMatch(line -> line.startsWith("--- end of receipt")));
            // The printed lines serve as the assertion message, so a failure shows everything
            // printed since the test began.
            assertTrue(printedSince(before).toString(), printedSince(before).stream().anyMatch(line -> line.startsWith("Espresso 1 x ")));
            // By the end of the receipt the register must have been given a timeout value of 1.
            assertEquals("1", REGISTER.values.get("timeout"));
        } finally {
            HardwareRegister.selectFiscalDevice(null);
        }
    }
}

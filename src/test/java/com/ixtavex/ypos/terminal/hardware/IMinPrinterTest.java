/*
 * Checks the iMin built-in printer and cash drawer, from the hardware screen through to printed
 * output. The test grants storage permissions, picks the iMin printer and pays a cash order
 * through the terminal module. It then reads the pages IminPrintUtils recorded, split into lines,
 * until ReceiptPrintingTest recognises the receipt. Next it picks the iMin cash drawer, opens it
 * through the session's drawer manager and waits for IminSDKManager's open count to rise. Last, it
 * checks that the other documents print too.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.recyclerview.widget.RecyclerView;

import com.imin.library.IminSDKManager;
import com.imin.printerlib.IminPrintUtils;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMinPrinterTest {

    /**
     * The iMin built-in printer picked on the hardware screen (storage allowed, as it asks) prints a
     * paid order's receipt, with the paper left uncut as its settings say, then the other documents; the iMin cash drawer
     * picked there opens.
     */
    @Test
    public void iMinPrinterPrintsThePaidOrdersReceipt() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        // Both permissions are granted up front, so picking the printer below does not stop at a
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
        try {
            Screen.tapRow(list, activity.getString(R.string.receipt_printer), null);
            Screen.pick("IMin Printer");
            IminPrintUtils paper = IminPrintUtils.getInstance(activity);
            Order order = ReceiptPrintingTest.newOrder(session);
            Screen.result(session.getTerminalModule().payCashOrder(order, null, new OrderPresenterState()));
            // The supplier rebuilds the list of lines on each call, splitting every recorded page
            // on newlines, so each poll sees the pages printed so far.
            Supplier<List<String>> printed = () -> paper.printedPages.stream()
                    .flatMap(page -> Arrays.stream(page.split("\n"))).collect(Collectors.toList());
            Screen.await(() -> ReceiptPrintingTest.showsTheReceipt(printed.get()));
            Screen.tapRow(list, activity.getString(R.string.hardware_cash_drawer), null);
            Screen.pick("IMin");
            // The count is read before the drawer is opened, so the wait below needs an increase
            // rather than a fixed value.
            int opened = IminSDKManager.cashBoxOpenCount;
            session.getCashDrawerManager().open(true);
            Screen.await(() -> IminSDKManager.cashBoxOpenCount > opened);
            ReceiptPrintingTest.printsTheOtherDocuments(session, printed);
        } finally {
            // Both selections are cleared whether the test passes or fails, since HardwareRegister
            // keeps them for later tests.
            HardwareRegister.selectPrinter(null);
            HardwareRegister.selectCashDrawer(null);
        }
    }
}

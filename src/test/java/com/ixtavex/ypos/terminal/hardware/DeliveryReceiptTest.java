/*
 * Prints delivery orders through the ESC/POS printer that ReceiptPrintingTest.selectEscPosPrinter
 * selects, then checks the lines the EscPosNetworkPrinter device received. Each test logs in,
 * opens the device in try-with-resources, creates a delivery order through the payment module and
 * hands it to the print module. It waits for a paper cut before reading any line, because printing
 * completes after printOrder returns. The finally blocks clear the selected printer, since
 * HardwareRegister keeps that choice beyond a single test.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertTrue;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaymentType;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EscPosNetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class DeliveryReceiptTest {

    /** The delivery screen's Print of a delivery order prints its delivery receipt: the store's header, the order, its ending phrase. */
    @Test
    public void deliveryOrderPrintsItsDeliveryReceipt() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            ReceiptPrintingTest.selectEscPosPrinter(device);
            // The order id is a fresh random UUID, so each run creates a distinct order.
            Order order = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(), OrderType.DELIVERY,
                    session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
            session.getPrintModule().printOrder(order, false, false, null);
            // A cut ends a printed document, so lines read before it could still lack the footer.
            Screen.await(() -> device.cuts() >= 1);
            // The assertion message is the whole list of received lines, so a failure shows what
            // was actually printed; lines are trimmed so padding around the text does not matter.
            assertTrue(device.lines().toString(), device.lines().stream().anyMatch(line -> line.trim().equals("Corner Cafe")));
            assertTrue(device.lines().toString(), device.lines().stream().anyMatch(line -> line.trim().equals("Thank you!")));
        } finally {
            HardwareRegister.selectPrinter(null);
        }
    }

    /** A cash delivery of 30.00 paid from 60.00: the receipt tells the driver to bring 30.00 change. */
    @Test
    public void cashDeliveryPrintsTheChangeDue() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            ReceiptPrintingTest.selectEscPosPrinter(device);
            Order order = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(), OrderType.DELIVERY,
                    session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
            // The amount, the cash payment and the changeFrom are set on the created order before
            // printing, so the printed receipt reflects them.
            order.amount = new BigDecimal("30.00");
            order.wantPayBy = PaymentType.CASH;
            order.changeFrom = new BigDecimal("60.00");
            session.getPrintModule().printOrder(order, false, false, null);
            Screen.await(() -> device.cuts() >= 1);
            // The expected line is built with Formatter.formatAmount, so the check follows the
            // app's own amount format rather than a hard-coded currency string.
            String change = "Change: " + Formatter.formatAmount(new BigDecimal("30.00")) + " from " + Formatter.formatAmount(new BigDecimal("60.00"));
            assertTrue(device.lines().toString(), device.lines().stream().anyMatch(line -> line.trim().equals(change)));
        } finally {
            HardwareRegister.selectPrinter(null);
        }
    }
}

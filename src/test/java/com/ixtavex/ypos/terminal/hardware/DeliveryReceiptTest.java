package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertTrue;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;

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
            Order order = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(), OrderType.DELIVERY,
                    session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
            session.getPrintModule().printOrder(order, false, false, null);
            Screen.await(() -> device.cuts() >= 1);
            assertTrue(device.lines().toString(), device.lines().stream().anyMatch(line -> line.trim().equals("Corner Cafe")));
            assertTrue(device.lines().toString(), device.lines().stream().anyMatch(line -> line.trim().equals("Thank you!")));
        } finally {
            HardwareRegister.selectPrinter(null);
        }
    }
}

package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checkout's cash payment with change, through the OrderManager calls its presenter makes. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Test
    public void cashPaysTheOrder() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        OrderService orders = session.getPaymentModule();
        Order order = await(orders.createOrder(UUID.randomUUID().toString(), OrderType.TAKE_OUT,
                session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
        OrderItem item = new OrderItem();
        item.orderItemId = UUID.randomUUID().toString();
        item.orderId = order.orderId;
        item.menuItemId = "item-sandwich";
        item.quantity = 1;
        await(orders.addOrderItem(item, order, 0));
        order = await(session.getOrderModule().loadOrderWithDetails(order));

        OrderPresenterState state = new OrderPresenterState();
        state.receivedAmount = new BigDecimal("10.00");
        await(session.getTerminalModule().payOrder(order, state, PaidByStatus.CASH, false).map(r -> (Object) r));
        order = await(session.getOrderModule().loadOrderWithDetails(order));

        assertTrue(order.isPaidOrRefunded());
        assertEquals(0, new BigDecimal("5.25").compareTo(order.amount));
    }
}

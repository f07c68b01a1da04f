package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The tablet checkout: an order of one item paid in cash from the screen, the change shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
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

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(order))
                .putExtra("EXTRA_PRESELECT_PAID_BY", PaidByStatus.CASH);
        ActivityController<OrderCheckoutActivity> screen = Robolectric.buildActivity(OrderCheckoutActivity.class, intent).setup();
        OrderCheckoutActivity activity = screen.get();
        OrderMakerTest.waitFor(activity.findViewById(R.id.center_pane), "5.25");
        OrderMakerTest.tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.cash));
        // the number pad: received 5.25 cleared, then 10
        ViewGroup pad = activity.findViewById(R.id.num_pad);
        pad.getChildAt(11).performClick();
        pad.getChildAt(11).performClick();
        OrderMakerTest.tap(pad, "1");
        OrderMakerTest.tap(pad, "0");
        OrderMakerTest.waitFor(activity.findViewById(R.id.center_pane), "10.00");
        OrderMakerTest.waitFor(activity.findViewById(R.id.change_container), "4.75");
        // the accent button after the bottom panel's scroll rows pays (it reads Confirm on a new order)
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.right_scroll_view_container).getParent();
        OrderMakerTest.tap(panel.getChildAt(panel.getChildCount() - 1), activity.getString(R.string.confirm));
        for (long end = System.currentTimeMillis() + 20_000; !order.isPaidOrRefunded() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertTrue(order.isPaidOrRefunded());
        screen.pause().stop().destroy();
    }
}

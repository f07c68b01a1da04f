package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static com.ixtavex.ypos.terminal.main.MainActivityTest.tapRow;
import static com.ixtavex.ypos.terminal.main.MainActivityTest.waitFor;
import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.tap;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Closed orders on a tablet: a paid and closed order is listed, chosen and refunded in cash. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ClosedOrdersTest {

    @Test
    public void paidOrderIsListedAndRefunded() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = CheckoutTest.newOrder(session);
        OrderPresenterState cash = new OrderPresenterState();
        cash.receivedAmount = new BigDecimal("5.25");
        await(session.getTerminalModule().payOrder(order, cash, PaidByStatus.CASH, false).map(r -> (Object) r));
        await(session.getPaymentModule().changeOrderStatus(order.orderId, order, OrderStatus.CLOSED));

        MainActivity activity = PosBackend.open(null).get();
        waitFor(activity, "ActiveOrdersFragment");
        tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.closed_orders));
        waitFor(activity, "ClosedOrdersListFragment");
        tapRow(activity, activity.findViewById(R.id.recycler_view), Formatter.formatOrderNumber(order, true).toString());
        tap(activity.findViewById(R.id.left_scroll_view_container), activity.getString(R.string.refund));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, () -> reload(session, order).isRefunded());
    }

    private static Order reload(PosSession session, Order order) {
        try {
            return await(session.getOrderModule().loadOrderWithDetails(order));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

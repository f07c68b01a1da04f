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
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Closed orders on a tablet: a paid and closed order is listed, chosen and refunded, whole or one tender. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ClosedOrdersTest {
    private PosSession session;
    private Order order;
    private ActivityController<MainActivity> screen;

    /** Ends the screen in its own test (with its checkout pane), not in the next one's login. */
    @After
    public void end() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void paidOrderIsListedAndRefunded() throws Exception {
        MainActivity activity = refundFromClosedOrders(tender(0, "Cash", "5.25"));
        waitFor(activity, () -> reload().isRefunded());
        // the receipt pane says Refund, and shows no markup ("+", the paid and refunded tenders were shown as one)
        android.widget.TextView status = activity.findViewById(R.id.order_paid_status);
        waitFor(activity, () -> activity.getString(R.string.refund).contentEquals(status.getText()));
        waitFor(activity, () -> {
            java.util.ArrayList<android.view.View> markups = new java.util.ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(markups, "+", android.view.View.FIND_VIEWS_WITH_TEXT);
            // a markup's amount ("+5.25"), not a customer's phone number ("+44...")
            markups.removeIf(v -> !v.isShown() || !((android.widget.TextView) v).getText().toString().matches("(?s).*\\+\\d+[.,]\\d\\d.*"));
            return markups.isEmpty();
        });
    }

    @Test
    public void oneTenderOfTwoIsRefunded() throws Exception {
        MainActivity activity = refundFromClosedOrders(tender(0, "Cash", "2.00"), tender(14, "Voucher", "3.25"));
        tap(Screen.dialog("2.00").getWindow().getDecorView(), "2.00"); // the tender chooser follows the reason
        waitFor(activity, () -> reload().paymentStatus == PaymentStatus.FULL_PAID_PART_REFUNDED);
    }

    /** Pays a new order with the tenders and closes it, then chooses it in closed orders and taps Refund, Yes. */
    private MainActivity refundFromClosedOrders(RequestTransaction.TenderParams... tenders) throws Exception {
        session = PosBackend.login("manager", "manager1");
        order = CheckoutTest.newOrder(session);
        OrderPresenterState paid = new OrderPresenterState();
        for (RequestTransaction.TenderParams tender : tenders) paid.multipleTenders.add(tender);
        await(session.getTerminalModule().payOrder(order, paid, PaidByStatus.MULTIPLE, false).map(r -> (Object) r));
        await(session.getPaymentModule().changeOrderStatus(order.orderId, order, OrderStatus.CLOSED));

        screen = refund(order);
        return screen.get();
    }

    /** Opens the main screen, chooses the closed order in closed orders and taps Refund, Yes; the caller ends the screen. */
    public static ActivityController<MainActivity> refund(Order order) throws Exception {
        ActivityController<MainActivity> screen = PosBackend.open(null);
        MainActivity activity = screen.get();
        waitFor(activity, "ActiveOrdersFragment");
        tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.closed_orders));
        waitFor(activity, "ClosedOrdersListFragment");
        // the row shows its transaction's number (as the order's receipt does) or its count
        String none = activity.getString(R.string.transaction_number_short_template, "0");
        waitFor(activity, () -> {
            android.widget.TextView label = activity.findViewById(R.id.transactions_label);
            return label != null && label.length() > 0 && !none.contentEquals(label.getText());
        });
        tapRow(activity, activity.findViewById(R.id.recycler_view), Formatter.formatOrderNumber(order, true).toString());
        tap(activity.findViewById(R.id.left_scroll_view_container), activity.getString(R.string.refund));
        ((AlertDialog) Screen.dialog(activity.getString(R.string.refund_order_question))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    private static RequestTransaction.TenderParams tender(int type, String name, String amount) {
        RequestTransaction.TenderParams tender = new RequestTransaction.TenderParams();
        tender.tenderType = type;
        tender.tenderName = name;
        tender.amount = new BigDecimal(amount);
        return tender;
    }

    private Order reload() {
        try {
            return await(session.getOrderModule().loadOrderWithDetails(order));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

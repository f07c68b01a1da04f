package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.tap;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Basic sales on a phone: the board's Basic sale opens the amount entry, whose Cash opens the checkout of a sale of that amount, paid there in cash. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class BasicSalesTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as the start draws it
    public void typedAmountIsSoldInCash() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        AppSettings.setBasicSalesAllowed(true);
        ActivityController<SimpleFragmentActivity> screen = openBasicSale();
        SimpleFragmentActivity sales = screen.get();
        View content = sales.getWindow().getDecorView();
        tap(content, "1");
        tap(content, "2");
        tap(content, sales.getString(R.string.cash));
        Intent checkout = null;
        for (long end = System.currentTimeMillis() + 20_000; checkout == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(sales).getNextStartedActivity();
            // (screens an earlier test left a pending order for may have started before)
            if (next != null && OrderCheckoutActivity.class.getName().equals(next.getComponent().getClassName())) checkout = next;
        }
        assertEquals(PaidByStatus.CASH, checkout.getSerializableExtra("EXTRA_PRESELECT_PAID_BY"));
        Order order = PosBackend.await(session.getOrderModule().loadOrderWithDetails(
                JsonUtils.fromJson(checkout.getStringExtra("EXTRA_ORDER"), Order.class)));
        // the open-price basic sale item at 12.00, and 5 % tax
        assertEquals("item-open", order.orderItems.get(0).menuItemId);
        assertEquals(order.amount + " " + JsonUtils.toJson(order.orderItems), 0, new BigDecimal("12.60").compareTo(order.amount));
        // the checkout's Cash asks the received amount (ReceivedAmountDialog), whose OK pays
        ActivityController<OrderCheckoutActivity> pay = Robolectric.buildActivity(OrderCheckoutActivity.class, checkout).setup();
        // the headline Total is the total to pay
        TextView totalLabel = null;
        for (long end = System.currentTimeMillis() + 20_000; totalLabel == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            totalLabel = pay.get().findViewById(R.id.totalAmountLabel);
        }
        TextView total = ((View) totalLabel.getParent()).findViewById(R.id.totalAmount);
        assertEquals("Total 12.60", totalLabel.getText() + " " + total.getText());
        // the Received label beside its amount and edit icon shows on one line
        TextView receivedLabel = pay.get().findViewById(R.id.order_label_2);
        assertEquals("Received 1", receivedLabel.getText() + " " + receivedLabel.getLineCount());
        tap(pay.get().findViewById(R.id.pay0), sales.getString(R.string.cash));
        AlertDialog received = (AlertDialog) ShadowDialog.getLatestDialog();
        // the dialog's total is the order's
        assertEquals("12.60", ((TextView) received.findViewById(R.id.total_amount)).getText().toString());
        ((TextView) received.findViewById(R.id.edit_text_amount)).setText("20.00");
        received.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (long end = System.currentTimeMillis() + 20_000; !order.isPaidOrRefunded() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = PosBackend.await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals(PaidByStatus.CASH, order.paidBy);
        pay.pause().stop().destroy();
        screen.pause().stop().destroy();
    }

    @Test
    public void operatorChangedBeforeTheSecondAmountKeepsTheFirst() throws Exception {
        PosBackend.login("cashier", "cashier1");
        AppSettings.setBasicSalesAllowed(true);
        ActivityController<SimpleFragmentActivity> screen = openBasicSale();
        View content = screen.get().getWindow().getDecorView();
        // 5, then × corrected to + before any digit, then 3: 5 + 3 = 8
        for (String key : new String[] {"5", "×", "+", "3", "="}) tap(content, key);
        OrderMakerTest.waitFor(content, "= 8.00");
        screen.pause().stop().destroy();
    }

    /** The main screen's basic sale button, once it shows: the basic sale screen, its caret in the amount. */
    private static ActivityController<SimpleFragmentActivity> openBasicSale() throws Exception {
        MainActivity main = PosBackend.open(null).get();
        for (long end = System.currentTimeMillis() + 20_000; main.findViewById(R.id.new_basic_sale) == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        main.findViewById(R.id.new_basic_sale).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SimpleFragmentActivity> screen = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup();
        // the screen puts the caret into the amount 64 ms after it shows (a touch it plays on the field), as a user sees it before the first key
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return screen;
    }
}

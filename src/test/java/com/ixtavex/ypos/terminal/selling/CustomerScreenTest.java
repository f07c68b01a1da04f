/*
 * Drives the checkout screen under Robolectric with an added external display flagged for
 * presentations, then reads the customer presentation's window for the order's text.
 * checkoutWithSecondDisplay opens the checkout first and adds the display afterwards.
 * customerScreen then finds the presentation among the shown dialogs. The tests poll its views
 * with OrderMakerTest.waitFor, which matches a shown TextView's whole text.
 */
package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.customerscreen.CustomerScreenPresentation;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/** The customer-facing second screen: with a presentation display, the open checkout's items and totals show on it and follow the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class CustomerScreenTest {

    @Test
    public void secondDisplayShowsTheCheckoutsOrder() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        Order order = CheckoutTest.newOrder(session);
        // The second display is added only after the checkout is set up, inside this helper.
        ActivityController<OrderCheckoutActivity> screen = checkoutWithSecondDisplay(order);
        View customerScreen = customerScreen();
        // The line's text, then the total: one sandwich at 5.00 with 5 % tax is 5.25.
        waitFor(customerScreen, "Ham sandwich (5.00)");
        waitFor(customerScreen, "5.25");
        // a second sandwich added to the order: the second screen shows the new total
        OrderItem item = new OrderItem();
        item.orderItemId = UUID.randomUUID().toString();
        item.orderId = order.orderId;
        item.menuItemId = "item-sandwich";
        item.quantity = 1;
        // The line is written on the server through the payment module. reloadOrder on the active
        // checkout presenter follows so the open checkout picks the line up.
        await(session.getPaymentModule().addOrderItem(item, order, 0));
        OrderCheckoutPresenter.getActive().reloadOrder();
        // Two sandwiches at 5.25 each make 10.50.
        waitFor(customerScreen, "10.50");
        // Pausing, stopping and destroying the checkout ends it inside this test.
        screen.pause().stop().destroy();
    }

    @Test
    public void surchargeRowShowsTheSurchargeNotTheSubtotal() throws Exception {
        Order order = CheckoutTest.newOrder(PosBackend.login("cashier", "cashier1"));
        // Set before the checkout and its presentation open.
        AppSettings.setCustomerScreenShowFees(true);
        ActivityController<OrderCheckoutActivity> screen = checkoutWithSecondDisplay(order);
        View customerScreen = customerScreen();
        waitFor(customerScreen, "5.25");
        // the order has no surcharge: the row shows none, not the subtotal (5.00)
        assertEquals(Formatter.formatAmount(BigDecimal.ZERO), ((TextView) customerScreen.findViewById(R.id.surchargeAmount)).getText().toString());
        screen.pause().stop().destroy();
    }

    /** Opens the order's checkout, then plugs the customer display in while it is open. */
    private static ActivityController<OrderCheckoutActivity> checkoutWithSecondDisplay(Order order) {
        // switched on before (SettingsTest taps the switch): the setter's notice would reach the screens
        // earlier tests left open
        AppSettings.setBooleanSetting("CUSTOMER_SCREEN_ENABLED", true);
        // The order travels in the intent as JSON, with cash preselected as the payment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(order))
                .putExtra("EXTRA_PRESELECT_PAID_BY", PaidByStatus.CASH);
        ActivityController<OrderCheckoutActivity> screen = Robolectric.buildActivity(OrderCheckoutActivity.class, intent).setup();
        // The display is added after setup, so the presentation must come up in answer to a
        // display arriving while the checkout is open. The presentation flag is set on the
        // display's shadow, and the idle lets the queued display callbacks run.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1200dp-land", Display.TYPE_EXTERNAL);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(id))
                .setFlags(Display.FLAG_PRESENTATION);
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The customer display's view. */
    private static View customerScreen() {
        View customerScreen = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is checked, and the last presentation in the list wins; its decor
            // view holds the whole customer layout.
            if (dialog instanceof CustomerScreenPresentation) customerScreen = dialog.getWindow().getDecorView();
        }
        // Fails the test if no presentation was shown.
        assertNotNull(customerScreen);
        return customerScreen;
    }
}

package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.tap;
import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The tablet checkout of an order of one item (5.25): cash with change, tips and quick cash keys, split tenders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class CheckoutTest {
    private PosSession session;
    private Order order;
    private ActivityController<OrderCheckoutActivity> screen;
    private OrderCheckoutActivity activity;

    @After
    public void end() {
        if (screen != null) screen.pause().stop().destroy();
        HardwareRegister.selectPrinter(null); // a printer picked by a test that failed
    }

    @Test
    public void receiptPaneShowsTheOrdersItemAndTotal() throws Exception {
        session = PosBackend.login("cashier", "cashier1");
        order = newOrder(session);
        order.orderItems.get(0).quantity = 2; // two sandwiches on the line
        await(session.getPaymentModule().updateOrderItem(order.orderItems.get(0), order, true));
        OrderItem cheese = new OrderItem(); // and 0.350 kg of Cheddar, as the order maker's Scales weighs it
        cheese.orderItemId = UUID.randomUUID().toString();
        cheese.orderId = order.orderId;
        cheese.menuItemId = "item-cheese";
        cheese.quantity = 1;
        cheese.measuredAmount = new BigDecimal("0.350");
        await(session.getPaymentModule().addOrderItem(cheese, order, 1));
        screen = Robolectric.buildActivity(OrderCheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(await(session.getOrderModule().loadOrderWithDetails(order))))).setup();
        activity = screen.get();
        View receipt = activity.findViewById(R.id.left_pane);
        waitFor(receipt, "Ham sandwich (5.00)");
        waitFor(receipt, "Cheddar, 0.350 kg (12.00)"); // its weight, as the order maker names the line, and its price a kg
        waitFor(receipt, "5.25 x 2"); // the unit price
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.card));
        ShadowLooper.idleMainLooper();
        // the line's total with tax, whatever the tender
        assertEquals("10.50", ((TextView) receipt.findViewById(R.id.itemTotalPrice)).getText().toString());
        // the totals rows with their labels; no service fee, surcharge or points on this order
        androidx.recyclerview.widget.RecyclerView rows = Screen.find(receipt, androidx.recyclerview.widget.RecyclerView.class);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        waitFor(receipt, activity.getString(R.string.subtotal));
        assertEquals(View.GONE, receipt.findViewById(R.id.serviceFeeAmount).getVisibility());
        assertEquals(View.GONE, receipt.findViewById(R.id.pointsSpent).getVisibility());
        assertEquals(View.GONE, receipt.findViewById(R.id.surchargeAmount).getVisibility());
        // Try again shows only when the receipt fails to load
        assertEquals(false, receipt.findViewById(R.id.try_again_button).isShown());
    }

    @Test
    public void paidOrdersLineShowsItsDiscountOnTheReceipt() throws Exception {
        session = PosBackend.login("cashier", "cashier1");
        order = newOrder(session);
        com.ixtavex.ypos.terminal.core.models.Discount off = new com.ixtavex.ypos.terminal.core.models.Discount();
        off.discountId = "discount-2off";
        off.value = new BigDecimal("2");
        await(session.getPaymentModule().addDiscount(new com.ixtavex.ypos.terminal.core.models.AddDiscountRequest(off, order.orderItems, order)));
        com.ixtavex.ypos.terminal.core.models.OrderPresenterState paid = new com.ixtavex.ypos.terminal.core.models.OrderPresenterState();
        paid.multipleTenders.add(new com.ixtavex.ypos.terminal.core.models.RequestTransaction.TenderParams());
        paid.multipleTenders.get(0).tenderName = "Cash";
        paid.multipleTenders.get(0).amount = new BigDecimal("3.15");
        await(session.getTerminalModule().payOrder(order, paid, PaidByStatus.MULTIPLE, false).map(r -> (Object) r));
        // the paid order's checkout, as the active orders' menu opens it
        screen = Robolectric.buildActivity(OrderCheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(await(session.getOrderModule().loadOrderWithDetails(order))))).setup();
        View receipt = screen.get().findViewById(R.id.left_pane); // a paid order's receipt (still open, its paid actions in the centre)
        waitFor(receipt, "2.00 off");
        waitFor(receipt, "-2.00");
    }

    /** Paid in cash, with the ESC/POS receipt printer picked: one receipt, with its Cash row. */
    @Test
    public void cashPaysTheOrder() throws Exception {
        standin.EscPosNetworkPrinter printer = new standin.EscPosNetworkPrinter();
        com.ixtavex.ypos.terminal.hardware.ReceiptPrintingTest.selectEscPosPrinter(printer);
        View amounts = openCheckout();
        // the number pad: received 5.25 cleared, then 10
        ViewGroup pad = activity.findViewById(R.id.num_pad);
        pad.getChildAt(11).performClick();
        pad.getChildAt(11).performClick();
        tap(pad, "1");
        tap(pad, "0");
        waitFor(amounts, "10.00");
        waitFor(activity.findViewById(R.id.change_container), "4.75");
        payAndWait();
        waitFinished();
        assertNull(ActiveOrdersController.pendingOrderType); // back on active orders, no new order is queued
        Screen.await(() -> printer.lines().stream().anyMatch(line -> line.trim().equals("Thank you!"))); // the receipt the payment prints
        for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // and time for a second one, which it must not print
        }
        HardwareRegister.selectPrinter(null);
        printer.close();
        assertEquals(printer.lines().toString(), 1, printer.lines().stream().filter(line -> line.trim().equals("Thank you!")).count());
        assertTrue(printer.lines().toString(), printer.lines().stream().anyMatch(line -> line.trim().startsWith("Cash ")));
        assertTrue(printer.lines().toString(), printer.lines().stream().anyMatch(line -> line.trim().matches("Change +4\\.75"))); // as the checkout showed it
    }

    /** Closing forbidden (Settings), the paid order stays open on its paid actions; once allowed, Close and new order closes it and queues a new order of its type. */
    @Test
    public void closeAndNewOrderClosesThePaidOrder() throws Exception {
        AppSettings.setForbidToCloseOrders(true);
        openCheckout();
        payAndWait();
        View closeAndNew = waitFor(activity.findViewById(R.id.center_pane), activity.getString(R.string.close_and_new_order));
        AppSettings.setForbidToCloseOrders(false);
        tap(closeAndNew, activity.getString(R.string.close_and_new_order));
        waitFinished();
        assertEquals(OrderStatus.CLOSED, await(session.getOrderModule().loadOrderWithDetails(order)).status);
        assertEquals(OrderType.TAKE_OUT, ActiveOrdersController.pendingOrderType); // the next active orders screen opens it
        ActiveOrdersController.pendingOrderType = null;
    }

    /** The order service's paid check answers what the server holds: a new order is not paid. */
    @Test
    public void newOrderIsNotPaid() throws Exception {
        session = PosBackend.login("cashier", "cashier1");
        assertEquals(false, await(session.getPaymentModule().isOrderPaid(newOrder(session).orderId)));
    }

    @Test
    public void tipAndQuickCashKeyArePaid() throws Exception {
        standin.EscPosNetworkPrinter printer = new standin.EscPosNetworkPrinter();
        com.ixtavex.ypos.terminal.hardware.ReceiptPrintingTest.selectEscPosPrinter(printer);
        View amounts = openCheckout();
        touch(activity.findViewById(R.id.tipsAmount));
        tap(activity.findViewById(R.id.num_pad), "1");
        waitFor(amounts, "6.25");
        touch(activity.findViewById(R.id.receivedAmount));
        tap(amounts, "20");
        waitFor(amounts, "26.25");
        waitFor(activity.findViewById(R.id.change_container), "20.00");
        payAndWait();
        assertEquals(0, BigDecimal.ONE.compareTo(order.tipAmount));
        waitFinished(); // nothing left to pay: the tip is in the receipt's total and paid amount
        Screen.await(() -> printer.lines().stream().anyMatch(line -> line.trim().equals("Thank you!"))); // the receipt the payment prints
        HardwareRegister.selectPrinter(null);
        printer.close();
        assertTrue(printer.lines().toString(), printer.lines().stream().anyMatch(line -> line.trim().matches("Total +6\\.25"))); // the tip in, as the checkout showed it
        // the paid order's receipt: its tips and change
        screen = Robolectric.buildActivity(OrderCheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(order))).setup();
        View receipt = screen.get().findViewById(R.id.center_pane);
        waitFor(receipt, "5.25");
        scrollToEnd(receipt);
        waitFor(receipt, "20.00"); // Change
        assertEquals("1.00", ((TextView) receipt.findViewById(R.id.tipsAmount)).getText().toString());
    }

    /** Multiple with a 1.00 tip: 2.00 typed as the cash part, 2.00 as the card part, then Custom's Voucher pays the rest with them, each part as its tender, the tip once. */
    @Test
    public void partCashPartCustomTenderPayTheOrder() throws Exception {
        View amounts = openCheckout();
        touch(activity.findViewById(R.id.tipsAmount));
        tap(activity.findViewById(R.id.num_pad), "1");
        waitFor(amounts, "6.25");
        addCashPart("2");
        activity.findViewById(R.id.card_click_catcher).performClick();
        tap(activity.findViewById(R.id.num_pad), "2");
        tap((View) activity.findViewById(R.id.right_scroll_view_container).getParent(), activity.getString(R.string.add));
        waitFor(activity.findViewById(R.id.card_amount), "2.00");
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.custom));
        tap(activity.findViewById(R.id.center_pane), "Voucher");
        payAndWait();
        assertEquals(PaidByStatus.MULTIPLE, order.paidBy);
        java.util.List<com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt> receipts = await(session.getPaymentModule().getReceipts(order.orderId, null));
        StringBuilder tenders = new StringBuilder();
        for (com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt.ReceiptTender tender : receipts.get(receipts.size() - 1).tenders) {
            tenders.append(tender.type).append(' ').append(tender.tenderAmount.setScale(2)).append(';');
        }
        assertEquals("CA 2.00;CC 2.00;CUSTOM 2.25;", tenders.toString());
        assertEquals(0, BigDecimal.ONE.compareTo(order.tipAmount)); // once for the order
    }

    /** A part paid (the cash part alone): the receipt's Remaining shows what is left to pay. */
    @Test
    public void partPaidOrderShowsWhatRemains() throws Exception {
        openCheckout();
        addCashPart("2");
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.right_scroll_view_container).getParent();
        tap(panel.getChildAt(panel.getChildCount() - 1), activity.getString(R.string.confirm));
        for (long end = System.currentTimeMillis() + 20_000; order.paymentStatus != com.ixtavex.ypos.terminal.core.models.PaymentStatus.PART_PAID_NOT_REFUNDED
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        View receipt = activity.findViewById(R.id.left_pane);
        // the receipt's rows may load again after a scroll: scrolled to its end until the row is there
        Screen.await(() -> { scrollToEnd(receipt); return Screen.shows(receipt, activity.getString(R.string.remaining)); });
        waitFor(receipt, "3.25");
    }

    private static void scrollToEnd(View receipt) {
        androidx.recyclerview.widget.RecyclerView rows = Screen.find(receipt, androidx.recyclerview.widget.RecyclerView.class);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
    }

    /** Multiple, the cash amount's field, the part typed on the number pad, Add: back on the Multiple pane with that cash part. */
    private void addCashPart(String digit) throws Exception {
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.multiple));
        waitFor(activity.findViewById(R.id.center_pane), activity.getString(R.string.multiple_add_cash));
        activity.findViewById(R.id.cash_click_catcher).performClick();
        tap(activity.findViewById(R.id.num_pad), digit);
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.right_scroll_view_container).getParent();
        tap(panel, activity.getString(R.string.add));
        waitFor(activity.findViewById(R.id.cash_amount), digit + ".00");
    }

    @Test
    public void customTenderChosenInItsPanePaysTheOrder() throws Exception {
        openCheckout();
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.custom));
        tap(activity.findViewById(R.id.center_pane), "Voucher");
        payAndWait();
        assertEquals(PaidByStatus.CUSTOM, order.paidBy);
    }

    /** The phone's Custom pay button: its dialog lists the custom tenders, and the one picked pays. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void phonesCustomDialogsTenderPaysTheOrder() throws Exception {
        session = PosBackend.login("cashier", "cashier1");
        order = newOrder(session);
        screen = Robolectric.buildActivity(OrderCheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(order))).setup();
        activity = screen.get();
        tap(activity.findViewById(R.id.pay3), activity.getString(PaidByStatus.CUSTOM.getNameResId()));
        tap(Screen.dialog("Voucher").getWindow().getDecorView(), "Voucher");
        waitPaid();
        assertEquals(PaidByStatus.CUSTOM, order.paidBy);
    }

    @Test
    public void multiplePaneAddsTheRestInCash() throws Exception {
        openCheckout();
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.custom));
        waitFor(activity.findViewById(R.id.center_pane), "Voucher");
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.multiple));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.center_pane).findViewById(R.id.add_cash).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(activity.findViewById(R.id.cash_amount), "5.25");
        payAndWait();
        assertEquals(PaidByStatus.CASH, order.paidBy); // the one tender added in the pane
    }

    @Test
    public void mobilePaysTheOrder() throws Exception {
        openCheckout();
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.mobile));
        payAndWait();
        assertEquals(PaidByStatus.MOBILE, order.paidBy); // a mobile tender, not cash
    }

    @Test
    public void pointsButtonOpensThePointsPane() throws Exception {
        openCheckout();
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.points));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.center_pane).findViewById(R.id.to_use_amount).isShown());
    }

    @Test
    public void pointsTypedInThePointsPanePayPartOfTheOrder() throws Exception {
        openCheckout("customer-1");
        int before = order.customer.getPointsEarnedSafe();
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.points));
        View pane = activity.findViewById(R.id.center_pane);
        waitFor(pane, "5"); // all the points the order may take, suggested
        touch(pane.findViewById(R.id.to_use_amount));
        Screen.find(pane.findViewById(R.id.num_pad), android.widget.ImageButton.class).performClick();
        tap(pane.findViewById(R.id.num_pad), "2");
        tap((View) activity.findViewById(R.id.right_scroll_view_container).getParent(), activity.getString(R.string.apply));
        for (long end = System.currentTimeMillis() + 20_000; order.amount.compareTo(new BigDecimal("3.15")) != 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals(0, new BigDecimal("3.15").compareTo(order.amount)); // 2.00 off the sandwich, then its 5% tax
        assertEquals(before - 2, order.customer.getPointsEarnedSafe());
    }

    @Test
    public void giftCardFromTheCustomPanePaysTheOrder() throws Exception {
        openCheckout();
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.custom));
        tap(activity.findViewById(R.id.center_pane), activity.getString(R.string.gift_card));
        androidx.appcompat.app.AlertDialog number = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Screen.find(number.getWindow().getDecorView(), android.widget.EditText.class).setText("5000001");
        number.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        payAndWait();
        assertEquals(PaidByStatus.GIFT_CARD, order.paidBy);
    }

    /** A new order, its checkout open on the amounts pane in cash. */
    private View openCheckout() throws Exception {
        return openCheckout(null);
    }

    /** The same for an order of the customer of the id given (if one is). */
    private View openCheckout(String customerId) throws Exception {
        session = PosBackend.login("cashier", "cashier1");
        order = newOrder(session);
        if (customerId != null) {
            com.ixtavex.ypos.terminal.core.models.Customer customer = new com.ixtavex.ypos.terminal.core.models.Customer();
            customer.customerId = customerId;
            await(session.getPaymentModule().setCustomer(order, customer));
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderCheckoutActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(order))
                .putExtra("EXTRA_PRESELECT_PAID_BY", PaidByStatus.CASH);
        screen = Robolectric.buildActivity(OrderCheckoutActivity.class, intent).setup();
        activity = screen.get();
        waitFor(activity.findViewById(R.id.center_pane), "5.25");
        tap(activity.findViewById(R.id.right_pane), activity.getString(R.string.cash));
        return activity.findViewById(R.id.center_pane);
    }

    /** A new take-out order of one sandwich (5.25) on the server. */
    public static Order newOrder(PosSession session) throws Exception {
        return newOrder(session, OrderType.TAKE_OUT, OrderService.SaleMode.NORMAL);
    }

    static Order newOrder(PosSession session, OrderType type, OrderService.SaleMode mode) throws Exception {
        OrderService orders = session.getPaymentModule();
        Order order = await(orders.createOrder(UUID.randomUUID().toString(), type,
                session.getCredentials().storeInfo, mode));
        OrderItem item = new OrderItem();
        item.orderItemId = UUID.randomUUID().toString();
        item.orderId = order.orderId;
        item.menuItemId = "item-sandwich";
        item.quantity = 1;
        await(orders.addOrderItem(item, order, 0));
        return await(session.getOrderModule().loadOrderWithDetails(order));
    }

    /** Taps the accent button after the bottom panel's scroll rows (Confirm on a new order) and waits until the server has the order paid. */
    private void payAndWait() throws Exception {
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.right_scroll_view_container).getParent();
        tap(panel.getChildAt(panel.getChildCount() - 1), activity.getString(R.string.confirm));
        waitPaid();
    }

    private void waitFinished() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing()); // the checkout ends once paid
    }

    private void waitPaid() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !order.isPaidOrRefunded() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertTrue(order.isPaidOrRefunded());
    }

    public static void touch(View field) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
}

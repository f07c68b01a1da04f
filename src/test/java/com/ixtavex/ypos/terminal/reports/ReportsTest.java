package com.ixtavex.ypos.terminal.reports;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.OrderApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.ReportType;
import com.ixtavex.ypos.terminal.hardware.AlertPinPad;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.MainActivityTest;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The tablet reports screen, opened from the nav drawer: each report type chosen, the X report printed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ReportsTest {
    /** An order of the session's terminal with two espressos and the Service 12.5% markup, and a latte removed from it. */
    public static void sell(PosSession session) throws Exception {
        OrderApi api = (OrderApi) session.getOrderModule().getService();
        String id = UUID.randomUUID().toString();
        PosBackend.await(ApiCallback.observe(() -> api.addOrder(id, "5", "", ExecutionContext.orderId(id))));
        for (String menuItem : new String[] {"item-espresso", "item-latte"}) {
            OrderItem item = new OrderItem();
            item.orderId = id;
            item.menuItemId = menuItem;
            item.quantity = 2;
            PosBackend.await(ApiCallback.observe(() -> api.addOrderItem(item, ExecutionContext.orderId(id))));
            if (menuItem.equals("item-latte")) PosBackend.await(ApiCallback.observe(() -> api.removeProductFromOrder(item, ExecutionContext.orderId(id))));
        }
        Discount service = new Discount();
        service.discountId = "markup-service";
        Order order = new Order();
        order.orderId = id;
        PosBackend.await(ApiCallback.observe(() -> api.addDiscountOrMarkup(new AddDiscountRequest(service, null, order), ExecutionContext.orderId(id))));
    }

    /** Signs in and opens the reports from the nav drawer. */
    private static MainActivity openReports() throws Exception {
        MainActivity activity = PosBackend.open(null).get();
        MainActivityTest.waitFor(activity, "ActiveOrdersFragment");
        MainActivityTest.tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.reports));
        MainActivityTest.waitFor(activity, "ReportsFragment");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        MainActivityTest.waitFor(activity, () -> !drawer.isDrawerVisible(GravityCompat.START)); // closed, it lets the screen be touched
        return activity;
    }

    @Test
    public void showsEachReportChosenOnTheScreen() throws Exception {
        sell(PosBackend.login("manager", "manager1"));
        MainActivity activity = openReports();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(list); // the screen's first report: a choice made while it loads is refused (its stage is busy)
        assertTrue(text(list), text(list).contains("Store Corner Cafe")); // on the tablet it opens with when, by whom, where
        for (ReportType type : ReportType.values()) {
            Screen.touch(activity.findViewById(R.id.report_type_button));
            OrderMakerTest.tapRow(activity.getString(type.getLocResId()));
            waitFor(list);
            assertTrue(type + " shows no rows", list.getAdapter().getItemCount() > 0);
            if (type == ReportType.SalesByMenuItemsReport) assertTrue(text(list), text(list).contains("Drinks"));
            if (type == ReportType.DeletedItemsReport) assertTrue(text(list), text(list).contains("Drinks"));
            if (type == ReportType.SalesByCategoryReport || type == ReportType.SalesByOrderCreatorReport) // (unpaid, no cashier's row)
                assertTrue(text(list), text(list).matches("(?s).*Business day start\\|\\d.*")); // the shift's start
        }
    }

    /** A creator's row of the sales by order creator, opened, shows the creator's total sales (of two orders: not their average). */
    @Test
    public void openedCreatorRowShowsItsTotalSales() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        sell(session);
        sell(session);
        MainActivity activity = openReports();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(list);
        Screen.touch(activity.findViewById(R.id.report_type_button));
        OrderMakerTest.tapRow(activity.getString(ReportType.SalesByOrderCreatorReport.getLocResId()));
        waitFor(list);
        View row = null;
        for (int i = 0; row == null && i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.chevron) != null) row = list.getChildAt(i);
        String total = activity.getString(R.string.total_sales) + "|" + ((TextView) row.findViewById(R.id.category_value)).getText() + "|";
        Screen.touch(row);
        for (long end = System.currentTimeMillis() + 5_000; !text(list).contains(activity.getString(R.string.total_sales)) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(text(list), text(list).contains(total));
    }

    /** Print sends the X report to the pin pad that can print it (here the beta builds' alert pin pad). */
    @Test
    public void printSendsTheXReportToThePinPad() throws Exception {
        PosBackend.login("manager", "manager1");
        MainActivity activity = openReports(); // (signed in, the main screen prepares the hardware of the settings)
        HardwareRegister.selectPinPad(new AlertPinPad());
        try {
            Screen.touch(activity.findViewById(R.id.print_button));
            OrderMakerTest.tapRow(activity.getString(R.string.x_report));
            for (long end = System.currentTimeMillis() + 20_000; !ShadowToast.showedToast("Alert printer printed XReport"); Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no X report printed");
                ShadowLooper.idleMainLooper();
            }
        } finally {
            HardwareRegister.selectPinPad(null);
        }
    }

    /** The texts of the rows shown. */
    static String text(ViewGroup group) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) text.append(((TextView) child).getText()).append('|');
            if (child instanceof ViewGroup) text.append(text((ViewGroup) child));
        }
        return text.toString();
    }

    public static void waitFor(RecyclerView list) throws InterruptedException {
        View progress = ((View) list.getParent()).findViewById(R.id.progress);
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            // loaded and shown (the progress may not have appeared yet right after the choice)
            if (progress.getVisibility() != View.VISIBLE && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) return;
        }
    }
}

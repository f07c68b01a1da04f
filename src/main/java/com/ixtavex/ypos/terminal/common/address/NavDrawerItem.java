/*
 * Defines the entries of the navigation drawer, each binding an icon, a label string, the menu
 * item id, a factory that builds the entry's fragment and a tag for that fragment. The factory is
 * a Func0, so a fragment is only created when a caller invokes it, and each call yields whatever
 * that factory returns. getByMenuId turns a selected menu id back into its entry.
 */
package com.ixtavex.ypos.terminal.common.address;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerFragment;
import com.ixtavex.ypos.terminal.checkin.fragments.CheckInParentFragment;
import com.ixtavex.ypos.terminal.inventory.fragments.InventoryActListFragment;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFragment;
import com.ixtavex.ypos.terminal.order.fragments.ClosedOrdersFragment;
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment;
import com.ixtavex.ypos.terminal.settings.fragments.SettingsFragment;

import rx.functions.Func0;

public enum NavDrawerItem {
    /**
     * Each constant's tag is a plain string and need not match the fragment's class name, as
     * ACTIVE_ORDERS and CLOSED_ORDERS show.
     */
    ACTIVE_ORDERS(R.drawable.ic_nav_active_orders,
            R.string.active_orders,
            R.id.navDrawer_active_orders,
            ActiveOrdersFragment::getDefaultInstance,
            "ActiveOrders"),

    CLOSED_ORDERS(R.drawable.ic_nav_closed_orders,
            R.string.closed_orders,
            R.id.navDrawer_closed_orders,
            ClosedOrdersFragment::newInstance,
            "ClosedOrdersListFragment"),

    DELIVERY(R.drawable.ic_menu_delivery_18,
            R.string.delivery,
            R.id.navDrawer_closed_orders,
            ActiveOrdersController.ActiveOrdersMode.DELIVERY_ALL::getFragment,
            "Delivery"),

    CASH_DRAWER(R.drawable.ic_nav_cashdrawer,
            R.string.cash_drawer,
            R.id.navDrawer_cash_drawer,
            () -> CashDrawerFragment.newInstance(0),
            "CashDrawerFragment"),

    REPORTS(R.drawable.ic_nav_reports,
            R.string.reports,
            R.id.navDrawer_reports,
            () -> ReportsFragment.Companion.newInstance(null, null),

            "ReportsFragment"),

    /**
     * The tag is read from the fragment's Kotlin companion instead of a literal, so it follows
     * whatever that companion returns.
     */
    INVENTORY(R.drawable.ic_nav_inventory,
            R.string.inventory,
            R.id.navDrawer_inventory,
            InventoryActListFragment.Companion::newInstance,
            InventoryActListFragment.Companion.getLogTag()),

    SETTINGS(R.drawable.ic_nav_settings,
            R.string.settings,
            R.id.navDrawer_settings,
            () -> SettingsFragment.newInstance(false),
            "SettingsFragment"),

    /**
     * Shares icon, label, menu id and tag with SETTINGS and differs only by passing true to the
     * settings factory, so both build fragments under the same tag.
     */
    SETTINGS_BLOCKED(R.drawable.ic_nav_settings,
            R.string.settings,
            R.id.navDrawer_settings,
            () -> SettingsFragment.newInstance(true),
            "SettingsFragment"),

    CHECK_IN(R.drawable.ic_nav_verification,
            R.string.check_in,
            R.id.navDrawer_check_in,
            () -> CheckInParentFragment.create(),
            "CheckInParentFragment");

    /**
     * Hamburger Menu Drawable ID
     */
    public int drawableId;

    /**
     * Hamburger Menu String Resource ID
     */
    public final int labelStringId;

    /**
     * Navigation Drawer ID
     */
    public final int navDrawerId;

    /**
     * Fragment Producer
     */
    public final Func0<BaseFragment> fragmentProducer;

    /**
     * Fragment Tag
     */
    public final String tag;

    NavDrawerItem(int drawRes,
                  int stringRes,
                  int navId,
                  Func0<BaseFragment> fragmentProducer, String tag) {
        this.drawableId = drawRes;
        this.labelStringId = stringRes;
        this.navDrawerId = navId;
        this.fragmentProducer = fragmentProducer;
        this.tag = tag;
    }

    /**
     * Scans constants in declaration order and returns the first whose navDrawerId matches, or
     * null when none does, so callers must handle null. Because SETTINGS precedes
     * SETTINGS_BLOCKED, the settings id always resolves to SETTINGS.
     */
    public static NavDrawerItem getByMenuId(int navId) {
        for (NavDrawerItem item : NavDrawerItem.values()) {
            if (item.navDrawerId == navId) {
                return item;
            }
        }
        return null;
    }

}

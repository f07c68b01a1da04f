package com.ixtavex.ypos.terminal.store.adapters;

import com.ixtavex.ypos.terminal.common.misc.ObservationRegistry;
import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder;
import com.ixtavex.ypos.terminal.core.helpers.Subscribable;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

/**
 * What a cart screen offers its adapter: the order maker, the fragment that hosts dialogs, the
 * empty state, the kiosk main-screen flag, a cart-changed signal and the selected order item.
 */
public interface StoreView extends ObserversManagerHolder, ObservationRegistry, Subscribable {
    OrderMakerContract getOrderMaker();

    BaseFragment getDialogHost();

    void hideEmptyState();

    boolean isKioskMainScreen();

    void notifyCartChanged();

    void showEmptyState();

    void selectOrderItem(String orderItemId, boolean fromModifiers);

    String getSelectedOrderItemId();
}

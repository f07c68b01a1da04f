package com.ixtavex.ypos.terminal.store.adapters;

import com.ixtavex.ypos.terminal.common.misc.ObservationRegistry;
import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder;
import com.ixtavex.ypos.terminal.core.helpers.Subscribable;
import com.ixtavex.ypos.terminal.store.OrderMakerContract;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

/**
 * What a store screen offers: the order maker, the session fragment, the progress and message
 * display, the busy state, a UI refresh and a title.
 */
public interface StoreView extends ObserversManagerHolder, ObservationRegistry, Subscribable {
    OrderMakerContract getOrderMaker();

    BaseFragment getSession();

    void hideProgress();

    boolean isBusy();

    void refreshUi();

    void showProgress();

    void showMessage(String str, boolean showProgressBar);

    String getTitle();
}

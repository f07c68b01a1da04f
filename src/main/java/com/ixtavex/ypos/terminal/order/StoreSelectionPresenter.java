/*
 * Fetches the session's store list, turns an empty result into a NO_RESULTS failure, and shows the
 * stores in a searchable dialog whose pick or clear is passed to the StoreListener. The
 * subscription is registered with the hosting fragment through addSub. Any failure, including the
 * empty case, ends in handleError, which logs it and shows an error dialog.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.TitledOption;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class StoreSelectionPresenter {
    private final Context context;
    private final BaseFragment view;
    private final StoreListener listener;

    public StoreSelectionPresenter(StoreListener listener, BaseFragment view) {
        this.listener = listener;
        this.context = view.getContext();
        this.view = view;
    }

    /**
     * Throwing inside doOnSuccess sends the empty-list failure to the error consumer, so
     * showStores only ever receives a non-empty list.
     */
    public void loadStores() {
        view.addSub(
                PosAccount.getSession().getStoreModule().getStores().doOnSuccess(
                        stores -> requireStores(stores))
                        .subscribe(stores -> showStores(stores), e -> handleError(e)));
    }

    private static void requireStores(List<Store> stores) {
        if (Utilities.isEmptyCollection(stores)) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.NO_RESULTS));
        }
    }

    private void showStores(List<Store> stores) {
        List<TitledOption> options = new ArrayList<>();
        for (int i = 0; i < stores.size(); i++) {
            Store store = stores.get(i);
            // Each option is titled with the store's safe name and carries the Store object itself
            // as its payload.
            options.add(new TitledOption(store.getNameSafe(), store, false));
        }
        AlertDialogHelper.showSearchableListDialog(
                options, view,
                view.getString(R.string.select_store), null, listener::onStoreSelected, false, null, listener::onStoreCleared);
    }

    /**
     * Shared by request errors and the NO_RESULTS failure; both are logged before the error dialog
     * is created.
     */
    private static void handleError(Throwable e) {
        AppLogger.logException(e);
        ErrorHandler.createErrorDialog(e);
    }
}

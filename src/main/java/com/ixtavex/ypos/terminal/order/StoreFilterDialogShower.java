/*
 * Loads the store list and shows a searchable multi-select dialog that edits a caller-owned set of
 * selected store IDs. load uses the host's "loadingStoreFilter" stage to keep runs from
 * overlapping, fetches stores from the session's kitchen module and treats an empty result as a
 * NO_RESULTS error. The dialog lists stores sorted by name, pre-checked from the set. OK rewrites
 * the set from the checked options, Reset empties it, and Cancel leaves it alone. Each change is
 * pushed to the host through updateSelectedStores.
 */
package com.ixtavex.ypos.terminal.order;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.misc.TextProvider;
import com.ixtavex.ypos.terminal.common.misc.TitledOption;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.SearchableListView;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StoreFilterDialogShower {
    /**
     * Services the dialog needs from its screen. getPreferences supplies the stage flags used to
     * keep loads from overlapping.
     */
    public interface StoreFilterHost {
        void updateSelectedStores(Set<String> selectedStoreIds);
        rx.Subscription addSub(rx.Subscription subscription);
        BaseActivity getBaseActivity();
        Context getContext();
        void processDialog(Dialog dialog);
        OperationStage getPreferences();
    }

    private final StoreFilterHost host;
    /**
     * Owned by the caller and changed in place by OK and Reset, then passed back to the host.
     */
    private final Set<String> selectedStoreIds;
    /**
     * Options built for the current dialog; null until the first dialog is shown.
     */
    private List<TitledOption<String>> selectableItems;

    public StoreFilterDialogShower(Set<String> selectedStoreIds, StoreFilterHost host) {
        this.selectedStoreIds = selectedStoreIds;
        this.host = host;
    }

    public void load() {
       // If tryStart refuses the stage, nothing is loaded. markDone releases the stage after each
       // load.
       if (!this.host.getPreferences().tryStart("loadingStoreFilter")) {
           return;
       }
       // doAfterTerminate clears the stage after both success and error, so a failed load does not
       // block the next one.
       this.host.addSub(
           PosAccount.getSession().getKitchenModule().stores()
           .doOnSuccess(
               (stores) -> {
                   // An empty or missing list throws here, so it takes the error path and no
                   // dialog opens.
                   if (Utilities.isEmptyCollection(stores)) throw new PosFailThrowable(PosFail.fromType(PosFailType.NO_RESULTS));
               })
           .doAfterTerminate(
               () -> this.clearLoadingFlag()
           )
           .subscribe(
               (stores) -> this.showStoreDialog(stores),
               (error) -> handleError(error)
           )
       );
    }

    private void clearLoadingFlag() {
        this.host.getPreferences().markDone("loadingStoreFilter");
    }

    private void showStoreDialog(List<Store> stores) {
        this.selectableItems = new ArrayList<>();
        // Sorts the fetched list in place using String.compareTo on getNameSafe. The comparison is
        // case-sensitive, so "Zeta" sorts before "alpha".
        Collections.sort((List<Store>)stores,
                          (lhs, rhs) -> lhs.getNameSafe().compareTo(rhs.getNameSafe()));
        for(int i = 0; i < stores.size(); i++) {
            Store current = stores.get(i);
            // Each option shows the store name, carries its id, and starts checked when that id is
            // already in the selected set.
            this.selectableItems.add(new TitledOption<>(
                    current.getNameSafe(),
                    current.id,
                    this.selectedStoreIds.contains(current.id)
            ));
        }

        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(this.host.getContext());
        builder.setTitleResId(R.string.select_stores);
        boolean applyHighlight = true;
        SearchableListView searchableListView = new SearchableListView(
                host.getBaseActivity(),
                this.selectableItems,
                -1,
                (filter, option) -> {
                    // Case-insensitive substring match on the option text; for example, the filter
                    // "AIN" matches "Main Street".
                    return ((TextProvider) option).getText().toString().toLowerCase()
                                .contains(((String) filter).toLowerCase());
                },
                applyHighlight,
                null);
        builder.setCustomView(searchableListView);
        builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setPositiveButton(R.string.ok_button_text, (dialog, which) -> this.onOkClicked(dialog, which));
        builder.setNegativeButton(R.string.cancel_button_text, (dialog, which) -> StoreFilterDialogShower.onCancelClicked(dialog, which));
        builder.setNeutralButton(R.string.reset, (dialog, which) -> this.onResetClicked(dialog, which));
        // The host processes this dialog only after it is already shown.
        androidx.appcompat.app.AlertDialog dialog = builder.show();
        this.host.processDialog(dialog);
    }

    private void onOkClicked(final DialogInterface dialog, int which) {
        this.applySelection();
    }

    /**
     * Cancel leaves the set unchanged, so any checks made in the dialog are discarded.
     */
    private static void onCancelClicked(final DialogInterface dialog, int which) {
        // no-op
    }

    private void onResetClicked(final DialogInterface dialog, int which) {
        this.clearSelection();
    }

    private static void handleError(Throwable error) {
        AppLogger.logException(error);
        ErrorHandler.createErrorDialog(error);
    }

    /**
     * Reset empties the set regardless of what is checked in the dialog.
     */
    private void clearSelection() {
        this.selectedStoreIds.clear();
        this.host.updateSelectedStores(this.selectedStoreIds);
    }

    private void applySelection() {
        // Guards against an OK before any dialog has built the options.
        if (this.selectableItems == null) return;
        // Clearing first makes the set match the checked options exactly, which drops IDs of
        // stores that are no longer listed.
        this.selectedStoreIds.clear();
        for (int i = 0; i < this.selectableItems.size(); i++) {
            TitledOption<String> store = this.selectableItems.get(i);
            if (store.selected) {
                this.selectedStoreIds.add(store.value);
            }
        }
        this.host.updateSelectedStores(this.selectedStoreIds);
    }
}

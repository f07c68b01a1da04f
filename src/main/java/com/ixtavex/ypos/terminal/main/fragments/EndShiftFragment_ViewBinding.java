/*
 * Binds the end-shift screen's toolbar and three buttons from a view tree into the fragment's
 * fields, and sends each button's clicks to its handler through a debouncing listener. The
 * constructor does every lookup and fails if a required view is missing or has the wrong type.
 * unbind reverses the work by clearing the fields and listeners, and it may run only once.
 */
package com.ixtavex.ypos.terminal.main.fragments;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class EndShiftFragment_ViewBinding implements Unbinder {
    private EndShiftFragment target;
    /**
     * The clicked views are kept here so unbind can detach their listeners after the fragment's
     * fields are cleared.
     */
    private View endShiftView;
    private View closeOrdersView;
    private View cashierOutView;

    public EndShiftFragment_ViewBinding(EndShiftFragment target, View source) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        // One lookup serves both the field and the click binding; the description string is used
        // in the error message if the id is not found.
        View view = Utils.findRequiredView(source, R.id.end_shift_button, "field 'endShiftButton' and method 'onEndShiftClick'");
        target.endShiftButton = Utils.castView(view, R.id.end_shift_button, "field 'endShiftButton'", Button.class);
        endShiftView = view;
        // The debouncing listener from the binding library drops clicks that follow one another in
        // quick succession.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onEndShiftClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.close_orders, "field 'closeOrdersButton' and method 'onCloseOrdersClick'");
        target.closeOrdersButton = Utils.castView(view, R.id.close_orders, "field 'closeOrdersButton'", Button.class);
        closeOrdersView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCloseOrdersClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.cashier_out, "field 'cashierOutButton' and method 'onCashierOutClick'");
        target.cashierOutButton = Utils.castView(view, R.id.cashier_out, "field 'cashierOutButton'", Button.class);
        cashierOutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCashierOutClick();
            }
        });
    }

    @Override
    public void unbind() {
        EndShiftFragment target = this.target;
        // A null target means unbind already ran, so a second call throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is cleared first, which marks these bindings as released before the fields
        // are nulled.
        this.target = null;
        target.toolbar = null;
        target.endShiftButton = null;
        target.closeOrdersButton = null;
        target.cashierOutButton = null;
        endShiftView.setOnClickListener(null);
        endShiftView = null;
        closeOrdersView.setOnClickListener(null);
        closeOrdersView = null;
        cashierOutView.setOnClickListener(null);
        cashierOutView = null;
    }
}

/*
 * Connects OrderAmountsFragment's view fields and click handlers to a view hierarchy, and
 * disconnects them again. The constructor resolves the required views, through ButterKnife's
 * Utils, which throw if a view is missing or of the wrong type. It resolves the toolbar and add
 * button as optional. It gives the add button, the total click catcher and the cancel button
 * debouncing listeners that call the fragment's handlers, and it keeps each view it found so
 * unbind can remove that listener. unbind may run once; it nulls every bound fragment field and
 * clears the listeners.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderAmountsFragment_ViewBinding implements Unbinder {
    private OrderAmountsFragment target;

    private View addButtonView;
    private View totalClickCatcherView;
    private View cancelButtonView;

    public OrderAmountsFragment_ViewBinding(final OrderAmountsFragment target, View source) {
        this.target = target;

        // Any of these six views missing from the layout makes the constructor throw, so every
        // layout used by the fragment must contain them.
        target.subtotalAmount = Utils.findRequiredViewAsType(source, R.id.subtotalAmount, "field 'subtotalAmount'", EditText.class);
        target.totalAmount = Utils.findRequiredViewAsType(source, R.id.totalAmount, "field 'totalAmount'", EditText.class);
        target.receivedAmount = Utils.findRequiredViewAsType(source, R.id.receivedAmount, "field 'receivedAmount'", EditText.class);
        target.tipsAmount = Utils.findRequiredViewAsType(source, R.id.tipsAmount, "field 'tipsAmount'", EditText.class);
        target.changeAmount = Utils.findRequiredViewAsType(source, R.id.changeAmount, "field 'changeAmount'", TextView.class);
        target.changeContainer = Utils.findRequiredView(source, R.id.change_container, "field 'changeContainer'");
        target.toolbar = Utils.findOptionalViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);

        // castView accepts a missing view, so layouts without an add button leave the field null
        // and attach no listener.
        View addButtonView = source.findViewById(R.id.add_button);
        target.addButton = Utils.castView(addButtonView, R.id.add_button, "field 'addButton'", Button.class);
        if (addButtonView != null) {
            this.addButtonView = addButtonView;
            // The debouncing listener suppresses rapid repeated clicks before calling the
            // fragment's handler.
            addButtonView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onAddClick();
                }
            });
        }

        // The click catcher and cancel button are not stored on the fragment; they are kept here
        // only so their listeners can be removed on unbind.
        View totalClickCatcherView = source.findViewById(R.id.total_click_catcher);
        if (totalClickCatcherView != null) {
            this.totalClickCatcherView = totalClickCatcherView;
            totalClickCatcherView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onTotalClickCatcherClick();
                }
            });
        }

        View cancelButtonView = source.findViewById(R.id.cancel_button);
        if (cancelButtonView != null) {
            this.cancelButtonView = cancelButtonView;
            cancelButtonView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onCancelClick();
                }
            });
        }
    }

    @Override
    public void unbind() {
        OrderAmountsFragment target = this.target;
        // The target is cleared first, so a second unbind throws instead of touching the fragment
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.subtotalAmount = null;
        target.totalAmount = null;
        target.receivedAmount = null;
        target.tipsAmount = null;
        target.changeAmount = null;
        target.changeContainer = null;
        target.toolbar = null;
        target.addButton = null;

        // Removing the listeners stops the views from calling back into the fragment once its
        // fields are null.
        if (addButtonView != null) {
            addButtonView.setOnClickListener(null);
            addButtonView = null;
        }

        if (totalClickCatcherView != null) {
            totalClickCatcherView.setOnClickListener(null);
            totalClickCatcherView = null;
        }
        if (cancelButtonView != null) {
            cancelButtonView.setOnClickListener(null);
            cancelButtonView = null;
        }
    }
}

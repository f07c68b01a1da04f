/*
 * Binds the base item fragment's toolbar, content view and cart button, each one optional, so a
 * layout without them still binds and leaves those fields null. Unbind clears them and rejects a
 * second call.
 */
package com.ixtavex.ypos.terminal.inventory.fragments;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class InventoryItemsBaseFragment_ViewBinding implements Unbinder {
    private InventoryItemsBaseFragment target;

    public InventoryItemsBaseFragment_ViewBinding(InventoryItemsBaseFragment target, View source) {
        this.target = target;

        target.toolbar = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        // A plain lookup with no type check, so a missing content view is simply null.
        target.contentUi = source.findViewById(R.id.content_ui);
        target.cartButton = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.cart_button, "field 'cartButton'", Button.class);
    }

    @Override
    public void unbind() {
        final InventoryItemsBaseFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.contentUi = null;
        target.cartButton = null;
    }
}

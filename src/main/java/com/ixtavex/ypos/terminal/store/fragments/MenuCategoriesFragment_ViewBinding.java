/*
 * Binds the cart button for MenuCategoriesFragment after the base class bindings, as the required
 * view R.id.cart_button cast to Button. unbind clears that field, then the base bindings, and
 * refuses to run twice.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.view.View;
import android.widget.Button;

import com.ixtavex.ypos.terminal.R;

public class MenuCategoriesFragment_ViewBinding extends OrderMakerBaseFragment_ViewBinding {
    private MenuCategoriesFragment target;

    public MenuCategoriesFragment_ViewBinding(MenuCategoriesFragment target, View source) {
        super(target, source);

        this.target = target;

        target.cartButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.cart_button, "field 'cartButton'", Button.class);
    }

    @Override
    public void unbind() {
        MenuCategoriesFragment target = this.target;
        // The cleared target marks a finished unbind, so a second call throws instead of silently
        // passing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cartButton = null;

        super.unbind();
    }
}

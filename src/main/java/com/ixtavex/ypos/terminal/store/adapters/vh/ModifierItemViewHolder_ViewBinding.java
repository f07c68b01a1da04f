/*
 * Butter Knife binding that fills the five view fields of a ModifierItemViewHolder and routes both
 * quantity buttons to its onPlusMinusClick. It keeps its own references to the two buttons so that
 * unbind can remove their listeners after clearing the holder's fields.
 */
package com.ixtavex.ypos.terminal.store.adapters.vh;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class ModifierItemViewHolder_ViewBinding implements Unbinder {
    private ModifierItemViewHolder target;
    private View plusView;
    private View minusView;

    public ModifierItemViewHolder_ViewBinding(final ModifierItemViewHolder modifierItemViewHolder, View view) {
        this.target = modifierItemViewHolder;
        // Every lookup here is required, so a layout missing any of these views fails at binding
        // time.
        modifierItemViewHolder.modifierName = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.modifier_name, "field 'modifierName'", TextView.class);
        modifierItemViewHolder.modifierQty = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.modifier_qty, "field 'modifierQty'", TextView.class);
        modifierItemViewHolder.modifierPrice = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.modifier_price, "field 'modifierPrice'", TextView.class);
        // The button is looked up as a plain View for the listener and cast separately for the
        // typed field.
        View viewPlusQty = butterknife.internal.Utils.findRequiredView(view, R.id.plus_qty, "field 'plusQty'");
        modifierItemViewHolder.plusQty = butterknife.internal.Utils.castView(viewPlusQty, R.id.plus_qty, "field 'plusQty'", Button.class);
        this.plusView = viewPlusQty;
        // The debouncing listener drops further clicks until its re-enable runs on the main
        // thread, so a fast double tap counts once.
        viewPlusQty.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                modifierItemViewHolder.onPlusMinusClick(view);
            }
        });
        View viewMinusQty = butterknife.internal.Utils.findRequiredView(view, R.id.minus_qty, "field 'minusQty'");
        modifierItemViewHolder.minusQty = butterknife.internal.Utils.castView(viewMinusQty, R.id.minus_qty, "field 'minusQty'", Button.class);
        this.minusView = viewMinusQty;
        viewMinusQty.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                modifierItemViewHolder.onPlusMinusClick(view);
            }
        });
    }

    @Override
    public void unbind() {
        ModifierItemViewHolder modifierItemViewHolder = this.target;
        // A second unbind throws.
        if (modifierItemViewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        modifierItemViewHolder.modifierName = null;
        modifierItemViewHolder.modifierQty = null;
        modifierItemViewHolder.modifierPrice = null;
        modifierItemViewHolder.plusQty = null;
        modifierItemViewHolder.minusQty = null;
        // Listeners are removed so the buttons no longer call into a holder whose views have been
        // cleared.
        this.plusView.setOnClickListener(null);
        this.plusView = null;
        this.minusView.setOnClickListener(null);
        this.minusView = null;
    }
}

/*
 * Binds the views of a KioskShoppingCartFragment.ChooserViewHolder to its fields and clears them
 * again on unbind. The constructor fills the fields, and unbind nulls the same four fields.
 */
package com.ixtavex.ypos.terminal.kiosk.fragments;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KioskShoppingCartFragment$ChooserViewHolder_ViewBinding implements Unbinder
    {
    private KioskShoppingCartFragment.ChooserViewHolder target;

    public KioskShoppingCartFragment$ChooserViewHolder_ViewBinding(final KioskShoppingCartFragment.ChooserViewHolder target, final View source)
        {
        this.target = target;

        // ButterKnife's required lookups throw if the id is missing or has another type; the
        // quoted field name is used in that error message.
        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.details = Utils.findRequiredViewAsType(source, R.id.details, "field 'details'", TextView.class);
        // The selection decorator stub is optional, so the field is null when the layout lacks
        // that id.
        target.selectionDecoratorStub = Utils.findOptionalViewAsType(source, R.id.selection_decorator_stub, "field 'selectionDecoratorStub'", ViewStub.class);
        }

    @Override
    public void unbind()
        {
        KioskShoppingCartFragment.ChooserViewHolder target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null)
            {
            throw new IllegalStateException("Bindings already cleared.");
            }
        this.target = null;

        target.icon = null;
        target.title = null;
        target.details = null;
        target.selectionDecoratorStub = null;
        }
    }

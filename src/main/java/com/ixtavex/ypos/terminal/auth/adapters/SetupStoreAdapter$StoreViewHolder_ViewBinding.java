/*
 * Connects StoreViewHolder's label field to the setup_li_label TextView in the row view; unbind()
 * sets that field back to null.
 */
package com.ixtavex.ypos.terminal.auth.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class SetupStoreAdapter$StoreViewHolder_ViewBinding implements Unbinder {
    private SetupStoreAdapter.StoreViewHolder target;

    public SetupStoreAdapter$StoreViewHolder_ViewBinding(SetupStoreAdapter.StoreViewHolder target, View source) {
        this.target = target;

        target.label = Utils.findRequiredViewAsType(source, R.id.setup_li_label, "field 'label'", TextView.class);
    }

    @Override
    public void unbind() {
        SetupStoreAdapter.StoreViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so a second unbind() reaches the IllegalStateException above.
        this.target = null;

        target.label = null;
    }
}

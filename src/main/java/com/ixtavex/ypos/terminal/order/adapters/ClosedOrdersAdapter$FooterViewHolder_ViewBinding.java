/*
 * Binds the footer holder's label, found under the platform text1 id, and its progress bar, both
 * required, and nulls them on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class ClosedOrdersAdapter$FooterViewHolder_ViewBinding implements Unbinder {
    private ClosedOrdersAdapter.FooterViewHolder target;

    public ClosedOrdersAdapter$FooterViewHolder_ViewBinding(ClosedOrdersAdapter.FooterViewHolder target, View source) {
        this.target = target;

        // Both lookups fail immediately if the footer layout lacks the view.
        target.label = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'label'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        ClosedOrdersAdapter.FooterViewHolder target = this.target;
        // Clearing the target first makes unbind single-use; a repeated call throws
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.label = null;
        target.progressBar = null;
    }
}

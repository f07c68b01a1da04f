/*
 * Connects the list footer's text label and progress bar to the footer holder's fields, and clears
 * them on unbind, which can succeed only once.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class ActiveOrdersAdapter$FooterViewHolder_ViewBinding implements Unbinder {
    private ActiveOrdersAdapter.FooterViewHolder target;

    public ActiveOrdersAdapter$FooterViewHolder_ViewBinding(ActiveOrdersAdapter.FooterViewHolder target, View source) {
        this.target = target;

        // Both lookups are required and throw if the footer layout lacks the id; the label uses
        // the platform's text1 id rather than an app id.
        target.label = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'label'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        ActiveOrdersAdapter.FooterViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.label = null;
        target.progressBar = null;
    }
}

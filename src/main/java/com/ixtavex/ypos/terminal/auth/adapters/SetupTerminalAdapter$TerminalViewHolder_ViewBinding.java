/*
 * Connects TerminalViewHolder's label field to the setup_li_label TextView in the row view;
 * unbind() sets that field back to null again.
 */
package com.ixtavex.ypos.terminal.auth.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class SetupTerminalAdapter$TerminalViewHolder_ViewBinding implements Unbinder {
    private SetupTerminalAdapter.TerminalViewHolder target;

    public SetupTerminalAdapter$TerminalViewHolder_ViewBinding(SetupTerminalAdapter.TerminalViewHolder target,
            View source) {
        this.target = target;

        target.label = Utils.findRequiredViewAsType(source, R.id.setup_li_label, "field 'label'", TextView.class);
    }

    @Override
    public void unbind() {
        SetupTerminalAdapter.TerminalViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so calling unbind() a second time reaches the
        // IllegalStateException above.
        this.target = null;

        target.label = null;
    }
}

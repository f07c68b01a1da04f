/*
 * Puts the customer row's icon, title, details and root views into a
 * CheckInAdapter.CustomerViewHolder by resource id, and clears them again on unbind. The
 * constructor fills the fields. The first unbind nulls the target, so a second unbind throws.
 */
package com.ixtavex.ypos.terminal.checkin.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CheckInAdapter$CustomerViewHolder_ViewBinding implements Unbinder {

    private CheckInAdapter.CustomerViewHolder target;

    public CheckInAdapter$CustomerViewHolder_ViewBinding(CheckInAdapter.CustomerViewHolder target, View source) {
        this.target = target;

        // If an id is missing from the row layout or has the wrong view type, the lookup fails
        // with a message naming the field.
        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.details = Utils.findRequiredViewAsType(source, R.id.details, "field 'details'", TextView.class);
        target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    }

    @Override
    public void unbind() {
        CheckInAdapter.CustomerViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        else {
            // The target reference is cleared before the fields, so a repeated unbind hits the
            // null check above instead of writing to the holder again.
            this.target = null;
            target.icon = null;
            target.title = null;
            target.details = null;
            target.root = null;
        }
    }
}

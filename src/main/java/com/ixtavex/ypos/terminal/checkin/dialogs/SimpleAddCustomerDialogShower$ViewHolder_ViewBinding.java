/*
 * Puts the two text input layouts and their first name and phone fields into a
 * SimpleAddCustomerDialogShower.ViewHolder by resource id, and nulls them on unbind. The
 * ViewHolder builds its loadingSwitcher itself, so that field is not touched here. Calling unbind
 * a second time throws because the target has already been cleared.
 */
package com.ixtavex.ypos.terminal.checkin.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;

public class SimpleAddCustomerDialogShower$ViewHolder_ViewBinding implements Unbinder {

    private SimpleAddCustomerDialogShower.ViewHolder target;

    public SimpleAddCustomerDialogShower$ViewHolder_ViewBinding(SimpleAddCustomerDialogShower.ViewHolder target, View source) {
        this.target = target;

        // Each lookup throws with the field name if the dialog layout lacks the id or the view has
        // another type.
        target.firstNameEditLayout = Utils.findRequiredViewAsType(source, R.id.first_name_text_input_layout, "field 'firstNameEditLayout'", TextInputLayout.class);
        target.firstNameEdit = Utils.findRequiredViewAsType(source, R.id.first_name, "field 'firstNameEdit'", EditText.class);
        target.phoneEditLayout = Utils.findRequiredViewAsType(source, R.id.phone_text_input_layout, "field 'phoneEditLayout'", TextInputLayout.class);
        target.phoneEdit = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phoneEdit'", EditText.class);
    }

    @Override
    public void unbind() {
        SimpleAddCustomerDialogShower.ViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        else {
            // The target is cleared first so that any later unbind fails at the null check.
            this.target = null;
            target.firstNameEditLayout = null;
            target.firstNameEdit = null;
            target.phoneEditLayout = null;
            target.phoneEdit = null;
        }
    }
}

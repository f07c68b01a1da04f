/*
 * Connects each view field of the customer dialog's ViewHolder to its view in the inflated layout,
 * looked up by resource id, and detaches them again on unbind. The constructor fills every bound
 * field from the given source view, and unbind nulls them all. Unbind works only once: it clears
 * the stored target before anything else and throws if it finds the target already cleared. The
 * holder's loader field is not set here, since ViewHolder builds it itself after binding.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.ixtavex.ypos.terminal.R;

public class EditCustomerDialogShower$ViewHolder_ViewBinding implements Unbinder
{
    /**
     * Holder whose fields are filled and later cleared; null after unbind, and that null marks the
     * bindings as already released.
     */
    private EditCustomerDialogShower.ViewHolder target;

    /**
     * Every listed id must exist under source with a matching type, or construction fails with an
     * exception that names the field.
     */
    public EditCustomerDialogShower$ViewHolder_ViewBinding(EditCustomerDialogShower.ViewHolder target,
                                                           View source)
    {
        this.target = target;

        // The quoted field name only feeds the error message if the view is not found; it does not
        // choose which field gets assigned.
        target.firstNameEditLayout = Utils.findRequiredViewAsType(source,
                                                                  R.id.first_name_text_input_layout,
                                                                  "field 'firstNameEditLayout'",
                                                                  TextInputLayout.class);
        target.firstNameEdit = Utils.findRequiredViewAsType(source,
                                                            R.id.first_name,
                                                            "field 'firstNameEdit'",
                                                            EditText.class);
        target.lastNameEdit = Utils.findRequiredViewAsType(source,
                                                           R.id.last_name,
                                                           "field 'lastNameEdit'",
                                                           EditText.class);
        target.phoneEditLayout = Utils.findRequiredViewAsType(source,
                                                              R.id.phone_text_input_layout,
                                                              "field 'phoneEditLayout'",
                                                              TextInputLayout.class);
        target.phoneEdit = Utils.findRequiredViewAsType(source,
                                                        R.id.phone,
                                                        "field 'phoneEdit'",
                                                        EditText.class);
        target.emailEdit = Utils.findRequiredViewAsType(source,
                                                        R.id.email,
                                                        "field 'emailEdit'",
                                                        EditText.class);
        target.cardNoEdit = Utils.findRequiredViewAsType(source,
                                                         R.id.card_no,
                                                         "field 'cardNoEdit'",
                                                         EditText.class);
        target.birthDate = Utils.findRequiredViewAsType(source,
                                                        R.id.birth_date,
                                                        "field 'birthDate'",
                                                        EditText.class);
        // The three plain-View fields (this one, sexLayout and editGroupsButton) use
        // findRequiredView with no type check, because the holder declares them as View.
        target.birthDateLayout = Utils.findRequiredView(source,
                                                        R.id.birth_date_layout,
                                                        "field 'birthDateLayout'");
        target.sexEdit = Utils.findRequiredViewAsType(source,
                                                      R.id.sex,
                                                      "field 'sexEdit'",
                                                      EditText.class);
        target.sexLayout = Utils.findRequiredView(source,
                                                  R.id.sex_layout,
                                                  "field 'sexLayout'");
        target.editGroupsButton = Utils.findRequiredView(source,
                                                         R.id.edit_groups,
                                                         "field 'editGroupsButton'");
    }

    @Override
    public void unbind()
    {
        EditCustomerDialogShower.ViewHolder target = this.target;
        // A second unbind call throws here instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so that any later unbind call hits the check above.
        this.target = null;

        // Dropping every reference lets the holder outlive the dialog without holding on to its
        // views.
        target.firstNameEditLayout = null;
        target.firstNameEdit = null;
        target.lastNameEdit = null;
        target.phoneEditLayout = null;
        target.phoneEdit = null;
        target.emailEdit = null;
        target.cardNoEdit = null;
        target.birthDate = null;
        target.birthDateLayout = null;
        target.sexEdit = null;
        target.sexLayout = null;
        target.editGroupsButton = null;
    }
}

/*
 * Connects each bound field of CustomerFragment to its view in the given hierarchy, and sets them
 * back to null on unbind. The constructor looks up fifteen ids under source. The required lookups
 * throw when a view is missing or has the wrong type, so the layout must contain every one of
 * these ids. After unbind, code that touches these fields, such as bindCustomer, must not run
 * until the fields are bound again.
 */
package com.ixtavex.ypos.terminal.checkin.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CustomerFragment_ViewBinding implements Unbinder {
    /**
     * Becomes null on unbind, which is how a second unbind is detected.
     */
    private CustomerFragment target;

    public CustomerFragment_ViewBinding(CustomerFragment target, View source) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        target.contentUi = Utils.findRequiredViewAsType(source, R.id.content_ui, "field 'contentUi'", ViewGroup.class);
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'avatarView'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.verificationStateTxt = Utils.findRequiredViewAsType(source, R.id.verification_state, "field 'verificationStateTxt'", TextView.class);
        target.verificationState = Utils.findRequiredViewAsType(source, R.id.verification_state_img, "field 'verificationState'", ImageView.class);
        target.ageVerification = Utils.findRequiredViewAsType(source, R.id.age_verification_status, "field 'ageVerification'", ImageView.class);
        target.phoneEmail = Utils.findRequiredViewAsType(source, R.id.phone_email, "field 'phoneEmail'", TextView.class);
        target.birthDateLabel = Utils.findRequiredViewAsType(source, R.id.birth_date_label, "field 'birthDateLabel'", TextView.class);
        target.genderLabel = Utils.findRequiredViewAsType(source, R.id.gender, "field 'genderLabel'", TextView.class);
        target.totalSpentLabel = Utils.findRequiredViewAsType(source, R.id.total_spent_label, "field 'totalSpentLabel'", TextView.class);
        target.pointsLabel = Utils.findRequiredViewAsType(source, R.id.points_label, "field 'pointsLabel'", TextView.class);
        target.actionAccentButton = Utils.findRequiredViewAsType(source, R.id.action_button_accent, "field 'actionAccentButton'", Button.class);
        target.actionSecondaryButton = Utils.findRequiredViewAsType(source, R.id.action_button_secondary, "field 'actionSecondaryButton'", Button.class);
        // The field is typed View, so this lookup takes no class argument.
        target.toolbarMoreButton = Utils.findRequiredView(source, R.id.toolbar_more_button, "field 'toolbarMoreButton'");
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        // A local copy lets the fields be cleared after this.target is nulled. A second call finds
        // null and throws IllegalStateException.
        CustomerFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Nulling each field drops this binder's view references from the fragment.
        target.toolbar = null;
        target.contentUi = null;
        target.avatarView = null;
        target.name = null;
        target.verificationStateTxt = null;
        target.verificationState = null;
        target.ageVerification = null;
        target.phoneEmail = null;
        target.birthDateLabel = null;
        target.genderLabel = null;
        target.totalSpentLabel = null;
        target.pointsLabel = null;
        target.actionAccentButton = null;
        target.actionSecondaryButton = null;
        target.toolbarMoreButton = null;
    }
}

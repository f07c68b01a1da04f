/*
 * Connects CustomerFragment's annotated view fields to views in an inflated layout, and clears
 * them again in unbind. The constructor looks up each required id and casts it to the field's
 * type, so a missing view or a wrong type fails at binding time with the field's name in the
 * message. phoneButton and primaryActionButton are assigned by the fragment itself and are not
 * touched here.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CustomerFragment_ViewBinding implements Unbinder {

    private CustomerFragment target;

    @UiThread
    public CustomerFragment_ViewBinding(CustomerFragment target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        target.contentUi = Utils.findRequiredViewAsType(source, R.id.content_ui, "field 'contentUi'", ViewGroup.class);
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'avatarView'", ImageView.class);
        target.avatarLabel = Utils.findRequiredViewAsType(source, R.id.avatar_label, "field 'avatarLabel'", TextView.class);
        target.birthDateLabel = Utils.findRequiredViewAsType(source, R.id.birth_date_label, "field 'birthDateLabel'", TextView.class);
        target.groupsLabel = Utils.findRequiredViewAsType(source, R.id.groups_label, "field 'groupsLabel'", TextView.class);
        target.genderLabel = Utils.findRequiredViewAsType(source, R.id.gender, "field 'genderLabel'", TextView.class);
        target.totalSpentLabel = Utils.findRequiredViewAsType(source, R.id.total_spent_label, "field 'totalSpentLabel'", TextView.class);
        target.pointsLabel = Utils.findRequiredViewAsType(source, R.id.points_label, "field 'pointsLabel'", TextView.class);
        target.actionAccentButton = Utils.findRequiredViewAsType(source, R.id.action_button_accent, "field 'actionAccentButton'", Button.class);
        target.actionSecondaryButton = Utils.findRequiredViewAsType(source, R.id.action_button_secondary, "field 'actionSecondaryButton'", Button.class);
        // Read as a plain View, so no type check applies to this one.
        target.toolbarMoreButton = Utils.findRequiredView(source, R.id.toolbar_more_button, "field 'toolbarMoreButton'");
    }

    @Override
    public void unbind() {
        CustomerFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields, so any later unbind call throws instead of running
        // again.
        this.target = null;

        // After this every bound field of the fragment is null, so fragment code that touches them
        // must not run after unbinding.
        target.toolbar = null;
        target.contentUi = null;
        target.avatarView = null;
        target.avatarLabel = null;
        target.birthDateLabel = null;
        target.groupsLabel = null;
        target.genderLabel = null;
        target.totalSpentLabel = null;
        target.pointsLabel = null;
        target.actionAccentButton = null;
        target.actionSecondaryButton = null;
        target.toolbarMoreButton = null;
    }
}

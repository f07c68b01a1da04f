/*
 * Binds the three views of the more-dialog holder from a source view and clears them again. The
 * constructor fills the holder's fields, and unbind may run only once.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenFragment$MoreViewHolder_ViewBinding implements Unbinder {
  private KitchenFragment.MoreViewHolder target;

  public KitchenFragment$MoreViewHolder_ViewBinding(KitchenFragment.MoreViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent from source or the view is not of the
    // given class, and the quoted field name appears in that error.
    target.employeeAvatar = Utils.findRequiredViewAsType(source, R.id.employee_avatar, "field 'employeeAvatar'", ImageView.class);
    target.employeeName = Utils.findRequiredViewAsType(source, R.id.employee_name, "field 'employeeName'", TextView.class);
    target.storeName = Utils.findRequiredViewAsType(source, R.id.store_name, "field 'storeName'", TextView.class);
  }

  @Override
  public void unbind() {
    KitchenFragment.MoreViewHolder target = this.target;
    // A second unbind finds target already null and throws here instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.employeeAvatar = null;
    target.employeeName = null;
    target.storeName = null;
  }
}

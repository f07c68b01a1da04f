/*
 * Binds the nine address EditText fields of the address dialog's view holder to views inside an
 * inflated layout, and clears them again on unbind. The constructor finds each field by its
 * resource id and fails if a view is missing or has another type. unbind drops every reference and
 * may run only once.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class AddNewCustomerAddressDialogShower$ViewHolder_ViewBinding implements Unbinder {
  private AddNewCustomerAddressDialogShower.ViewHolder target;

  public AddNewCustomerAddressDialogShower$ViewHolder_ViewBinding(
      AddNewCustomerAddressDialogShower.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws when the id is absent from source, so the layout must contain all nine
    // ids. The quoted field name shows up in that error message.
    target.zipEdit = Utils.findRequiredViewAsType(source, R.id.address_zip, "field 'zipEdit'", EditText.class);
    target.cityEdit = Utils.findRequiredViewAsType(source, R.id.address_city, "field 'cityEdit'", EditText.class);
    target.stateEdit = Utils.findRequiredViewAsType(source, R.id.address_state, "field 'stateEdit'", EditText.class);
    target.addressEdit = Utils.findRequiredViewAsType(source, R.id.address_address, "field 'addressEdit'", EditText.class);
    target.aptEdit = Utils.findRequiredViewAsType(source, R.id.address_apt, "field 'aptEdit'", EditText.class);
    target.entranceEdit = Utils.findRequiredViewAsType(source, R.id.entrance, "field 'entranceEdit'", EditText.class);
    target.floorEdit = Utils.findRequiredViewAsType(source, R.id.floor, "field 'floorEdit'", EditText.class);
    target.intercomEdit = Utils.findRequiredViewAsType(source, R.id.intercom, "field 'intercomEdit'", EditText.class);
    target.commentEdit = Utils.findRequiredViewAsType(source, R.id.address_comment, "field 'commentEdit'", EditText.class);
  }

  @Override
  public void unbind() {
    AddNewCustomerAddressDialogShower.ViewHolder target = this.target;
    // A second unbind throws here because target has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.zipEdit = null;
    target.cityEdit = null;
    target.stateEdit = null;
    target.addressEdit = null;
    target.aptEdit = null;
    target.entranceEdit = null;
    target.floorEdit = null;
    target.intercomEdit = null;
    target.commentEdit = null;
  }
}

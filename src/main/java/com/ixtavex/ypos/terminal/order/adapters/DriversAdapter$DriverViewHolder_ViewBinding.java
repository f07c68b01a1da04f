/*
 * Wires a driver row's view holder to its layout. The constructor finds the name label, info label
 * and checkbox by id and stores them on the holder, and fails with the field's name in the message
 * if one is absent. unbind nulls those three fields and can run only once, because a second call
 * finds the target already cleared and throws.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class DriversAdapter$DriverViewHolder_ViewBinding implements Unbinder
{
  private DriversAdapter.DriverViewHolder target;

  public DriversAdapter$DriverViewHolder_ViewBinding(DriversAdapter.DriverViewHolder target,
      View source)
  {
    this.target = target;

    target.driverLabel = Utils.findRequiredViewAsType(source, R.id.driver_label, "field 'driverLabel'", TextView.class);
    target.driverInfoLabel = Utils.findRequiredViewAsType(source, R.id.driver_info, "field 'driverInfoLabel'", TextView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.multiselect_checkbox, "field 'checkBox'", AppCompatCheckBox.class);
  }

  @Override
  public void unbind()
  {
    DriversAdapter.DriverViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.driverLabel = null;
    target.driverInfoLabel = null;
    target.checkBox = null;
  }
}

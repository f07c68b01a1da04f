/*
 * Wires an address row's view holder to its layout: it finds the details and bottom labels by id
 * and routes clicks on the location icon to the holder's onLocationClick. unbind, allowed only
 * once, clears both labels and removes the icon's click listener so the view no longer calls back
 * into the holder.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class FindCustomerAddressAdapter$AddressViewHolder_ViewBinding implements Unbinder
{
  private FindCustomerAddressAdapter.AddressViewHolder target;

  /**
   * Kept only so unbind can detach the click listener from the icon.
   */
  private View boundView;

  public FindCustomerAddressAdapter$AddressViewHolder_ViewBinding(
      final FindCustomerAddressAdapter.AddressViewHolder target, View source)
  {
    this.target = target;

    target.details = Utils.findRequiredViewAsType(source, R.id.details, "field 'details'", TextView.class);
    target.bottom_label = Utils.findRequiredViewAsType(source, R.id.bottom_label, "field 'bottom_label'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.location_icon, "method 'onLocationClick'");
    boundView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap calls
    // onLocationClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v)
      {
        target.onLocationClick();
      }
    });
  }

  @Override
  public void unbind()
  {
    FindCustomerAddressAdapter.AddressViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.details = null;
    target.bottom_label = null;

    boundView.setOnClickListener(null);
    boundView = null;
  }
}

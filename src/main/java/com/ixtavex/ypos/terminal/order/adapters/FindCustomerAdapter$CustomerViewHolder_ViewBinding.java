/*
 * Wires a customer row's view holder to its layout by finding the icon, title, details and root
 * views by id and storing them on the holder. Any missing view makes the constructor fail, with
 * the field named in the message. unbind clears the four fields once, and a second call throws
 * because the target is already gone.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class FindCustomerAdapter$CustomerViewHolder_ViewBinding implements Unbinder
{
  private FindCustomerAdapter.CustomerViewHolder target;

  public FindCustomerAdapter$CustomerViewHolder_ViewBinding(
      FindCustomerAdapter.CustomerViewHolder target, View source)
  {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.details = Utils.findRequiredViewAsType(source, R.id.details, "field 'details'", TextView.class);
    // Root is looked up as a plain View with no type check, since the holder only sets a click
    // listener on it.
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
  }

  @Override
  public void unbind()
  {
    FindCustomerAdapter.CustomerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
    target.details = null;
    target.root = null;
  }
}

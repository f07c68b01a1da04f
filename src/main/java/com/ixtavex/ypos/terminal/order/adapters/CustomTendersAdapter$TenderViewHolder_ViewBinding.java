/*
 * Wires a tender row's view holder to its layout. The constructor finds the card and label views
 * by id and stores them on the holder, and fails if either view is absent. unbind clears those
 * references once.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CustomTendersAdapter$TenderViewHolder_ViewBinding implements Unbinder
{
  private CustomTendersAdapter.TenderViewHolder target;

  public CustomTendersAdapter$TenderViewHolder_ViewBinding(CustomTendersAdapter.TenderViewHolder target,
      View source)
  {
    this.target = target;

    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.nameLabel = Utils.findRequiredViewAsType(source, R.id.label, "field 'nameLabel'", TextView.class);
  }

  @Override
  public void unbind()
  {
    CustomTendersAdapter.TenderViewHolder target = this.target;
    // A null target means unbind has already run, so a second call throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cardView = null;
    target.nameLabel = null;
  }
}

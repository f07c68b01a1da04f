/*
 * Binds a delivery zone row holder to its views: the constructor looks up the name, price and info
 * TextViews by id in the row and assigns them to the holder, and unbind clears them again.
 * ButterKnife.bind finds this class by the holder's binary name plus _ViewBinding, so the class
 * name must keep that form.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class DeliveryZoneDialogShower$DeliveryZoneViewHolder_ViewBinding implements Unbinder {
  private DeliveryZoneDialogShower.DeliveryZoneViewHolder target;

  public DeliveryZoneDialogShower$DeliveryZoneViewHolder_ViewBinding(
      DeliveryZoneDialogShower.DeliveryZoneViewHolder target, View source) {
    this.target = target;

    target.nameLabel = Utils.findRequiredViewAsType(source, R.id.zone_name, "field 'nameLabel'", TextView.class);
    target.priceLabel = Utils.findRequiredViewAsType(source, R.id.zone_price, "field 'priceLabel'", TextView.class);
    target.infoLabel = Utils.findRequiredViewAsType(source, R.id.zone_info, "field 'infoLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    DeliveryZoneDialogShower.DeliveryZoneViewHolder target = this.target;
    // Unbinding twice fails, because the first call nulls target and the second one then throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameLabel = null;
    target.priceLabel = null;
    target.infoLabel = null;
  }
}

/*
 * Holds one modifier row for the cart, taken either from a common or related modifier model or as
 * a placeholder. It is tied to an MVGroupKey snapshot, and the two simple constructors mark the
 * row selected by default.
 */
package com.ixtavex.ypos.terminal.store.cart;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.core.models.CommonModifier;
import com.ixtavex.ypos.terminal.core.models.RelatedModifier;
import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey;

import java.math.BigDecimal;

/**
 * Price and quantity stay null unless a model constructor copied them. relatedModifierId is set
 * only when built from a RelatedModifier.
 */
public class CartModifier {
  public MVGroupKey snapshot;
  public String name;
  public Integer quantity;
  public BigDecimal price;
  public String relatedModifierId;
  public boolean selected;
  public boolean required;

  /**
   * Placeholder row whose name is the localized "not selected" text. Quantity and price stay null
   * and required stays false.
   */
  public CartModifier(MVGroupKey snapshot) {
    this.snapshot = snapshot;
    name = Application.getInstance().getString(R.string.modifier_not_selected);
    selected = true;
  }

  public CartModifier(MVGroupKey snapshot, String name, boolean required) {
    this.snapshot = snapshot;
    this.name = name;
    this.required = required;
    selected = true;
  }

  public CartModifier(CommonModifier mod, MVGroupKey snapshot, boolean selected) {
    this.snapshot = snapshot;
    this.selected = selected;
    name = mod.getFullName();
    quantity = mod.quantity;
    price = mod.getRealPrice();
  }

  /**
   * Same as the CommonModifier constructor, but it also keeps the related modifier id.
   */
  public CartModifier(RelatedModifier mod, MVGroupKey snapshot, boolean selected) {
    this.snapshot = snapshot;
    this.selected = selected;
    name = mod.getFullName();
    quantity = mod.quantity;
    price = mod.getRealPrice();
    relatedModifierId = mod.relatedModifierId;
  }
}

/*
 * Describes one line of a kitchen order: the dish, its quantity, modifiers, status, printer bits,
 * seat and course. It also keeps display-only state (hidden flag, pending-request flag, back-link
 * to its order), which Gson skips because those fields are transient. equals and hashCode cover
 * the same twelve fields, so merges and set comparisons in KitchenOrder match items by content
 * rather than by display state.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class KitchenOrderItem {
  public String orderId;

  public String orderItemId;

  public String menuItemId;

  public String menuCategoryId;

  public String name;

  public String description;

  public int quantity;

  public ReadyStatus orderItemStatus;

  public int bitKitchenPrinters;

  public String imageId;

  public String note;

  public DateTime created;

  public BigDecimal weight;

  public UOM uom;

  public List<KitchenModifier> modifiers;

  public boolean isVoid;

  /**
   * Default seat; KitchenOrder.seatsAreSet treats any other value as assigned.
   */
  public int seat = 1;

  /**
   * Set by KitchenOrder.recalcReadyStatus; setHidden needs it to be non-null.
   */
  public transient KitchenOrder transientOrder;

  public transient boolean isHidden;

  /**
   * @see KitchenOrder#handleOldOrder(KitchenOrder)
   */
  public boolean isVoidCopied;

  /**
   * When true, KitchenOrder.handleOldOrder keeps this item's local status over the server's.
   */
  public transient boolean statusRequestInProgress;

  public int course;

  /**
   * Ascending by course number.
   */
  public static final Comparator<KitchenOrderItem> COURSE_COMPARATOR = (o1, o2) ->
      Integer.compare(o1.getCourseSafe(), o2.getCourseSafe());

  public String getNameSafe() {
    return Utilities.isEmptyText(name) ? "Nameless" : name;
  }

  /**
   * Joins each modifier's name-and-quantity text with newlines and gives an empty string when
   * there are no modifiers.
   */
  public String getModifiersAsString() {
    if (Utilities.isEmptyCollection(modifiers)) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0, size = modifiers.size(); i < size; i++) {
      KitchenModifier modifier = modifiers.get(i);
      if (i != 0) {
        result.append("\n");
      }
      result.append(modifier.getNameAndQtySafe());
    }
    return result.toString();
  }

  public List<KitchenPrinterPosition> getKitchenPrinters() {
    return KitchenPrinterPosition.getSafe(bitKitchenPrinters);
  }

  /**
   * Non-positive values map to 1, so an item with no printer assigned goes to printer bit 1.
   */
  public int getBitKitchenPrintersSafe() {
    return bitKitchenPrinters <= 0 ? 1 : bitKitchenPrinters;
  }

  /**
   * Ignores isVoid, isHidden, seat, course, created, description and bitKitchenPrinters.
   * BigDecimal.equals compares scale, so weights 1.0 and 1.00 differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    KitchenOrderItem item = (KitchenOrderItem) o;

    if (quantity != item.quantity) return false;
    if (orderId != null ? !orderId.equals(item.orderId) : item.orderId != null) return false;
    if (orderItemId != null ? !orderItemId.equals(item.orderItemId) : item.orderItemId != null) return false;
    if (menuItemId != null ? !menuItemId.equals(item.menuItemId) : item.menuItemId != null) return false;
    if (menuCategoryId != null ? !menuCategoryId.equals(item.menuCategoryId) : item.menuCategoryId != null)
      return false;
    if (name != null ? !name.equals(item.name) : item.name != null) return false;
    if (note != null ? !note.equals(item.note) : item.note != null) return false;
    if (uom != null ? !uom.equals(item.uom) : item.uom != null) return false;
    if (weight != null ? !weight.equals(item.weight) : item.weight != null) return false;
    if (modifiers != null ? !modifiers.equals(item.modifiers) : item.modifiers != null) return false;
    if (orderItemStatus != item.orderItemStatus) return false;
    return imageId != null ? imageId.equals(item.imageId) : item.imageId == null;

  }

  @Override
  public int hashCode() {
    int result = orderId != null ? orderId.hashCode() : 0;
    result = 31 * result + (orderItemId != null ? orderItemId.hashCode() : 0);
    result = 31 * result + (menuItemId != null ? menuItemId.hashCode() : 0);
    result = 31 * result + (menuCategoryId != null ? menuCategoryId.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (note != null ? note.hashCode() : 0);
    result = 31 * result + (modifiers != null ? modifiers.hashCode() : 0);
    result = 31 * result + (orderItemStatus != null ? orderItemStatus.hashCode() : 0);
    result = 31 * result + quantity;
    result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
    result = 31 * result + (uom != null ? uom.hashCode() : 0);
    result = 31 * result + (weight != null ? weight.hashCode() : 0);
    return result;
  }

  /**
   * Also clears the owning order's highlight, so recalcReadyStatus must have linked the order
   * first.
   */
  public void setHidden() {
    transientOrder.shouldHighlight = false;
    isHidden = true;
  }

  public int getCourseSafe() {
    return course;
  }
}

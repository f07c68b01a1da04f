/*
 * Holds one kitchen-display order with its items and derives the order's ready state from them.
 * recalcReadyStatus sorts the items once, links each item back to this order and recounts total,
 * ready and in-progress items. handleOldOrder merges a fresh copy of an order with the copy
 * already on screen: it keeps per-item hidden flags and pending statuses, and carries over as void
 * any items that vanished. filterItems trims the items to one printer and category selection. The
 * two comparators order whole orders for display.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.kitchen.filter.KitchenFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class KitchenOrder {
  public String orderId;

  public int number;

  public String customerName;

  public String tableNumber;

  /**
   * Read from the JSON key "OrderDateFrom"; filterItems compares its calendar day with the
   * filter's.
   */
  @SerializedName("OrderDateFrom")
  public DateTime expected;

  public OrderType type;

  public OrderStatus status;

  public String waiterName;

  public String floorPlanName;

  public String note;

  public DateTime created;

  public List<String> selectedMenuCategories;

  public ReadyStatus readyStatus;

  public List<KitchenOrderItem> orderItems;

  public int totalItems;

  public int readyItems;

  public int partySize;

  public boolean isHidden;

  public DateTime modified;

  public int inProgressItems;

  /**
   * Cleared by handleOldOrder when nothing changed, and by markAsVoid, showHiddenItems and
   * setHidden.
   */
  public boolean shouldHighlight;

  public boolean isClosed;

  public boolean isVoid;

  public boolean isOld;

  /**
   * Newest first. A null created counts as 0 millis, so such orders sort after every dated order.
   */
  public static final Comparator<? super KitchenOrder> COMPARATOR_BY_CREATED = (left, right) ->
      Long.compare(right.created == null ? 0 : right.created.getMillis(),
          left.created == null ? 0 : left.created.getMillis());

  /**
   * Newest item first when both items have a created time; if either lacks one, the pair is
   * ordered by display name instead.
   */
  private static Comparator<KitchenOrderItem> comparator = (l, r) -> {
    if (l.created == null || r.created == null) {
      return l.getNameSafe().compareTo(r.getNameSafe());
    }
    else {
      return r.created.compareTo(l.created); // need desc
    }
  };

  /**
   * Makes the sort in recalcReadyStatus run only once per instance, so items appended later (such
   * as the voids from handleOldOrder) keep their appended positions.
   */
  private boolean sorted;

  /**
   * totalItems and readyItems count only non-void items, while inProgressItems also counts void
   * ones. Every item is relinked to this order on each call.
   */
  public void recalcReadyStatus() {

    // A null list is replaced by an immutable empty list here, so later steps can skip null
    // checks.
    if (!sorted) {
      sorted = true;

      if (orderItems == null) {
        orderItems = Collections.emptyList();
      }

      Collections.sort(orderItems, comparator);
    }
    totalItems = 0;
    readyItems = 0;
    inProgressItems = 0;
    if (!Utilities.isEmptyCollection(orderItems)) {
      for (int i = 0; i < orderItems.size(); i++) {
        KitchenOrderItem orderItem = orderItems.get(i);
        // Sets the back-reference that KitchenOrderItem.setHidden depends on.
        orderItem.transientOrder = this;
        if (!orderItem.isVoid) {
          totalItems++;
        }

        // A void item that is DONE is counted in neither branch, but a void IN_PROGRESS item still
        // counts. For example, items DONE, IN_PROGRESS and void IN_PROGRESS give total 2, ready 1
        // and in progress 2.
        if (!orderItem.isVoid && orderItem.orderItemStatus == ReadyStatus.DONE) {
            readyItems++;
        } else if (orderItem.orderItemStatus == ReadyStatus.IN_PROGRESS) {
          inProgressItems++;
        }

      }
    }
    else {
      totalItems = 0;
      readyItems = 0;
    }

    boolean isAssemblyNeeded = AppSettings.isKitchenAssembleNeeded();
    // With no non-void items both counts are 0, so an empty order counts as finished: it is
    // ASSEMBLING when assembly is enabled, otherwise DONE.
    if (readyItems == totalItems) {
      readyStatus = isAssemblyNeeded ? ReadyStatus.ASSEMBLING : ReadyStatus.DONE;
    }
    else if (inProgressItems > 0 || readyItems > 0) {
      readyStatus = isAssemblyNeeded ? ReadyStatus.PREPARING : ReadyStatus.IN_PROGRESS;
    }
    else {
      readyStatus = ReadyStatus.NEW;
    }
  }

  /**
   * Called on the newly received order, with the copy already held for the same order. It mutates
   * both orders' item lists and returns this, so the call can be chained.
   */
  public KitchenOrder handleOldOrder(KitchenOrder oldOrder) {
    if (orderItems == null) {
      orderItems = new ArrayList<>(0);
    }

    if (oldOrder.orderItems == null) {
      oldOrder.orderItems = new ArrayList<>(0);
    }

    boolean existsNewVoids = false;
    for (int i = 0, oldOrderOrderItemsSize = oldOrder.orderItems.size(); i < oldOrderOrderItemsSize; i++) {
      KitchenOrderItem oldOrderItem = oldOrder.orderItems.get(i);
      boolean anyMatch = false;
      for (int j = 0, orderItemsSize = orderItems.size(); j < orderItemsSize; j++) {
        KitchenOrderItem orderItem = orderItems.get(j);
        if (orderItem.orderItemId.equals(oldOrderItem.orderItemId)) {
          orderItem.isHidden = oldOrderItem.isHidden;
          // While a status request for the old item is still pending, its local status wins over
          // the incoming one.
          if (oldOrderItem.statusRequestInProgress) {
            orderItem.orderItemStatus = oldOrderItem.orderItemStatus;
          }
          anyMatch = true;
          break;
        }
      }

      // An old item with no matching id in the new order is kept, marked void and appended.
      if (!anyMatch) {
        oldOrderItem.isVoid = true;
        orderItems.add(oldOrderItem);
        // Only the first carry-over counts as a new void. Later merges see isVoidCopied already
        // set and do not re-trigger highlighting.
        if (!oldOrderItem.isVoidCopied) {
          existsNewVoids = true;
        }

        oldOrderItem.isVoidCopied = true;
      }
    }

    // Set equality here uses KitchenOrderItem.equals, which ignores isVoid, isHidden, seat and
    // course. Highlight is cleared only when there are no new voids, the note is equal and both
    // item sets match.
    boolean sameNote = !existsNewVoids &&
        Utilities.equalsSafe(note, oldOrder.note) && (orderItems.isEmpty() && oldOrder.orderItems.isEmpty() ||
            orderItems.containsAll(oldOrder.orderItems) && oldOrder.orderItems.containsAll(orderItems));
    if (sameNote) {
      shouldHighlight = false;
    }

    return this;
  }

  /**
   * Clears the order's hidden and highlight flags and voids every item.
   */
  public void markAsVoid() {
    isHidden = false;
    shouldHighlight = false;
    isVoid = true;
    if (orderItems == null) {
      return;
    }

    for (int i = 0; i < orderItems.size(); i++) {
      KitchenOrderItem orderItem = orderItems.get(i);
      orderItem.isVoid = true;
    }
  }

  /**
   * Removes items in place. This runs on the live list, so later counts reflect only the filtered
   * items.
   */
  public void filterItems(KitchenFilter filter) {
    if (orderItems == null) {
      return;
    }

    if (filter.lastUpdated != null && expected != null) {
      int day1 = filter.lastUpdated.getDayOfYear();
      int year1 = filter.lastUpdated.getYear();
      // Only the expected time is converted to the default zone before its day and year are
      // compared.
      DateTime expectedTime = expected.withZone(DateTimeZone.getDefault());
      int day2 = expectedTime.getDayOfYear();
      int year2 = expectedTime.getYear();

      // An order expected on a day other than the filter's day loses all its items.
      if (day1 != day2 || year1 != year2) {
        orderItems.clear();
        return;
      }
    }

    List<KitchenOrderItem> toRemove = null;
    for (int i = 0; i < orderItems.size(); i++) {
      KitchenOrderItem orderItem = orderItems.get(i);
      // Items with no printer bits act as printer bit 1. For example, bits 0b0110 against
      // positions 0b0010 give a non-zero result, so the category check runs; zero means removal.
      if ((orderItem.getBitKitchenPrintersSafe() & filter.printerPositions) != 0) {
        // Items without a matching category are kept
        boolean keep = true;
        // The first category with the same id decides through isSelected.
        for (KitchenMenuCategory category : filter.categories) {
          if (category.menuCategoryId.equals(orderItem.menuCategoryId)) {
            keep = category.isSelected;
            break;
          }
        }

        if (keep) {
          continue;
        }

        if (toRemove == null) {
          toRemove = new ArrayList<>(1);
        }

        toRemove.add(orderItem);
      }
      else {
        if (toRemove == null) {
          toRemove = new ArrayList<>(1);
        }

        toRemove.add(orderItem);
      }
    }

    if (toRemove != null) {
      // Removal is collected first and applied once, so the indexed loop never sees the list
      // shrink.
      orderItems.removeAll(toRemove);
    }
  }

  /**
   * Drops items that are both hidden and DONE. When none qualify, the live orderItems list itself
   * is returned, not a copy, and a null list is not handled.
   */
  public List<KitchenOrderItem> getOrderItemsToDisplay() {
    int orderItemsSize = orderItems.size();
    List<KitchenOrderItem> toRemove = null;
    for (int i = 0; i < orderItemsSize; i++) {
      KitchenOrderItem orderItem = orderItems.get(i);
      if (orderItem.isHidden && orderItem.orderItemStatus == ReadyStatus.DONE) {
        if (toRemove == null) {
          toRemove = new ArrayList<>(0);
        }
        toRemove.add(orderItem);
      }
    }
    if (toRemove != null) {
      ArrayList<KitchenOrderItem> copy = new ArrayList<>(orderItems);
      copy.removeAll(toRemove);
      return copy;
    }
    return orderItems;
  }

  public void showHiddenItems() {
    shouldHighlight = false;
    int size = orderItems.size();
    for (int i = 0; i < size; i++) {
      KitchenOrderItem orderItem = orderItems.get(i);
      orderItem.isHidden = false;
    }
  }

  public void setHidden() {
    shouldHighlight = false;
    boolean changed = !isHidden;
    isHidden = true;
    // ORDER_HIDDEN is posted only on the change from visible to hidden; repeat calls post nothing.
    if (changed) {
      NotificationCenter.getInstance().post(NotificationCenter.ORDER_HIDDEN, new Object[]{this});
    }
  }

  public boolean seatsAreSet() {
    if (Utilities.isEmptyCollection(orderItems)) {
      return false;
    }

    for (int i = 0; i < orderItems.size(); i++) {
      KitchenOrderItem orderItem = orderItems.get(i);
      // Seat 1 is the item default, so any other seat means seats were assigned.
      if (orderItem.seat != 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Void orders go last. Others are ordered by the declaration order of ReadyStatus, then newest
   * first; readyStatus must be non-null.
   */
  public static final Comparator<? super KitchenOrder> COMPARATOR_SMART = (l, r) -> {
    if (l.isVoid != r.isVoid) {
      return l.isVoid ? 1 : -1;
    }

    long created1 = l.created == null ? 0 : l.created.getMillis();
    long created2 = r.created == null ? 0 : r.created.getMillis();

    int statusOrder = l.readyStatus.compareTo(r.readyStatus);
    if (statusOrder != 0) {
      return statusOrder;
    }
    return Long.compare(created2, created1);
  };

  @Override
  public String toString() {
    return "KitchenOrder{" +
        "orderId='" + orderId + '\'' +
        ", number=" + number +
        ", readyStatus=" + readyStatus +
        '}';
  }
}

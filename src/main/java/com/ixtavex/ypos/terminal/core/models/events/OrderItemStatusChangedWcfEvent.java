package com.ixtavex.ypos.terminal.core.models.events;

import com.ixtavex.ypos.terminal.common.util.LanguageManager;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.ItemLanguage;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;

import java.util.List;

/**
 * Event for an order item's ready-status change, parsed from the JSON content of an event DTO.
 */
public class OrderItemStatusChangedWcfEvent
extends WcfEvent {
  public String orderItemId;
  public ReadyStatus newStatus;
  public String orderId;
  public int orderNumber;
  public List<ItemLanguage> names;

  /**
   * Falls back to the first entry when no entry matches the default language: with English "Soup"
   * and French "Soupe", a French default returns "Soupe" and a German default returns "Soup". If
   * the chosen name is empty, "Nameless" is returned even when other entries have text.
   */
  public String getName() {
    // name in the default language, else the first one
    if (names.isEmpty()) return "Nameless";
    String itemName = names.get(0).name;
    String defLanguage = LanguageManager.getInstance().getDefaultLanguage().code;
    for (int i = 0, size = names.size(); i < size; i++) {
      ItemLanguage languageItem = names.get(i);
      if (Utilities.equalsSafe(languageItem.languageCode, defLanguage)) {
        itemName = languageItem.name;
        break;
      }
    }
    if (Utilities.isEmptyText(itemName)) return "Nameless";
    return itemName;
  }
}

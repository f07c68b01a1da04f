package com.ixtavex.ypos.terminal.core.models.events;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;

/**
 * Maps numeric event codes to typed event classes and turns raw DTOs into them. getEvent resolves
 * the code, parses the DTO's JSON content into that class, then copies the type, creation time and
 * creator from the DTO. For example, code 2 yields an OrderStatusChangedWcfEvent. An unknown code,
 * empty content or a parse failure is logged and gives null, so callers must handle null.
 */
public enum WcfEventType {
  OrderItemStatusChanged(1, OrderItemStatusChangedWcfEvent.class),
  OrderStatusChanged(2, OrderStatusChangedWcfEvent.class),;

  public final int wcfCode;
  public final Class<? extends WcfEvent> klass;

  WcfEventType(int wcfCode, Class<? extends WcfEvent> klass) {
    this.wcfCode = wcfCode;
    this.klass = klass;
  }

  public static WcfEvent getEvent(WcfEventDto event) {
    final WcfEventType type = WcfEventType.fromCode(event.type);
    if (type == null) {
      AppLogger.logException(new PosFailThrowable("Unknown WCF eventDto type " + event.type));
      return null;
    }

    if (Utilities.isEmptyText(event.content)) {
      AppLogger.logException(new PosFailThrowable("Empty content of WCF event dto " + event.type));
      return null;
    }

    try {
      // The content carries only the subclass fields, so the shared fields are set from the DTO
      // after parsing.
      WcfEvent wcfEvent = JsonUtils.getCamelCaseGson().fromJson(event.content, type.klass);
      wcfEvent.type = type;
      wcfEvent.created = event.created;
      wcfEvent.createdByEmployeeId = event.createdByEmployeeId;
      return wcfEvent;
    } catch (Exception e) {
      AppLogger.logException(e);
      return null;
    }
  }

  /**
   * Returns null for a code no constant declares.
   */
  private static WcfEventType fromCode(int code) {
    for (WcfEventType it : WcfEventType.values()) {
      if (it.wcfCode == code) {
        return it;
      }
    }
    return null;
  }
}

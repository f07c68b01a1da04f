package com.ixtavex.ypos.terminal.core.models.events;

import org.joda.time.DateTime;

/**
 * Shared event fields that WcfEventType.getEvent copies from the DTO rather than from the parsed
 * content.
 */
public class WcfEvent {
  public DateTime created;
  public String createdByEmployeeId;
  public WcfEventType type;
}

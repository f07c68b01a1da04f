/*
 * Store's offset from UTC, in seconds.
 */
package com.ixtavex.ypos.terminal.core.models;

public class LocalStoreDateTimeInfo {
  public int utcOffsetSec;

}

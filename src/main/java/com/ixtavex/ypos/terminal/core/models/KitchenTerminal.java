/*
 * Turns a general Terminal into a kitchen terminal: its id is kept in kitchenTerminalId, and
 * fixModelIfNeeded copies it back into terminalId.
 */
package com.ixtavex.ypos.terminal.core.models;

public class KitchenTerminal extends Terminal {
  public String kitchenTerminalId;

  public KitchenTerminal(Terminal terminal) {
    kitchenTerminalId = terminal.terminalId;
    name = terminal.name;
    storeId = terminal.storeId;
    terminalNumber = terminal.terminalNumber;
  }

  @Override
  public void fixModelIfNeeded() {
    super.fixModelIfNeeded();

    terminalId = kitchenTerminalId;
  }
}

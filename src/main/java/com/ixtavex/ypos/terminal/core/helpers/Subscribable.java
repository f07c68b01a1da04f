package com.ixtavex.ypos.terminal.core.helpers;

public interface Subscribable {
  /**
   * Takes a subscription and returns the same type.
   */
  rx.m_2 addSub(rx.m_2 sub);
}

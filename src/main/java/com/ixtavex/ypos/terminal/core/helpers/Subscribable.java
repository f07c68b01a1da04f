/*
 * Lets a holder take ownership of an Rx Subscription, returning it.
 */
package com.ixtavex.ypos.terminal.core.helpers;

public interface Subscribable {
  rx.Subscription addSub(rx.Subscription sub);
}

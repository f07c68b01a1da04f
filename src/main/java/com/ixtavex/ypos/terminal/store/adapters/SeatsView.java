/*
 * Declares a view contract with two operations: showing and hiding itself.
 */
package com.ixtavex.ypos.terminal.store.adapters;

public interface SeatsView {

    void show();

    void hide();

}

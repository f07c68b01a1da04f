/*
 * Binds the fragment's status-bar placeholder and toolbar separator from the source view and
 * clears both on unbind. Plain findViewById leaves a field null when the layout lacks that id.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.view.View;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class KitchenFragment_ViewBinding implements Unbinder {
  private KitchenFragment target;

  public KitchenFragment_ViewBinding(KitchenFragment target, View source) {
    this.target = target;

    target.statusBarPlaceholder = source.findViewById(R.id.status_bar_placeholder);
    target.toolbarSeparator = source.findViewById(R.id.toolbar_separator);
  }

  @Override
  public void unbind() {
    KitchenFragment target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusBarPlaceholder = null;
    target.toolbarSeparator = null;
  }
}

package com.ixtavex.ypos.terminal.common.misc;

import android.app.Dialog;
import android.content.Context;

//Callback for dialogs to be shown on the UI.
public interface DialogHost {
  /**
   * Context to build dialogs with before passing them to processDialog.
   */
  Context getContext();

  void processDialog(Dialog dialog);
}

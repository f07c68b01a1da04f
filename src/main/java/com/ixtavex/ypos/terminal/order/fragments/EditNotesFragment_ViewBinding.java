/*
 * Connects EditNotesFragment's annotated view fields to the views in its layout, and clears them
 * again. The constructor looks up each id in the given root view, and findRequiredViewAsType also
 * checks the view's type. unbind drops the fragment reference and sets each of those fields back
 * to null. noteEdit is not set here; the fragment assigns it itself in onViewBind.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class EditNotesFragment_ViewBinding implements Unbinder {
  private EditNotesFragment target;

  public EditNotesFragment_ViewBinding(EditNotesFragment target, View view) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(view, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.orderNoteGeneralText = Utils.findRequiredViewAsType(view, R.id.order_note_as_general, "field 'orderNoteGeneralText'", TextView.class);
    target.bottomStrokeGeneralView = Utils.findRequiredView(view, R.id.bottom_stroke_general, "field 'bottomStrokeGeneralView'");
    target.orderNoteHiddenText = Utils.findRequiredViewAsType(view, R.id.order_note_as_hidden, "field 'orderNoteHiddenText'", TextView.class);
    target.bottomStrokeHiddenView = Utils.findRequiredView(view, R.id.bottom_stroke_hidden, "field 'bottomStrokeHiddenView'");
    target.actionAccentButton = Utils.findRequiredViewAsType(view, R.id.action_button_accent, "field 'actionAccentButton'", Button.class);
    target.actionSecondaryButton = Utils.findRequiredViewAsType(view, R.id.action_button_secondary, "field 'actionSecondaryButton'", Button.class);
  }

  @Override
  public void unbind() {
    EditNotesFragment target = this.target;
    // A binding can be undone only once. The first call clears target, so any later call throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Cleared before the fields, so the check above catches a repeated call.
    this.target = null;

    target.toolbar = null;
    target.orderNoteGeneralText = null;
    target.bottomStrokeGeneralView = null;
    target.orderNoteHiddenText = null;
    target.bottomStrokeHiddenView = null;
    target.actionAccentButton = null;
    target.actionSecondaryButton = null;
  }
}

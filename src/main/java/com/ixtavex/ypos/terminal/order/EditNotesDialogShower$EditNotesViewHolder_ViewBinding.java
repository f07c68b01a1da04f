/*
 * Fills the view fields of an EditNotesViewHolder from the dialog's layout root, and clears them
 * again on unbind. The constructor looks up each view by its resource id, and by its class where a
 * typed field needs one. A lookup that finds no view fails at once. unbind sets every field back
 * to null so the holder stops referencing the views.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class EditNotesDialogShower$EditNotesViewHolder_ViewBinding implements Unbinder
{
	/**
	 * Points to the holder whose fields were filled. It is null once unbind has run, which marks
	 * the binding as cleared.
	 */
	private EditNotesDialogShower.EditNotesViewHolder target;


	public EditNotesDialogShower$EditNotesViewHolder_ViewBinding(EditNotesDialogShower.EditNotesViewHolder target, View source)
	{
		this.target = target;

		target.orderNoteGeneralText = Utils.findRequiredViewAsType(source, R.id.order_note_as_general, "field 'orderNoteGeneralText'", TextView.class);
		target.bottomStrokeGeneralView = Utils.findRequiredView(source, R.id.bottom_stroke_general, "field 'bottomStrokeGeneralView'");
		target.orderNoteHiddenText = Utils.findRequiredViewAsType(source, R.id.order_note_as_hidden, "field 'orderNoteHiddenText'", TextView.class);
		target.bottomStrokeHiddenView = Utils.findRequiredView(source, R.id.bottom_stroke_hidden, "field 'bottomStrokeHiddenView'");
		target.notesEdit = Utils.findRequiredViewAsType(source, R.id.user_notes, "field 'notesEdit'", EditText.class);
	}

	@Override
	public void unbind()
	{
		EditNotesDialogShower.EditNotesViewHolder target = this.target;
		// A second unbind finds target already null and throws, so each binding can be cleared
		// only once.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.orderNoteGeneralText = null;
		target.bottomStrokeGeneralView = null;
		target.orderNoteHiddenText = null;
		target.bottomStrokeHiddenView = null;
		target.notesEdit = null;
	}
}

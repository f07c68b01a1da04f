/*
 * Shows a dialog for editing an order item's two notes, a general one and a hidden one, in a
 * single text field with two tabs. show inflates the layout and builds a view holder, which loads
 * both notes from the presenter. It then replaces the positive button's handler so a press submits
 * both notes through the presenter instead of closing the dialog. While the submit runs, a loading
 * view replaces the content. Success dismisses the dialog; failure restores the field and shows an
 * error. If the presenter reports the item as not editable, the field is locked and the button
 * only closes the dialog.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;

import java.util.Objects;

public class EditNotesDialogShower
{
	private final Context            context;
	private final BaseFragment       fragment;
	private final OrderItemActions   presenter;
	private final Order              order;
	private final OrderItem          orderItem;
	/**
	 * Set by show. The save callbacks read it, so they depend on show having run first.
	 */
	private       AlertDialog dialog;

	public EditNotesDialogShower(OrderItemActions presenter, BaseFragment fragment, OrderItem orderItem)
	{
		this.presenter = presenter;
		this.orderItem = orderItem;
		this.order = presenter.getOrder();
		this.context = fragment.getContext();
		this.fragment = fragment;
	}

	public void show()
	{
		View dialogContentView = LayoutInflater.from(context)
				.inflate(R.layout.order_d_edit_notes, null);
		EditNotesViewHolder holder = new EditNotesViewHolder(dialogContentView);

		dialog = new DialogHelper.DialogBuilder(context)
				.setTitleResId(R.string.notes)
				.setCustomView(dialogContentView)
				.setWidth(LayoutParams.MATCH_PARENT)
				.setOnCancelListener(this::onDialogCancel)
				.setOnDismissListener(this::onDialogDismiss)
				.setPositiveButton(R.string.ok_button_text, EditNotesDialogShower::onOkClicked)
				.create();

		fragment.processDialog(dialog);

		// The dialog must already be shown before getButton below is called, because an
		// AlertDialog creates its buttons only when it is shown.
		DialogHelper.showDialog(dialog, fragment.getBaseActivity());

		// replaces the default handler so the dialog stays open while saving
		dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(v -> onSaveClicked(holder, v));

		fragment.showKeyboard(holder.notesEdit);
	}

	private void onDialogCancel(DialogInterface dialog)
	{
		fragment.hackyCloseKeyboard();
	}

	private void onDialogDismiss(DialogInterface dialog)
	{
		fragment.hackyCloseKeyboard();
	}

	/**
	 * Left empty because show replaces the button's click listener afterwards, so presses reach
	 * onSaveClicked instead.
	 */
	private static void onOkClicked(DialogInterface dialog, int which)
	{
	}

	private void onSaveClicked(EditNotesViewHolder holder, View view)
	{
		// A read-only item has nothing to submit, so the button just closes the dialog and the
		// keyboard.
		if (isReadOnly())
		{
			dialog.dismiss();
			fragment.hackyCloseKeyboard();
			return;
		}

		// Ignores presses while a submit is still running, so repeated taps do not send a second
		// request.
		if (holder.loadingSwitcher.isLoading())
			return;

		// Schedules a check 300 ms later; updateSavingState disables the field only if the dialog
		// is still open and loading is still showing.
		ThreadUtils.runDelayed(() -> updateSavingState(holder), 300);
		holder.loadingSwitcher.showLoading();

		// Copies the visible tab's text into its note first; without this, edits made since the
		// last tab switch would be missing from the submit.
		holder.saveCurrentNote();

		// The fragment keeps the subscription. The holder is passed to both callbacks so they can
		// update the same views.
		fragment.addSub(presenter.submitItem(holder.generalNote, holder.hiddenNote, order, orderItem)
				.subscribe(c -> onSaveSucceeded(holder, c), e -> onSaveFailed(holder, e))
		);
	}

	private void updateSavingState(EditNotesViewHolder holder)
	{
		if (dialog.isShowing() && holder.loadingSwitcher.isLoading())
			holder.notesEdit.setEnabled(false);
	}

	private void onSaveSucceeded(EditNotesViewHolder holder, Object c)
	{
		// The result can arrive after the dialog was closed; in that case nothing is done.
		if (dialog.isShowing())
		{
			holder.notesEdit.setEnabled(false);
			dialog.dismiss();
			ThreadUtils.runDelayed(fragment::hackyCloseKeyboard, 200);
		}
	}

	private void onSaveFailed(EditNotesViewHolder holder, Throwable e)
	{
		// Re-enables the field that updateSavingState may have disabled, and brings the content
		// back so the user can retry.
		holder.notesEdit.setEnabled(true);
		holder.loadingSwitcher.showContent();
		ErrorHandler.createErrorDialog(e, fragment, true);
	}

	/**
	 * Asks the presenter on every call rather than caching the answer.
	 */
	public boolean isReadOnly()
	{
		return !presenter.isEditable();
	}

	enum NoteType
	{
		GENERAL, HIDDEN
	}

	public class EditNotesViewHolder
	{
		@BindView(R.id.order_note_as_general)
		TextView orderNoteGeneralText;
		@BindView(R.id.bottom_stroke_general)
		View      bottomStrokeGeneralView;
		@BindView(R.id.order_note_as_hidden)
		TextView orderNoteHiddenText;
		@BindView(R.id.bottom_stroke_hidden)
		View      bottomStrokeHiddenView;

		@BindView(R.id.user_notes)
		EditText notesEdit;

		/**
		 * The tab currently shown in the field; saveCurrentNote writes the field's text into this
		 * tab's note.
		 */
		NoteType         noteType   = NoteType.GENERAL;
		private final View rootView;
		private final UiStateController loadingSwitcher;

		/**
		 * The original values are kept apart from the edited ones so that updateNotesView can fall
		 * back on them.
		 */
		private String originalGeneralNote;
		private String generalNote;

		private String originalHiddenNote;
		private String hiddenNote;

		public EditNotesViewHolder(View rootView)
		{
			this.rootView = rootView;
			ButterKnife.bind(this, rootView);

			loadingSwitcher = new UiStateController.Builder()
					.setLoadingView(rootView.findViewById(R.id.loading_ui))
					.setContentView(rootView.findViewById(R.id.content_ui))
					.setInAnimation(R.anim.new_fade_in)
					.setOutAnimation(R.anim.new_fade_out)
					.build();

			// Each note starts out equal to its original: the general tab takes getItemName and
			// the hidden tab takes getItemDescription.
			originalGeneralNote = generalNote = presenter.getItemName(orderItem);
			originalHiddenNote = hiddenNote = presenter.getItemDescription(orderItem);

			updateNotesView(NoteType.GENERAL);

			orderNoteGeneralText.setOnClickListener(this::onGeneralClicked);
			orderNoteHiddenText.setOnClickListener(this::onHiddenClicked);
		}

		private void onGeneralClicked(View view)
		{
			// Saves the text of the tab being left before switching, so switching back shows what
			// was typed.
			saveCurrentNote();
			noteType = NoteType.GENERAL;
			updateNotesView(noteType);
		}

		private void onHiddenClicked(View view)
		{
			saveCurrentNote();
			noteType = NoteType.HIDDEN;
			updateNotesView(noteType);
		}

		private void updateNotesView(NoteType noteType)
		{
			final boolean readOnly = isReadOnly();
			String text;
			if (noteType == NoteType.GENERAL)
			{
				bottomStrokeGeneralView.setVisibility(View.VISIBLE);
				bottomStrokeHiddenView.setVisibility(View.GONE);
				// The field shows the edited note unless that is null, in which case it shows the
				// original. For example, with original "Salt", a null edit shows "Salt" and an
				// empty edit shows an empty field.
				if (Objects.equals(originalGeneralNote, generalNote))
					text = originalGeneralNote;
				else
					text = generalNote == null ? originalGeneralNote : generalNote;
			}
			else
			{
				bottomStrokeGeneralView.setVisibility(View.GONE);
				bottomStrokeHiddenView.setVisibility(View.VISIBLE);
				if (Objects.equals(originalHiddenNote, hiddenNote))
					text = originalHiddenNote;
				else
					text = hiddenNote == null ? originalHiddenNote : hiddenNote;
			}
			notesEdit.setText(text);
			// Reads the field's text back after setText so the cursor can be placed in it.
			Editable spannable = notesEdit.getText();
			notesEdit.setEnabled(!readOnly);

			if (readOnly)
			{
				// A read-only field gets no input type, so the keyboard cannot edit it; turning
				// single-line off lets long notes wrap.
				notesEdit.setInputType(InputType.TYPE_NULL);
				notesEdit.setTextIsSelectable(false);
				notesEdit.setSingleLine(false);
			}
			else
			{
				// Puts the cursor after the last character, for example at position 5 for "Spicy",
				// so typing appends to the note.
				Selection.setSelection(spannable, spannable.length());
			}

		}

		public void saveCurrentNote()
		{
			// Only the tab on screen is written; the other tab keeps its last saved value.
			if (noteType == NoteType.HIDDEN)
				hiddenNote = notesEdit.getText().toString();
			else if (noteType == NoteType.GENERAL)
				generalNote = notesEdit.getText().toString();
		}
	}
}

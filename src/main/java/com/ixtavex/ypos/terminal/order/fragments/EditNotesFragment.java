/*
 * Lets the user view and edit an order's two notes, a general note and a hidden note, in one
 * shared text field, with two tabs to switch between them and one save for both. onViewCreated
 * reads the order from the checkout presenter, keeps an original and a working copy of each note,
 * and shows the general note first. A tab click first copies the field's text into the working
 * copy of the tab being left, then loads the other note. The action button copies the current text
 * once more and passes both working copies to the presenter's saveOrderNotes. When the presenter
 * reports the order as not editable, the field is disabled and the button only goes back.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

import java.util.Objects;

public class EditNotesFragment extends BaseFragment {

    @BindView(R.id.app_toolbar) Toolbar toolbar;

    @BindView(R.id.order_note_as_general) TextView orderNoteGeneralText;
    @BindView(R.id.bottom_stroke_general) View bottomStrokeGeneralView;
    @BindView(R.id.order_note_as_hidden) TextView orderNoteHiddenText;
    @BindView(R.id.bottom_stroke_hidden) View bottomStrokeHiddenView;
    @BindView(R.id.action_button_accent) Button actionAccentButton;
    @BindView(R.id.action_button_secondary) Button actionSecondaryButton;

    /**
     * The active button, can be one of the two actions
     */
    Button activeButton;
    /**
     * Not annotated: onViewBind assigns it with findViewById. It holds the text of whichever note
     * currentNoteType names.
     */
    EditText noteEdit;

    enum NoteType {
        GENERAL,
        HIDDEN
    }

    /**
     * Tells saveCurrentText which working copy to write. The click handlers change it only after
     * saveCurrentText has run, so typed text is stored under the tab being left and not the one
     * being opened.
     */
    private NoteType currentNoteType = NoteType.GENERAL;
    private UiStateController loadingHelper;
    private OrderScreenController notesRepository;

    /**
     * Working copies edited through the field. The original copies are assigned only in
     * onViewCreated from the order, and showNoteType compares each working copy against its
     * original.
     */
    private String generalNote;
    private String originalGeneralNote;
    private String hiddenNote;
    private String originalHiddenNote;

    Order order;

    public static EditNotesFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.order_f_edit_notes);
        EditNotesFragment fragment = new EditNotesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The presenter is looked up here, before onViewCreated, because onViewCreated and
     * showNoteType both call isEditable on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up parent controller
        notesRepository = OrderCheckoutFragment.getPresenterOf(this);
    }

    @Override
    protected void onViewBind(View contentView) {
        // onViewCreated and every note method depend on this field being set here.
        noteEdit = (EditText) contentView.findViewById(R.id.user_notes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingHelper = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(view.findViewById(R.id.content_ui))
                .setFadeInAnimation(R.anim.new_fade_in)
                .setFadeOutAnimation(R.anim.new_fade_out)
                .build();

        // init drawer
        DrawerActivity activity = (DrawerActivity) getActivity();
        activity.setToolbar(toolbar);

        // get latest order from the repository
        order = OrderCheckoutFragment.getPresenterOf(this).getOrder();

        // get order notes
        toolbar.setTitle(getString(R.string.order_number_notes, order.number + ""));

        // Each working copy starts equal to its original, so the first showNoteType displays the
        // note exactly as stored on the order.
        originalGeneralNote = order.notes;
        generalNote = originalGeneralNote;
        originalHiddenNote = order.hiddenNote;
        hiddenNote = originalHiddenNote;

        // default mode
        showNoteType(NoteType.GENERAL);

        // listeners
        orderNoteGeneralText.setOnClickListener(this::onGeneralNoteClick);
        orderNoteHiddenText.setOnClickListener(this::onHiddenNoteClick);

        // Evaluated once for the button and the keyboard; showNoteType asks isEditable again on
        // each tab switch.
        boolean readOnly = !notesRepository.isEditable();
        noteEdit.setEnabled(!readOnly);

        // select action button to show
        activeButton = readOnly ? actionSecondaryButton : actionAccentButton;
        // The lambda captures readOnly, so the button's behaviour (go back, or save) is fixed when
        // the view is created.
        activeButton.setOnClickListener(v -> onActionClick(readOnly, v));

        // set custom mode if readOnly
        if (!readOnly) {
            // Editable mode opens the keyboard on the field. Read-only mode hides it and swaps the
            // visible button to the secondary one.
            showKeyboard(noteEdit);
        } else {
            hideSoftKeyboard();
            actionSecondaryButton.setVisibility(View.VISIBLE);
            actionAccentButton.setVisibility(View.GONE);
        }
    }

    private void onGeneralNoteClick(View view) {
        // Store the field's text before switching. For example, typing "ring bell" on the general
        // tab and then tapping hidden puts "ring bell" into generalNote before the hidden note
        // replaces the field's text.
        saveCurrentText();
        currentNoteType = NoteType.GENERAL;
        showNoteType(NoteType.GENERAL);
    }

    private void onHiddenNoteClick(View view) {
        saveCurrentText();
        currentNoteType = NoteType.HIDDEN;
        showNoteType(NoteType.HIDDEN);
    }

    /**
     * Read-only mode just goes back. Otherwise the field is disabled and loading is shown before
     * saving. saveCurrentText captures only the visible tab's text here, because the other tab's
     * text was stored when the user left it.
     */
    private void onActionClick(boolean readOnly, View view) {
        if (readOnly) {
            getActivity().onBackPressed();
        } else {
            hideSoftKeyboard();
            noteEdit.setEnabled(false);
            loadingHelper.showLoading();
            saveCurrentText();
            addSub(notesRepository
                    .saveOrderNotes(generalNote, hiddenNote, order, null)
                    .subscribe(
                            EditNotesFragment::onSaveSuccess,
                            this::onSaveError
                    ));
        }
    }

    private static void onSaveSuccess(Object data) {
    }

    /**
     * Re-enables the field and shows the content again so the user can retry, then shows an error
     * dialog for the failure.
     */
    private void onSaveError(Throwable throwable) {
        noteEdit.setEnabled(true);
        loadingHelper.showContent();
        ErrorHandler.createErrorDialog(throwable, this, true);
    }

    /**
     * Shows the working copy of the chosen note, falling back to the original only when the
     * working copy is null and differs from it. For example, an original "A" with a working copy
     * "A B" shows "A B", and an original "A" with a working copy of null shows "A".
     */
    private void showNoteType(NoteType type) {
        boolean readOnly = !notesRepository.isEditable();
        String note;

        if (type == NoteType.GENERAL) {
            bottomStrokeGeneralView.setVisibility(View.VISIBLE);
            bottomStrokeHiddenView.setVisibility(View.GONE);

            if (Objects.equals(originalGeneralNote, generalNote)) {
                note = originalGeneralNote;
            } else {
                note = generalNote != null ? generalNote : originalGeneralNote;
            }
        } else {
            bottomStrokeGeneralView.setVisibility(View.GONE);
            bottomStrokeHiddenView.setVisibility(View.VISIBLE);

            if (Objects.equals(originalHiddenNote, hiddenNote)) {
                note = originalHiddenNote;
            } else {
                note = hiddenNote != null ? hiddenNote : originalHiddenNote;
            }
        }

        // set content
        noteEdit.setText(note);
        Editable text = noteEdit.getText();
        noteEdit.setEnabled(!readOnly);

        // Read-only fields get TYPE_NULL so no keyboard input is accepted, are made
        // non-selectable, and stay multi-line so long notes still wrap.
        if (readOnly) {
            noteEdit.setInputType(InputType.TYPE_NULL);
            noteEdit.setTextIsSelectable(false);
            noteEdit.setSingleLine(false);
        } else {
            // In editable mode the cursor is placed after the last character, so typing continues
            // the existing note.
            Selection.setSelection(text, text.length());
        }
    }

    /**
     * Copies the field's text into the working copy named by currentNoteType. Both tab clicks and
     * the save path call it before the field's content changes.
     */
    public void saveCurrentText() {
        if (currentNoteType == NoteType.HIDDEN) {
            hiddenNote = noteEdit.getText().toString();
        } else if (currentNoteType == NoteType.GENERAL) {
            generalNote = noteEdit.getText().toString();
        }
    }

    @Override
    public String getLogTag() {
        return "EditNotesFragment";
    }
}

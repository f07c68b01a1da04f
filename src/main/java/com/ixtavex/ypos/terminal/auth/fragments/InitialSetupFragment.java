/*
 * Runs first-time terminal setup in two steps: pick a store, then pick or name a terminal, then
 * register it and hand control to MainActivity.onSetupFinished. The store and terminal adapters
 * receive this fragment, and the current choice lives in selectedStore and selectedTerminal, which
 * change only through setStore and setTerminal. Registration saves the terminal through the
 * session's repository. It then asks for terminal or kiosk mode inside a Single and stores the
 * result with PosAccount.updateTerminal. Without a session, onCreate and onViewCreated both return
 * early, and loadingController stays null.
 */
package com.ixtavex.ypos.terminal.auth.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.adapters.SetupStoreAdapter;
import com.ixtavex.ypos.terminal.auth.adapters.SetupTerminalAdapter;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.StringCallback;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.misc.ErrorUIViewHolder;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.fixers.TerminalRepository;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.core.theme.ThemeResources;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Choose and set up the terminal.
 */
public class InitialSetupFragment extends BaseFragment {

    @BindView(R.id.setup_store_frame)
    ViewGroup storeFrame;
    @BindView(R.id.search_store_edit_text)
    EditText storeSearch;
    @BindView(R.id.store_swipe_refresh) public SwipeRefreshLayout storeSwipeRefresh;
    @BindView(R.id.setup_store_rv) RecyclerView storeRecyclerView;
    /**
     * Nullable because the layout may lack this button; it is still passed to ViewUtils.setEnabled
     * in setStore.
     */
    @Nullable
    @BindView(R.id.setup_next_button)
    Button nextButton;

    @BindView(R.id.setup_terminal_frame)
    ViewGroup terminalFrame;
    @BindView(R.id.search_terminal_edit_text)
    EditText terminalSearch;
    @BindView(R.id.terminal_swipe_refresh) public SwipeRefreshLayout terminalSwipeRefresh;
    @BindView(R.id.setup_terminal_rv) RecyclerView terminalRecyclerView;
    @BindView(R.id.setup_start_work_button) Button startWorkButton;
    @BindView(R.id.setup_add_new_terminal) View addNewTerminal;

    /**
     * Optional view; the themed logo is set only when the layout contains it.
     */
    @Nullable
    @BindView(R.id.initial_setup_logo)
    ImageView initialSetupLogo;

    /**
     * Filled in onCreate from the session; they stay null when PosAccount has no session.
     */
    private TerminalRepository terminalService;
    private PosSession authSession;

    /**
     * Puts the layout resource id into the arguments under "layoutIdArg".
     */
    public static BaseFragment newInstance() {
        final BaseFragment fragment = new InitialSetupFragment();
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.auth_f_initial_setup);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Current choices; selectedStore gates the next button and the add-terminal control, and
     * selectedTerminal gates the start-work button.
     */
    private Store selectedStore;
    private Terminal selectedTerminal;

    /**
     * Swaps the loading and content views; while it shows loading, onBackPressed swallows back
     * presses.
     */
    private UiStateController loadingController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authSession = PosAccount.getSession();
        if (authSession == null) return;
        terminalService = authSession.getSyncModule();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private SetupStoreAdapter storeAdapter;
    private SetupTerminalAdapter terminalAdapter;

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Same guard as onCreate, so with no session the views stay unwired and loadingController
        // stays null.
        if (authSession == null) return;

        loadingController = (new UiStateController.Builder())
                .setLoadingView(v.findViewById(R.id.loading_ui))
                .setContentView(v.findViewById(R.id.content_ui))
                .setInAnimation(R.anim.new_fade_in)
                .setOutAnimation(R.anim.new_fade_out)
                .build();

        // Each list gets its own error holder inside its frame, whose retry hides the keyboard and
        // reloads just that list with refresh(true).
        final ErrorUIViewHolder storeErrorVH = new ErrorUIViewHolder(storeFrame, this::onStoreRetryClick, true);
        storeAdapter = new SetupStoreAdapter(this, storeErrorVH);

        final ErrorUIViewHolder terminalErrorVH = new ErrorUIViewHolder(terminalFrame, this::onTerminalRetryClick, true);
        terminalAdapter = new SetupTerminalAdapter(this, terminalErrorVH);

        storeRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        storeRecyclerView.setAdapter(storeAdapter);
        terminalRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        terminalRecyclerView.setAdapter(terminalAdapter);

        // The listener keeps no state, so one instance serves both lists.
        ScrollListener sl = new ScrollListener();
        storeRecyclerView.addOnScrollListener(sl);
        terminalRecyclerView.addOnScrollListener(sl);

        // The adapters act as the StringCallback, so each edit of a search field filters the
        // matching list.
        setupSearchField(storeSearch, storeAdapter);
        setupSearchField(terminalSearch, terminalAdapter);

        // Stays off until setStore receives a non-null store.
        setAddTerminalEnabled(false);

        if (initialSetupLogo != null) {
            initialSetupLogo.setImageResource(ThemeResources.getLogo(ThemeResources.INITIAL_SETUP));
        }
    }

    private void onStoreRetryClick(View v) {
        hideSoftKeyboard();
        storeAdapter.refresh(true);
    }

    private void onTerminalRetryClick(View v) {
        hideSoftKeyboard();
        terminalAdapter.refresh(true);
    }

    /**
     * Clears the field and wires it to the given callback. On phones it adds a search icon and
     * keeps the field unfocusable until the first touch, so the keyboard does not open on its own.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupSearchField(EditText searchField, StringCallback searchCallback) {
        searchField.setText("");
        if (!DeviceUtils.isTablet()) {
            searchField.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewResources.getTintedDrawable(R.drawable.ic_search,
                    DeviceUtils.isTablet() ? R.color.text_black_dim: R.color.white),null);
            searchField.setFocusable(false);

            //noinspection AndroidLintClickableViewAccessibility
            searchField.setOnTouchListener((view, event) -> {
                searchField.setFocusableInTouchMode(true);
                // Returning false lets the touch continue to the field, so that first tap also
                // focuses it.
                return false;
            });
        }

        searchField.setOnEditorActionListener(this::onSearchEditorAction);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Sends the whole current text, not the changed range, so the adapter always
                // filters on the full query.
                searchCallback.onTextChanged(editable.toString());
            }
        });
    }

    /**
     * Consumes only the Done action, by hiding the keyboard; other actions return false so default
     * handling runs.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE)
            return false;

        hideSoftKeyboard();
        return true;
    }

    @Optional
    @OnClick({R.id.search_icon_store, R.id.search_icon_terminal})
    public void onSearchIconClick(View view) {
        // Maps the clicked icon to its field; an unknown id leaves it null and nothing happens.
        EditText searchField = null;
        final int viewId = view.getId();
        if (viewId == R.id.search_icon_store)
            searchField = storeSearch;
        else if (viewId == R.id.search_icon_terminal)
            searchField = terminalSearch;
        if (searchField != null) {

            // Opens the keyboard only when the field is not already focused.
            if (!searchField.hasFocus())
                showKeyboard(searchField);

        }
    }

    @Optional
    @OnClick(R.id.setup_next_button)
    public void onNextButtonClick() {
        // Ignored until a store is chosen.
        if (selectedStore == null) return;

        // Cross-fade over 200 ms: the store frame fades out and becomes GONE only in the end
        // action, so it stays laid out during the fade.
        storeFrame.animate()
                .alpha(0f)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(this::hideStoreFrame)
                .start();

        // The terminal frame is made visible at alpha 0 first; otherwise it would flash at full
        // opacity before fading in.
        terminalFrame.setVisibility(View.VISIBLE);
        terminalFrame.setAlpha(0f);
        terminalFrame.animate()
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(InitialSetupFragment::onTerminalFrameShown)
                .start();
    }

    private static void onStoreFrameShown() {

    }

    private static void onTerminalFrameShown() {

    }

    private void hideStoreFrame() {
        storeFrame.setVisibility(View.GONE);
    }

    /**
     * Mirror of onNextButtonClick: fades the terminal frame out and the store frame in from alpha
     * 0.
     */
    private void showStoreFrame() {

        terminalFrame.animate()
                .alpha(0f)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(this::hideTerminalFrame)
                .start();

        storeFrame.setVisibility(View.VISIBLE);
        storeFrame.setAlpha(0f);
        storeFrame.animate()
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(InitialSetupFragment::onStoreFrameShown)
                .start();
    }


    private void hideTerminalFrame() {
        terminalFrame.setVisibility(View.GONE);
    }

    @Optional
    @OnClick(R.id.setup_terminal_back_icon)
    public void onTerminalBackClick() {
        // Acts only while the terminal step is showing.
        if (terminalFrame.getVisibility() != View.VISIBLE) return;
        showStoreFrame();
    }

    /**
     * Blocks a second name dialog; cleared by Cancel, by dismissing, or by a confirmed non-empty
     * name.
     */
    private boolean addingTerminal;

    @OnClick(R.id.setup_add_new_terminal)
    public void onAddNewTerminalClick() {
        if (addingTerminal) {
            Toaster.show(this, R.string.loading);
            return;
        }
        addingTerminal = true;

        EditText et = new EditText(getActivity());
        et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        final FrameLayout content = new FrameLayout(getContext());
        content.addView(et, LayoutParamsFactory.createFrame(250,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0,
                DeviceUtils.dpToPx(10f),
                0f,
                DeviceUtils.dpToPx(10f),
                0f));

        // The positive button gets a null listener here; onAddTerminalShown replaces it after
        // show.
        final AlertDialog dialog = (new DialogHelper.DialogBuilder(getContext()))
                .setTitle(R.string.specify_terminal_name)
                .setView(content)
                .setPositiveButton(R.string.ok_button_text, null)
                .setNegativeButton(R.string.cancel_button_text, this::onAddTerminalNegative)
                .setOnCancelListener(this::onAddTerminalCancelled)
                .create();

        // AlertDialog.getButton returns null until the dialog is shown, so the button is wired in
        // the show listener.
        dialog.setOnShowListener(di -> onAddTerminalShown(et, di));

        dialog.show();

        processDialog(dialog);
    }

    private void onAddTerminalNegative(DialogInterface di, int val) {
        addingTerminal = false;
    }

    private void onAddTerminalCancelled(DialogInterface di) {
        addingTerminal = false;
    }

    // The positive button is wired here so an empty name keeps the dialog open.
    private void onAddTerminalShown(EditText et, DialogInterface dii) {
        ((AlertDialog) dii).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((view) -> onAddTerminalConfirm(et, dii, view));
    }

    private void onAddTerminalConfirm(EditText et, DialogInterface dii, View v) {
        // The name is trimmed, so "   " counts as empty; the toast and inline error appear and the
        // dialog stays open.
        final String terminalName = et.getText().toString().trim();
        if (TextUtils.isEmpty(terminalName)) {
            Toaster.show(this, R.string.name_should_be_non_empty);
            et.setError(getString(R.string.name_should_be_non_empty));
            return;
        }
        // Needs selectedStore for its id; the add control is enabled only while a store is
        // selected.
        addingTerminal = false;
        // Loading shows before registerTerminal, so that method does not toggle it again.
        loadingController.showLoading();
        final Terminal newTerminal = Terminal.generateNew(terminalName, selectedStore.id);
        // The search is cleared so the new terminal is not filtered out. It is then inserted at
        // the top, selected and registered immediately.
        terminalSearch.setText("");
        terminalAdapter.addFirst(newTerminal);
        setTerminal(newTerminal);
        registerTerminal();
        dii.dismiss();
    }

    @Override
    public String getLogTag() {
        return "InitialSetupFragment";
    }

    @OnClick(R.id.setup_start_work_button)
    public void onStartWorkClick() {
        // Asks for confirmation first; kitchen builds get their own message text.
        processDialog((new DialogHelper.DialogBuilder(getActivity()))
                .setMessage(BuildFlags.isKitchen() ? R.string.kitchen_terminal_already_registered :
                        R.string.terminal_already_registered)
                .setPositiveButton(R.string.ok_button_text, this::onStartWorkConfirm)
                .setNegativeButton(R.string.cancel_button_text, InitialSetupFragment::onStartWorkCancel)
                .show());
    }

    private static void onStartWorkCancel(@Nullable DialogInterface dialogInterface, int iAct) {

    }

    /**
     * Fetches the selected terminal by id before registering. The start-work button is enabled
     * only while a terminal is selected.
     */
    private void onStartWorkConfirm(@Nullable DialogInterface dialogInterface, int iAct) {
        loadingController.showLoading();
        addSub(terminalService.getTerminal(selectedTerminal.terminalId, false).subscribe(
                this::onTerminalLoaded, this::onTerminalLoadError
        ));
    }

    /**
     * Registration continues with selectedTerminal, not with the loaded value.
     */
    private void onTerminalLoaded(Terminal _selectedTerminal) {
        registerTerminal();
    }

    /**
     * On failure it shows the error and returns to the content view so the user can try again.
     */
    private void onTerminalLoadError(Throwable ex) {
        ErrorHandler.createErrorDialog(ex, getActivity());
        loadingController.showContent();
    }


    /**
     * Does nothing unless both a store and a terminal are chosen. A terminal without an id, such
     * as a newly named one, gets a random UUID before saving. The id emitted by saveTerminal then
     * goes through the mode question to onRegistrationSucceeded; an error at any step reaches
     * onRegistrationError.
     */
    private void registerTerminal() {

        if (selectedStore == null || selectedTerminal == null) return;

        if (!loadingController.isLoading())
            loadingController.showLoading();

        if (selectedTerminal.terminalId == null)
            selectedTerminal.terminalId = UUID.randomUUID().toString();

        addSub(terminalService.saveTerminal(selectedTerminal)
                .flatMap(this::createRegistration)
                .subscribe(this::onRegistrationSucceeded, this::onRegistrationError));
    }

    /**
     * Single.create defers the mode question until subscription, which happens only after
     * saveTerminal emits.
     */
    private Single<String> createRegistration(String terminalId) {
        return Single.create(observer -> requestTerminalMode(terminalId, observer));
    }

    // Asks whether the device works as a terminal or a kiosk before the id is passed on.
    private void requestTerminalMode(String terminalId, SingleSubscriber<? super String> observer) {

        // Kiosk devices and kitchen builds skip the question and pass the id straight through.
        if (DeviceUtils.isKioskDevice() || BuildFlags.isKitchen()) {
            observer.onSuccess(terminalId);
            return;
        }

        final List<DialogOptions> options = new ArrayList<>();
        // Each option completes the same Single with the id; only the kiosk option changes account
        // state first.
        options.add(new DialogOptions(getString(R.string.terminal),
                (id) -> onTerminalModeSelected(observer, terminalId, id)));
        options.add(new DialogOptions(getString(R.string.kiosk_or_selfservice),
                (id) -> onSelfServiceModeSelected(observer, terminalId, id)));

        AlertDialogHelper.showListDialogFull(options, getContext(),
                getString(R.string.select_terminal_mode), true, null,
                false, false, false, false);
    }

    private static void onTerminalModeSelected(SingleSubscriber<? super String> observer, String terminalId, DialogInterface di) {
        observer.onSuccess(terminalId);
    }

    private static void onSelfServiceModeSelected(SingleSubscriber<? super String> observer, String terminalId, DialogInterface di) {
        // Switches the account to kiosk mode before the Single completes, so it is set before
        // updateTerminal runs.
        PosAccount.enableKioskMode();
        observer.onSuccess(terminalId);
    }

    /**
     * Records the terminal, its id and the store in the account. It then finishes setup only if
     * MainActivity still exists and is not destroyed.
     */
    private void onRegistrationSucceeded(String terminalId) {
        PosAccount.updateTerminal(selectedTerminal, terminalId, selectedStore, true);
        final MainActivity current = getMainActivity();
        if (current != null && !current.isDestroyed())
            current.onSetupFinished();
    }

    private void onRegistrationError(Throwable ex) {
        ErrorHandler.createErrorDialog(ex, getActivity());
        loadingController.showContent();
    }

    /**
     * Returning true consumes the press. With no session it returns false, and while loading the
     * press is swallowed. On phones with the terminal step showing, it goes back to the store
     * step.
     */
    @Override
    public boolean onBackPressed() {
        if (loadingController == null) return false;
        if (loadingController.isLoading())
            return true;
        if (!DeviceUtils.isTablet() && terminalFrame.getVisibility() == View.VISIBLE) {
            showStoreFrame();
            return true;
        }
        return false;
    }

    /**
     * Runs on every selection change, including null. Each time it updates the next button and the
     * add control and reloads the terminal list.
     */
    public void setStore(@Nullable Store _selectedStore) {
        selectedStore = _selectedStore;
        final boolean enabled = selectedStore != null;
        ViewUtils.setEnabled(nextButton, enabled);
        terminalAdapter.refresh(true);
        setAddTerminalEnabled(enabled);
        if (enabled)
            hideSoftKeyboard();
    }

    /**
     * A FloatingActionButton stays enabled but loses clickability and dims to 40% alpha; any other
     * view is simply enabled or disabled.
     */
    private void setAddTerminalEnabled(boolean enabled) {
        if (addNewTerminal instanceof FloatingActionButton) {
            addNewTerminal.setClickable(enabled);
            addNewTerminal.animate()
                    .alpha(enabled ? 1f : 0.4f)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        } else {
            addNewTerminal.setEnabled(enabled);
        }
    }

    public Store getStore() {
        return selectedStore;
    }

    public TerminalRepository getTerminalService() {
        return terminalService;
    }

    public Terminal getTerminal() {
        return selectedTerminal;
    }

    /**
     * The start-work button is enabled exactly when a terminal is selected.
     */
    public void setTerminal(@Nullable Terminal terminal) {
        selectedTerminal = terminal;
        final boolean enabled = selectedTerminal != null;
        startWorkButton.setEnabled(enabled);
        if (enabled)
            hideSoftKeyboard();
    }

    /** Hides the soft keyboard (opened by a search field) as soon as a list is dragged. */
    private static class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only a user-started drag triggers this; settling after a fling or a programmatic
            // scroll does not.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                com.ixtavex.ypos.terminal.common.util.DeviceUtils.hideKeyboard(recyclerView);
            }
        }
    }
}

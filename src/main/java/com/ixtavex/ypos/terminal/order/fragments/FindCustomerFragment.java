/*
 * Lets the cashier find a customer and attach them to the current order, by typed text, by a
 * scanned or received code, or by creating a new customer. Typed text goes through a text watcher
 * into searchInput, where it is debounced; scanned or received text goes into scannedInput without
 * delay. Both streams feed one pipeline on the main thread that runs searchCustomers and hands its
 * result to showSearchResult. A QR scan also sets pendingCardNumber, which switches the next
 * search to a card-number lookup and lets a matching result be selected at once. An on-screen num
 * pad or the system keyboard is used for input, and the choice is kept in AppSettings.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.Result2;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.views.AmountKeypad;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.ResultsWithCount;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.EditCustomerDialogShower;
import com.ixtavex.ypos.terminal.order.ScanCodeDialogShower;
import com.ixtavex.ypos.terminal.order.adapters.FindCustomerAdapter;
import com.ixtavex.ypos.terminal.order.checkout.OrderCustomerActions;
import com.ixtavex.ypos.terminal.store.OrderMakerView;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class FindCustomerFragment extends BaseFragment implements NotificationCenter.NotificationObserver {
    @BindView(R.id.search_edit_text) EditText searchEdit;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.empty_ui_button) Button emptyUiButton;
    @BindView(R.id.empty_ui) View emptyUi;
    @BindView(R.id.add_button) ImageView addButton;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.app_toolbar) Toolbar toolbar;
    @BindView(R.id.num_pad_stub) ViewStub numPadStub;
    @BindView(R.id.qr) ImageView qrButton;
    @BindView(R.id.country_code_label) TextView country_code_label;

    /**
     * Filled only on a successful result; it stays null until the first result arrives, so
     * updateEmptyState sees no customers at startup.
     */
    private FindCustomerAdapter adapter;
    private List<Customer> customers;
    private UiStateController loadingController;

    /**
     * Latest text typed into the search field; being a BehaviorSubject, it keeps its last value so
     * reloadSearch can send it again.
     */
    public rx.subjects.BehaviorSubject<String> searchInput = rx.subjects.BehaviorSubject.create();
    /**
     * Text that comes from notifications; it is merged into the search pipeline without the 350 ms
     * debounce.
     */
    public rx.subjects.BehaviorSubject<String> scannedInput = rx.subjects.BehaviorSubject.create();

    // Keyboard num pad switcher
    private ImageView keyboardSwitchButton;
    private AmountKeypad numPad;
    private View numPadView;

    private TextWatcher searchWatcher;

    private OrderCustomerActions presenter;

    /**
     * The last input passed to searchCustomers, including input too short to search;
     * updateEmptyState and the empty-state button both branch on it.
     */
    private String searchText;

    // For immediate search from QR code
    private String pendingCardNumber;

    /**
     * The layout resource is passed in the arguments bundle under "layoutIdArg" rather than
     * inflated here.
     */
    public static FindCustomerFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.order_f_find_customer);
        FindCustomerFragment fragment = new FindCustomerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((DrawerActivity) getActivity()).setToolbar(toolbar);
        toolbar.setTitle("");

        loadingController = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setEmptyView(emptyUi)
                .setRefreshView(swipeRefreshLayout)
                .setFadeInAnim(R.anim.new_fade_in)
                .setFadeOutAnim(R.anim.new_fade_out)
                .build();

        presenter = resolvePresenter();

        recyclerView.setHasFixedSize(true);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new FindCustomerAdapter(this);
        recyclerView.setAdapter(adapter);

        loadingController.showContent();

        searchWatcher = new SearchTextWatcher();
        searchEdit.addTextChangedListener(searchWatcher);
        //noinspection Convert2MethodRef
        swipeRefreshLayout.setOnRefreshListener(() -> reloadSearch());

        // switchMap drops a search still in flight when newer input arrives, so only the latest
        // query's result reaches showSearchResult. serialize keeps emissions from the two merged
        // subjects in order when they come from different threads.
        addSub(searchInput.debounce(350, TimeUnit.MILLISECONDS)
                .mergeWith(scannedInput)
                .serialize()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .switchMap(this::searchCustomers)
                .subscribe(this::showSearchResult, this::showNetworkError)
        );

        if (DeviceUtils.isTablet()) {
            hideToolbar(view, null, null);
        }

        numPadView = numPadStub.inflate();
        numPad = new AmountKeypad((ViewGroup) numPadView);
        numPad.setEditable(false);

        // Num pad takes 55% of the screen height above the bottom panel
        int screenHeight = DeviceUtils.getScreenSize().y - getResources().getDimensionPixelSize(R.dimen.bottom_panel_height);
        int desiredHeight = (int) (screenHeight * 0.55);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) numPadView.getLayoutParams();
        frameLayoutParams.height = desiredHeight;
        numPadView.setLayoutParams(frameLayoutParams);
        int keyboardHeight = numPadView.getLayoutParams().height;

        // The same height is given to the list, loading and empty views so they are sized against
        // the num pad.
        LayoutParamsFactory.setHeight(keyboardHeight, swipeRefreshLayout);
        LayoutParamsFactory.setHeight(keyboardHeight, getView().findViewById(R.id.loading_ui));
        LayoutParamsFactory.setHeight(keyboardHeight, getView().findViewById(R.id.empty_ui));

        applyKeyboardType(AppSettings.isFindCustomerKeyboardNum());

        // Setting the saved note also fires the text watcher, so a search for it starts once the
        // debounce passes; the cursor is then moved to the end of the text.
        String savedCustomerNote = Utilities.firstNonNull(presenter.getCustomerNote(), "");
        searchEdit.setText(savedCustomerNote);
        if (!Utilities.isEmptyText(savedCustomerNote)) {
            Selection.setSelection(searchEdit.getText(), savedCustomerNote.length());
        }

        updateEmptyState();

        country_code_label.setText("+" + AppSettings.getDefaultCountryCode());

        observe(this, NotificationCenter.searchTextReceived, NotificationCenter.scannedTextReceived);
    }

    private void reloadSearch() {
        loadingController.showLoading();
        // Sends the current value again so the pipeline runs a new search. If nothing was ever
        // typed, the value is null, and searchCustomers treats null as empty.
        searchInput.onNext(searchInput.getValue());
    }

    // Handles both text search and QR lookup
    private Observable<Result2<List<Customer>>> searchCustomers(String inputText) {
        loadingController.showLoading();
        searchText = inputText;
        if (TextUtils.isEmpty(inputText) || inputText.length() < 3) {
            return Observable.just(Result2.<List<Customer>>success(new ArrayList<>()));
        }

        // If there is pendingCardNumber, we must search by card number
        if (pendingCardNumber != null) {
            return ApiCallback.observeForTerminal(session -> buildLookupCall(session))
                    .map(FindCustomerFragment::wrapCustomerResponse)
                    .onErrorReturn(this::onLookupError)
                    .toObservable()
                    .take(1);
        } else {
            return PosAccount.getSession().getTaxModule().searchCustomers(inputText, false)
                    .map(FindCustomerFragment::extractResults)
                    .onErrorReturn(FindCustomerFragment::errorResult)
                    .toObservable()
                    .take(1);
        }
    }

    private retrofit2.Call<BaseResponse<Customer>> buildLookupCall(PosSession session) {
        TerminalApi api = (TerminalApi) session.getCoreModule().getApi();
        return api.getCustomerByCardNo(pendingCardNumber);
    }

    private static Result2<List<Customer>> wrapCustomerResponse(BaseResponse<Customer> baseResponse) {
        List<Customer> list = new ArrayList<>();
        list.add(baseResponse.value);
        return Result2.success(list);
    }

    /**
     * Clears the pending card number on failure, so the next input goes back to an ordinary text
     * search.
     */
    private Result2<List<Customer>> onLookupError(Throwable e) {
        pendingCardNumber = null;
        return Result2.failure(PosFail.fromThrowable(e));
    }

    private static Result2<List<Customer>> extractResults(BaseResponse<ResultsWithCount<Customer>> data) {
        return Result2.success(data.value.results);
    }

    private static Result2<List<Customer>> errorResult(Throwable e) {
        return Result2.failure(PosFail.fromThrowable(e));
    }

    /**
     * On failure the list and its current contents are left as they were, and only the loading
     * state is swapped for a fail dialog.
     */
    private void showSearchResult(Result2<List<Customer>> listResult) {
        swipeRefreshLayout.setRefreshing(false);

        if (listResult.error != null) {
            loadingController.showContent();
            ErrorHandler.createFailDialog(listResult.error, this, true);
            return;
        }

        customers = listResult.value;
        updateEmptyState();
        // The content view is restored only for a non-empty list; an empty one stays on the empty
        // state that updateEmptyState has shown.
        if (!Utilities.isEmptyCollection(customers)) {

            // Select customer for direct QR lookup
            if (pendingCardNumber != null) {
                Customer customer = listResult.value.get(0);
                // The customer is picked automatically only when the first result's card number
                // equals the scanned one exactly; otherwise the list is just shown.
                if (pendingCardNumber.equals(customer.cardNo)) {
                    presenter.selectCustomer(customer)
                            .subscribe(this::onCustomerSaved, AppLogger::logException);
                    hackyCloseKeyboard();
                }
                // The pending number is used for one result only, so later typed searches go back
                // to text search.
                pendingCardNumber = null;
            }

            loadingController.showContent();
        }

        adapter.setCustomers(listResult.value);
    }

    private void onCustomerSaved(Object ignorelessData) {
        Toaster.show(getActivity(), R.string.done);
    }

    private void showNetworkError(Throwable throwable) {
        ErrorHandler.createErrorDialog(throwable, this, true);
        AppLogger.logException(throwable);
    }

    @Override
    protected void onViewBind(View view) {
        keyboardSwitchButton = (ImageView) findView(R.id.switch_keyboard_type);
        keyboardSwitchButton.setOnClickListener(this::onKeyboardSwitchClick);
    }

    private void onKeyboardSwitchClick(View view) {
        toggleKeyboardType();
    }

    private void toggleKeyboardType() {
        boolean newFlagState = !AppSettings.isFindCustomerKeyboardNum();
        AppSettings.setFindCustomerKeyboardNum(newFlagState);
        applyKeyboardType(newFlagState);
    }

    /**
     * In num pad mode the soft keyboard is closed first and the num pad is attached to the search
     * field. Otherwise the num pad is hidden, the soft keyboard is opened, and the list height
     * goes back to 0.
     */
    private void applyKeyboardType(boolean numPadMode) {
        keyboardSwitchButton.setImageResource(numPadMode
                ? R.drawable.ic_keyboard_text_24
                : R.drawable.ic_keyboard_digits_24);

        if (numPadMode) {
            numPadView.setVisibility(View.VISIBLE);

            hackyCloseKeyboard();
            numPad.attachTo(searchEdit);
            numPad.setPendingDisplay(searchEdit);

            searchEdit.requestFocus();
            LayoutParamsFactory.setHeight(numPadView.getLayoutParams().height, swipeRefreshLayout);

        } else {
            numPadView.setVisibility(View.GONE);

            // Detach the num pad listeners
            searchEdit.setOnTouchListener(null);
            searchEdit.setOnKeyListener(null);
            showKeyboard(searchEdit);

            LayoutParamsFactory.setHeight(0, swipeRefreshLayout);
        }
    }

    /**
     * Does nothing when there are customers. With no search text the button offers a QR scan; with
     * text it offers to create a customer from that text, and onEmptyUiButtonClick makes the same
     * test so the label always matches the action.
     */
    private void updateEmptyState() {
        if (Utilities.isEmptyCollection(customers)) {
            emptyUiButton.setCompoundDrawablePadding(DeviceUtils.dpToPx(12));
            if (Utilities.isEmptyText(searchText)) {
                emptyUiButton.setVisibility(View.VISIBLE);
                emptyUiButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_qr2_24, 0, 0, 0);
                emptyUiButton.setText(R.string.scan_qr_code);
            } else {
                emptyUiButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                emptyUiButton.setVisibility(View.VISIBLE);
                emptyUiButton.setText(getString(R.string.create_new_customer_template, searchText));
            }

            loadingController.showEmpty();
        }
    }

    /**
     * The presenter comes from the order maker (OrderMakerActivity or the kiosk's) when that is the
     * host. In any other host it comes from OrderCheckoutFragment.
     */
    private OrderCustomerActions resolvePresenter() {
        if (getActivity() instanceof OrderMakerView) {
            return OrderMakerActivity.presenterOf(this);
        } else {
            return OrderCheckoutFragment.getPresenterOf(this);
        }
    }

    @OnClick(R.id.qr)
    public void onQrButtonClick() {
        //noinspection Convert2MethodRef
        ScanCodeDialogShower dialogShower = new ScanCodeDialogShower(this, false, s -> scanObservable(s));
        dialogShower.start();
    }

    /**
     * The scan dialog receives a Single that feeds the scanned code into the search when it is
     * subscribed.
     */
    private rx.Single scanObservable(String fileId) {
        return rx.Single.fromCallable(() -> handleScanned(fileId));
    }

    /**
     * The card number is sent to searchInput, and setText sends it again through the watcher. Both
     * go through the 350 ms debounce, so pendingCardNumber, set right after, is already in place
     * when searchCustomers runs and chooses the card lookup.
     */
    private Boolean handleScanned(String code) throws Exception {
        String cardNumber = BuildFlags.getFileName(code);
        searchInput.onNext(cardNumber);
        searchEdit.setText(cardNumber);
        pendingCardNumber = cardNumber;
        return true;
    }

    @OnClick(R.id.add_button)
    public void onAddClick() {
        // The dialog gets the current field text as prefill, and a saved customer goes through
        // saveCustomer like any other selection.
        EditCustomerDialogShower.CustomerDialogHost host = new EditCustomerDialogShower.CustomerDialogHost() {
            @Override
            public BaseFragment getFragment() {
                return FindCustomerFragment.this;
            }

            @Override
            public String getPrefillText() {
                return currentSearchText();
            }

            @Override
            public void onCustomerSaved(Customer customer) {
                FindCustomerFragment.this.saveCustomer(customer, true);
            }
        };
        EditCustomerDialogShower dialogShower = new EditCustomerDialogShower(host);
        dialogShower.show();
    }

    @OnClick(R.id.empty_ui_button)
    public void onEmptyUiButtonClick() {
        if (Utilities.isEmptyText(searchText)) {
            onQrButtonClick();
        } else {
            onAddClick();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    public void saveCustomer(Customer customer, boolean closeOnSave) {
        hideSoftKeyboard();
        // The chosen (or just created) customer goes on the order, as a card lookup does.
        addSub(presenter.selectCustomer(customer).subscribe(this::onCustomerSaved, this::showNetworkError));
    }

    public String currentSearchText() {
        return searchEdit.getText().toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Receiving search text inputs
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Search text is taken whenever it arrives. Scanned text is taken only while the fragment
        // is resumed, and then the Ref in args[1] is set to true before the text is used.
        if (id == NotificationCenter.searchTextReceived) {
            onSearchTextReceived(args[0]);
        } else if (id == NotificationCenter.scannedTextReceived) {
            if (isResumed()) {
                Ref ref = (Ref) args[1];
                ref.value = true;
                onSearchTextReceived(args[0]);
            }
        }
    }

    /**
     * Only digits are kept. The text goes to scannedInput at once, and setText also sends it to
     * searchInput through the watcher, which runs the same query again after the debounce.
     */
    public void onSearchTextReceived(Object objectData) {
        String text = (String) objectData;
        text = Formatter.extractDigits(text);
        searchEdit.setText(text);
        scannedInput.onNext(text);
    }

    @Override
    public String getLogTag() {
        return "FindCustomerFragment";
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only the final text is used; each edit sends the whole field content into the
            // debounced stream.
            searchInput.onNext(editable.toString());
        }
    }
}

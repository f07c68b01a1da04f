/*
 * A customer search screen for check-in. Typed text goes into searchSubject and scanned codes go
 * into scannedSubject, and the two are merged into one stream. For each query, searchCustomers
 * builds a lookup, and switchMap keeps only the newest lookup running. showSearchResult then fills
 * the adapter or shows a fail dialog. When pendingCode is non-null, the next query looks the
 * customer up by card number instead of running a text search. A chosen or newly added customer is
 * handed to the parent CheckInParentFragment, and an added customer also starts verification when
 * a result handler exists. On tablets, an inflated keypad feeds the search field, and the list,
 * loading and empty views are sized to match it.
 */
package com.ixtavex.ypos.terminal.checkin;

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
import android.widget.Toolbar;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.checkin.adapters.CheckInAdapter;
import com.ixtavex.ypos.terminal.checkin.callbacks.NullCheckInPresenter;
import com.ixtavex.ypos.terminal.checkin.dialogs.SimpleAddCustomerDialogShower;
import com.ixtavex.ypos.terminal.checkin.fragments.CheckInParentFragment;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.misc.Result2;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelperHolder;
import com.ixtavex.ypos.terminal.common.views.AmountKeypad;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.ResultsWithCount;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.checkout.OrderCustomerActions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import rx.Observable;

/**
 * Implements NotificationObserver so that didReceivedNotification receives the codeScanned events
 * registered at the end of onViewCreated.
 */
public class CheckInFragment extends BaseFragment implements NotificationCenter.NotificationObserver {

    @BindView(R.id.app_toolbar) Toolbar toolbar;
    @BindView(R.id.search_edit_text) EditText searchEdit;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.add_button) ImageView addButton;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView; @BindView(R.id.num_pad_stub) ViewStub numPadStub;
    @BindView(R.id.qr) ImageView qrButton;

    @BindView(R.id.country_code_label)
    TextView country_code_label;

    @BindView(R.id.scan_qr_button) Button scanQrCodeButton;
    @BindView(R.id.verify_customer_button)
    Button verifyCustomerButton;

    @BindView(R.id.empty_ui) View emptyUi;

    /**
     * Set only through newInstance and never put in the arguments Bundle, so a fragment recreated
     * without newInstance has it null; applyCustomer checks for that.
     */
    private JumioResultHandler resultHandler;
    private AmountKeypad numPad;
    private TextWatcher searchWatcher;
    /**
     * Records the query of the most recent searchCustomers call; the text search reads it back.
     */
    private String lastQuery;

    /**
     * A BehaviorSubject is used so that refreshSearch can read the last typed text with getValue()
     * and emit it again.
     */
    public rx.subjects.BehaviorSubject<String> searchSubject = rx.subjects.BehaviorSubject.create();

    private CheckInAdapter adapter;
    private List<Customer> customers;
    private OrderCustomerActions checkInModel;
    /**
     * While non-null, searchCustomers does a card-number lookup instead of a text search; it is
     * cleared after a lookup fails or after a non-empty result arrives.
     */
    private String pendingCode;
    private UiStateController loadingState;

    /**
     * Scanned codes are merged into the search stream after the debounce, so they search at once.
     */
    public rx.subjects.BehaviorSubject<String> scannedSubject = rx.subjects.BehaviorSubject.create();

    /**
     * Stores the layout id under the key layoutIdArg in the fragment arguments.
     */
    public static CheckInFragment newInstance(JumioResultHandler resultHandler) {
        CheckInFragment fragment = new CheckInFragment();
        fragment.resultHandler = resultHandler;

        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.check_in_f);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The controller switches between the loading view, the empty view and the swipe-refresh
        // list, using fade animations.
        loadingState = new UiStateController.Builder()
            .loadingView(view.findViewById(R.id.loading_ui))
            .emptyView(emptyUi)
            .swipeRefresh(swipeRefreshLayout)
            .fadeInAnim(R.anim.new_fade_in)
            .fadeOutAnim(R.anim.new_fade_out)
            .build();

        checkInModel = new NullCheckInPresenter();

        // Lets RecyclerView skip re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CheckInAdapter(this);

        recyclerView.setAdapter(adapter);

        loadingState.hideLoading();

        searchWatcher = new SearchTextWatcher();
        searchEdit.addTextChangedListener(searchWatcher);

        swipeRefreshLayout.setOnRefreshListener(this::refreshSearch);

        // Typed text is debounced by 350 ms, so typing "555" in quick succession triggers one
        // search rather than three. Scanned codes skip that delay. serialize guards against the
        // two subjects emitting from different threads. observeOn moves work to the main thread,
        // because searchCustomers touches views. switchMap unsubscribes from the previous lookup
        // when a newer query arrives.
        addSub(searchSubject
            .debounce(350, TimeUnit.MILLISECONDS)
            .mergeWith(scannedSubject)
            .serialize()
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .switchMap(this::searchCustomers)
            .subscribe(this::showSearchResult, this::showError));

        // The tablet branch hides the toolbar and uses an on-screen keypad instead of the soft
        // keyboard.
        if (DeviceUtils.isTablet()) {
            hideToolbar(view, null, null);

            View numPadView = numPadStub.inflate();
            numPad = new AmountKeypad((ViewGroup) numPadView);
            numPad.setEditable(false);
            numPad.attachTo(searchEdit);
            numPad.setPendingDisplay(searchEdit);

            searchEdit.requestFocus();

            // 55% of the screen height left above the bottom panel; for example, a 1200 px screen
            // with a 200 px panel gives (1200 - 200) * 0.55 = 550 px, with the cast truncating any
            // fraction.
            final int height =
                (int) ((DeviceUtils.getScreenSize().y - getResources().getDimensionPixelSize(R.dimen.bottom_panel_height)) * 0.55);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) numPadView.getLayoutParams();
            params.height = height;
            numPadView.setLayoutParams(params);

            // The same height goes to the list, loading and empty views, so all three match the
            // keypad's height.
            LayoutParamsFactory.applyHeight(height, swipeRefreshLayout);
            LayoutParamsFactory.applyHeight(height, view.findViewById(R.id.loading_ui));
            LayoutParamsFactory.applyHeight(height, view.findViewById(R.id.empty_ui));
        }
        else {
            showKeyboard(searchEdit);

            // On phones, the empty view is lifted 180 dp. The cast assumes the parent is a
            // FrameLayout and throws otherwise.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) emptyUi.getLayoutParams();
            layoutParams.bottomMargin = DeviceUtils.dpToPx(180);

            emptyUi.setLayoutParams(layoutParams);
        }

        searchEdit.setText("");

        if (!Utilities.isEmptyText("")) {
            Selection.setSelection(searchEdit.getText(), 0);
        }

        // customers is still null here, so this shows the scan and verify buttons and the empty
        // state before any search.
        showScanButtons();

        // Shows the default country code with a leading "+".
        country_code_label.setText("+" + AppSettings.getDefaultCountryCode());

        observe(this, NotificationCenter.codeScanned);
    }


    /**
     * Pull-to-refresh shows loading, then pushes searchSubject.getValue() back into searchSubject so the
     * search reruns through the same stream.
     */
    private void refreshSearch() {
        loadingState.showLoading();
        searchSubject.onNext(searchSubject.getValue());
    }

    /**
     * An empty or null query returns an empty success list without any request. Otherwise, either
     * the card lookup or the text search runs. Both paths turn request errors into a failure
     * Result2 with onErrorReturn, so the outer stream survives network errors. take(1) ends each
     * inner observable after its first item.
     */
    private Observable<Result2> searchCustomers(String query) {
        loadingState.showLoading();
        lastQuery = query;

        if (TextUtils.isEmpty(query)) {
            return Observable.just(Result2.success(new ArrayList<>()));
        }

        if (pendingCode != null) {
            // If the card lookup fails, pendingCode is cleared, so the next query falls back to a
            // text search.
            return ApiCallback.observeForTerminal(s -> createCustomerCall(s))
                .map(CheckInFragment::singleCustomerResult)
                .onErrorReturn(this::handleSearchError)
                .toObservable()
                .take(1);
        }

        return com.ixtavex.ypos.terminal.auth.PosAccount.getSession()
            .getCustomerModule()
            .searchCustomers(lastQuery, true)
            .map(CheckInFragment::extractResults)
            .onErrorReturn(CheckInFragment::failureResult)
            .toObservable()
            .take(1);
    }

    /**
     * The session API is cast to TerminalApi to reach the card-number lookup, which uses the
     * current pendingCode.
     */
    private Call<BaseResponse<Customer>> createCustomerCall(PosSession session) {
        return ((TerminalApi) session.getCoreModule().getApi()).getCustomerByCardNo(pendingCode);
    }

    /**
     * Wraps the single customer in a one-element list, so showSearchResult handles both lookup
     * paths the same way.
     */
    private static Result2 singleCustomerResult(BaseResponse response) {
        List<Customer> customerList = new ArrayList<>();
        customerList.add((Customer) response.value);

        return Result2.success(customerList);
    }

    private Result2 handleSearchError(Throwable e) {
        pendingCode = null;
        return Result2.failure(PosFail.fromThrowable(e));
    }

    /**
     * Only the results list of ResultsWithCount is kept; the count is dropped.
     */
    private static Result2 extractResults(BaseResponse response) {
        return Result2.success(((ResultsWithCount) response.value).results);
    }

    private static Result2
    failureResult(Throwable e) {
        return Result2.failure(PosFail.fromThrowable(e));
    }

    /**
     * The refresh spinner is stopped on every result. On failure, the loading view is hidden, a
     * fail dialog is shown, and the adapter keeps its previous list.
     */
    private void showSearchResult(Result2 result) {
        swipeRefreshLayout.setRefreshing(false);

        if (result.error != null) {
            loadingState.hideLoading();
            ErrorHandler.createFailDialog(result.error, this, true);
            return;
        }

        // Unchecked cast; both success paths in searchCustomers produce a List of Customer.
        customers = (List<Customer>) result.value;

        showScanButtons();

        // For an empty list, only showScanButtons' call to showEmptyState changes the state views;
        // hideLoading runs only for a non-empty list.
        if (!Utilities.isEmptyCollection(customers)) {
            if (pendingCode != null) {
                Customer customer = ((List<Customer>) result.value).get(0);
                pendingCode = null;
            }

            loadingState.hideLoading();

        }

        // The adapter receives the list even when it is empty, which clears the old rows.
        adapter.setCustomers((List<Customer>) result.value);
    }

    /**
     * Reached only if the stream itself errors, because request errors arrive as Result2 values;
     * after onError, the subscription ends and no further searches run.
     */
    private void showError(Throwable throwable) {
        ErrorHandler.createErrorDialog(throwable, this, true);
        AppLogger.logException(throwable);
    }

    /**
     * Acts only when customers is null or empty; when results are present it changes nothing.
     */
    private void showScanButtons() {
        if (Utilities.isEmptyCollection(customers)) {
            scanQrCodeButton.setCompoundDrawablePadding(DeviceUtils.dpToPx(12));
            scanQrCodeButton.setVisibility(View.VISIBLE);
            scanQrCodeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_qr2_24, 0, 0, 0);
            scanQrCodeButton.setText(R.string.scan_qr_code);

            verifyCustomerButton.setVisibility(View.VISIBLE);
            verifyCustomerButton.setText(R.string.verify_customer);

            loadingState.showEmptyState();
        }
    }

    /**
     * The dialog host supplies this fragment, the current search text as the default phone, and
     * applyCustomer as the completion step.
     */
    @OnClick(R.id.add_button)
    public void onAddClick() {
        SimpleAddCustomerDialogShower dialogShower = new SimpleAddCustomerDialogShower(new SimpleAddCustomerDialogShower.Host() {
            @Override public BaseFragment getFragment() {
                return CheckInFragment.this;
            }

            @Override public String getDefaultPhone() {
                return getSearchText();
            }

            @Override public void onCustomerAdded(Customer customer) {
                applyCustomer(customer);
            }
        });

        dialogShower.show();
    }

    @OnClick(R.id.qr)
    public void onQrButtonClick() {
    }

    @OnClick(R.id.scan_qr_button)
    public void onScanQrButtonClick() {
        onQrButtonClick();
    }

    @OnClick(R.id.verify_customer_button)
    public void onVerifyCustomerButtonClick() {
        // The verify button opens the same add-customer dialog as the add button.
        onAddClick();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Hides the keyboard, then hands the customer to the parent. The cast throws if the parent is
     * not a CheckInParentFragment.
     */
    public void selectCustomer(Customer customer, boolean fromHistory) {
        hideSoftKeyboard();
        ((CheckInParentFragment) getParentFragment()).showCustomer(customer);
    }

    /**
     * The customer is stored on the handler before verification starts, because the later
     * verification request reads its cardNo. Without a handler, e.g. after the fragment is
     * recreated, the customer is still shown but verification is skipped. Any exception here is
     * logged and shown as a dialog.
     */
    private void applyCustomer(Customer customer) {
        try {
            if (resultHandler != null) {
                resultHandler.customer = customer;
            }

            ((CheckInParentFragment) getParentFragment()).showCustomer(customer);

            if (resultHandler != null) {
                VerificationHelperHolder.getHelper().submitToken(customer.cardNo);
            }
        }
        catch (Exception ex) {
            AppLogger.logException(ex);
            ErrorHandler.createErrorDialog(ex);
        }
    }

    /**
     * Also used as the default phone in the add-customer dialog.
     */
    public String getSearchText() {
        return searchEdit.getText().toString();
    }


    /**
     * Every edit, including setText calls from this class, pushes the whole field text into
     * searchSubject.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override public void afterTextChanged(Editable s) {
            searchSubject.onNext(s.toString());
        }
    }

    /**
     * args[0] must be a String, or the cast throws. The code reduced by Formatter.extractDigits is
     * written to the field and emitted on scannedSubject at once. The setText call also triggers
     * the watcher, so the same text comes through the debounced path 350 ms later.
     */
    @Override public void didReceivedNotification(int notification, Object... args) {
        if (notification == NotificationCenter.codeScanned) {
            String qrCode = Formatter.extractDigits((String) args[0]);

            searchEdit.setText(qrCode);
            scannedSubject.onNext(qrCode);
        }
    }

    /**
     * The tag returned for log messages.
     */
    @Override public String getLogTag() {
        return "CheckInFragment";
    }
}

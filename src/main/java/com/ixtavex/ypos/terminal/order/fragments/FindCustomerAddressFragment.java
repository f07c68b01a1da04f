/*
 * Lists a customer's saved addresses together with delivery zone data, and lets the user select
 * one, add one through the add-address dialog, or remove one. The arguments carry the customer as
 * JSON and an address mode; mode 1 is a picker used inside RichCustomerFragment. loadAddresses
 * chains the address request with a load of delivery zones and the store, builds a
 * DeliveryZoneAssigner on the computation scheduler, and hands it to the adapter on the main
 * thread. The selection is kept in selectedAddress and passed to the host's presenter only for
 * global selections. On phones, the bottom button and the list's bottom margin follow the
 * selection.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.adapters.FindCustomerAddressAdapter;
import com.ixtavex.ypos.terminal.order.checkout.OrderCustomerActions;
import com.ixtavex.ypos.terminal.order.delivery.AddressZoneEntry;
import com.ixtavex.ypos.terminal.order.delivery.DeliveryZoneAssigner;
import com.ixtavex.ypos.terminal.profile.fragments.AddAddressFragment;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Single;
import rx.schedulers.Schedulers;

public class FindCustomerAddressFragment extends BaseFragment implements AddAddressFragment.AddressCallback {
    @BindView(R.id.app_toolbar) Toolbar toolbar;
    @BindView(R.id.search_edit_text) EditText searchEdit;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.add_button) ImageView addButton;
    @BindView(R.id.recycler_view) RecyclerView recyclerView;
    @BindView(R.id.select_button) Button actionButton;

    /**
     * The host's presenter: OrderMakerActivity's when that activity hosts this fragment, otherwise
     * the checkout fragment's.
     */
    private OrderCustomerActions addressSelector;

    /**
     * Receives the search field's full text on every change. As a BehaviorSubject it also hands
     * the latest text to each new subscriber.
     */
    public rx.subjects.BehaviorSubject<String> searchSubject = rx.subjects.BehaviorSubject.create();

    private TextWatcher searchWatcher;
    /**
     * Only the first successful load restores the presenter's current address as the selection;
     * later loads clear the selection.
     */
    private boolean firstLoad = true;

    private FindCustomerAddressAdapter adapter;
    private CustomerAddress selectedAddress;

    public static FindCustomerAddressFragment newInstance(Customer customer, String jsonCustomer, int addressMode) {
        Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.order_f_find_address);
        // Uses the serialized customer when one is given, otherwise the JSON string the caller
        // passed.
        args.putString("EXTRA_CUSTOMER", customer != null ? JsonUtils.toJson(customer) : jsonCustomer);
        args.putInt("EXTRA_ADDRESS_MODE", addressMode);

        FindCustomerAddressFragment fragment = new FindCustomerAddressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * the customer
     */
    private Customer customer;
    private UiStateController loadingHelper;

    /**
     * Prevents overlapping loads. loadAddresses sets it, and doAfterTerminate clears it after
     * either success or error.
     */
    private boolean loading;
    // 1: address picker mode
    private int addressMode;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addressMode = getArguments().getInt("EXTRA_ADDRESS_MODE", 0);
        customer = JsonUtils.fromJson(getArguments().getString("EXTRA_CUSTOMER", "{}"), Customer.class);

        ((DrawerActivity) getActivity()).setToolbar(toolbar);
        toolbar.setTitle("");

        loadingHelper = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setEmptyView(view.findViewById(R.id.empty_ui))
                .setContentView(view.findViewById(R.id.content_ui))
                .setFadeInAnimation(R.anim.new_fade_in)
                .setFadeOutAnimation(R.anim.new_fade_out)
                .build();

        if (getActivity() instanceof OrderMakerActivity) {
            addressSelector = OrderMakerActivity.presenterOf(this);
        } else {
            addressSelector = OrderCheckoutFragment.getPresenterOf(this);
        }

        recyclerView.setHasFixedSize(true);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FindCustomerAddressAdapter(this);
        recyclerView.setAdapter(adapter);

        searchWatcher = new SearchTextWatcher();
        searchEdit.addTextChangedListener(searchWatcher);
        swipeRefreshLayout.setOnRefreshListener(this::loadAddresses);

        // In mode 1 the toolbar is hidden. On phones the bottom button is shown labelled "add
        // address", and the list gets a 60dp bottom margin so the button does not cover the last
        // row. Tablets in other modes hide only the toolbar.
        if (addressMode == 1) {
            hideToolbar(view, toolbar, swipeRefreshLayout);

            if (!DeviceUtils.isTablet()) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setAlpha(1f);
                layoutParams.bottomMargin = DeviceUtils.dpToPx(60f);
                recyclerView.setLayoutParams(layoutParams);
                actionButton.setText(R.string.add_address);
            }
        } else if (DeviceUtils.isTablet()){
            hideToolbar(view, null, null);
        }

        // A new customer in picker mode opens the add-address dialog straight away;
        // getParentRichFragment expects RichCustomerFragment as the parent.
        if (addressMode == 1 && getParentRichFragment().isNewCustomer()) {
            onAddAddressClick();
        }

        loadAddresses();
    }

    @OnClick
    public void onSelectClick() {
        // In phone picker mode the button reads "add address" and opens the dialog. Otherwise it
        // applies the selected address through the presenter.
        if (isAddressPickerMode()) {
            onAddAddressClick();
        } else {
            addressSelector.applyAddressStore(selectedAddress, null);
        }
    }

    /**
     * Picker mode applies only on phones; on a tablet, mode 1 is not picker mode.
     */
    private boolean isAddressPickerMode() {
        return !DeviceUtils.isTablet() && addressMode == 1;
    }

    /**
     * Loads the customer's addresses together with the delivery zones
     */
    public void loadAddresses() {
        // While a load is running, swipe refresh and the reload after a removal do not start a
        // second request.
        if (loading) {
            return;
        }

        loading = true;
        loadingHelper.showLoading();

        // The address request goes through observeForTerminal and is then flat-mapped into the
        // zone and store load. Results are delivered on the main thread, and clearLoading runs
        // after either outcome.
        addSub(ApiCallback
                .observeForTerminal(
                        session -> FindCustomerAddressFragment.this.buildAddressCall(session)
                )
                .flatMap((Func1<BaseResponse, Single<DeliveryZoneAssigner>>) data -> {
                    return FindCustomerAddressFragment.this.fetchAddressesObservable(data);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(FindCustomerAddressFragment.this::clearLoading)
                .subscribe(
                    dataCreator -> FindCustomerAddressFragment.this.onAddressesLoaded(dataCreator),
                    e -> FindCustomerAddressFragment.this.onLoadError(e)
                ));
    }

    private Call<BaseResponse<List<CustomerAddress>>> buildAddressCall(PosSession session) {
        TerminalApi terminalApi = session.getCoreModule().getTerminalApi();
        return terminalApi.getCustomerAddresses(customer.customerId);
    }

    /**
     * Loads the delivery zones and store, then builds the result on the computation scheduler
     *
     * @return observable
     */
    private Single<DeliveryZoneAssigner> fetchAddressesObservable(BaseResponse response) {
        // Zones and store are loaded with the value from getOrderId. The combining step runs on
        // the computation scheduler, off the main thread.
        return PosAccount.getSession().getCoreModule().getDeliveryZonesAndStore(getOrderId())
                .observeOn(Schedulers.computation())
                .map((zonesAndStore) -> buildSearchResult(response, zonesAndStore));
    }

    /**
     * The Pair's first item is cast to the zone list and its second to the Store; the response
     * value is cast to the list of customer addresses.
     */
    private static DeliveryZoneAssigner buildSearchResult(BaseResponse response, Pair zonesAndStore) {
        DeliveryZoneAssigner assigner = new DeliveryZoneAssigner();
        assigner.setZones((List) zonesAndStore.first, (Store) zonesAndStore.second);
        assigner.addAddresses((List<CustomerAddress>) response.value, false);
        return assigner;
    }

    private void clearLoading() {
        loading = false;
    }

    private void onAddressesLoaded(DeliveryZoneAssigner dataCreator) {
        // The view can be destroyed before the result arrives, which leaves the bound fields null,
        // so the result is logged and dropped.
        if (searchEdit == null) {
            AppLogger.logException(new RuntimeException("Strange null search Edit text"));
            return;
        }

        // Clears the search text and stops the swipe-refresh spinner before the new list is shown.
        searchEdit.setText("");
        swipeRefreshLayout.setRefreshing(false);

        if (firstLoad) {
            CustomerAddress address = addressSelector.getAddress();
            AddressZoneEntry selectedItem = null;

            if (address != null) {
                // Linear search by addressId for the presenter's current address; if nothing
                // matches, selectedItem stays null and the selection is cleared.
                for (int i = 0; i < dataCreator.entries.size(); i++) {
                    AddressZoneEntry item = dataCreator.entries.get(i);

                    if (item.address.addressId.equals(address.addressId)) {
                        selectedItem = item;
                        break;
                    }
                }
            }

            // notifyAdapter is true and global is false, so restoring the selection redraws rows
            // without writing back to the presenter.
            selectAddress(selectedItem != null ? selectedItem.address : null, true, false);
            firstLoad = false;
        } else {
            selectAddress(null, true, false);
        }

        // The adapter receives the list after selectedAddress is set.
        adapter.setAddressList(dataCreator);
    }

    /**
     * Shows the empty state, logs the error and shows an error dialog. If the view is already
     * gone, the error is only logged.
     */
    private void onLoadError(Throwable e) {
        if (searchEdit == null) {
            AppLogger.logException(e);
            return;
        }

        searchEdit.setText("");
        swipeRefreshLayout.setRefreshing(false);
        loadingHelper.showEmpty();
        AppLogger.logException(e);

        ErrorHandler.createErrorDialog(e, this, true);
    }

    /**
     * Selects an address; it is stored in the address selector only when global is set
     */
    public void selectAddress(CustomerAddress address, boolean notifyAdapter, boolean global) {
        // With notifyAdapter, the previous selection is reported before it is replaced, and the
        // new one after, so both rows can redraw. In mode 1 without notifyAdapter, only the new
        // one is reported.
        if (notifyAdapter) {
            adapter.onAddressChanged(selectedAddress);
        }

        selectedAddress = address;

        if (notifyAdapter || addressMode == 1) {
            adapter.onAddressChanged(selectedAddress);
        }

        if (global) {
            addressSelector.setAddress(selectedAddress);
        }

        // recyclerView is null once the view is destroyed; everything below touches views.
        if (recyclerView == null) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();

        if (DeviceUtils.isTablet()) {
            // on tablets we never show the button
            return;
        }

        if (isAddressPickerMode()) {
            return;
        }

        // Phone, non-picker mode only. Clearing the selection hides the button and resets the
        // margin. Selecting an address fades a hidden or partly faded button in from 0, then sets
        // the 60dp margin when the animation ends.
        if (address == null) {
            if (actionButton.getVisibility() == View.VISIBLE) {
                actionButton.setVisibility(View.GONE);
                layoutParams.bottomMargin = 0;
                recyclerView.setLayoutParams(layoutParams);
            }
        } else {
            if (actionButton.getVisibility() == View.GONE || actionButton.getAlpha() < 1f) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setAlpha(0f);
                actionButton.animate().alpha(1f)
                        .withEndAction(() -> adjustListMargin(layoutParams))
                        .start();
            }
        }
    }

    /**
     * Runs at the end of the fade-in, which may finish after the view is destroyed, so
     * recyclerView is checked first.
     */
    private void adjustListMargin(FrameLayout.LayoutParams layoutParams) {
        layoutParams.bottomMargin = DeviceUtils.dpToPx(60f);
        if (recyclerView != null) recyclerView.setLayoutParams(layoutParams);
    }

    @OnClick
    public void onAddAddressClick() {
        openAddAddress(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public CustomerAddress getSelectedAddress() {
        return selectedAddress;
    }

    @Override
    public String getLogTag() {
        return "FindCustomerAddressFragment";
    }

    public UiStateController getLoadingHelper() {
        return loadingHelper;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Shows the edit menu of an address
     */
    public void showAddressMenu(CustomerAddress address) {
        // A null address opens no menu.
        if (address == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.select_dialog_item_material);
        // itemList and the adapter are filled in the same order, so the clicked index `which`
        // picks the matching option.
        final List<DialogOptions> itemList = new ArrayList<>();

        itemList.add(new DialogOptions(getActivity().getString(R.string.remove_address), dialog -> {
            confirmRemove(address);
        }));

        for (DialogOptions item : itemList) {
            adapter.add(item.getTitle().toString());
        }

        AlertDialog menuDialog = builder.setAdapter(adapter, (dialog, which) -> {
            itemList.get(which).getOnClick().call(dialog);
            dialog.dismiss();
        }).create();

        processDialog(menuDialog);
        DialogHelper.showDialog(menuDialog, getBaseActivity());
    }

    public void confirmRemove(CustomerAddress address) {
        new DialogHelper.DialogBuilder(getActivity())
                .setTitleResId(R.string.remove_address)
                .setMessageResId(R.string.are_you_sure)
                .setNegativeButton(android.R.string.cancel, (dialog, w) -> {})
                .setPositiveButton(android.R.string.ok, (dialog1, w1) -> {
                    // After confirmation, the address is removed on the server. A success reloads
                    // the whole list through loadAddresses, which is skipped if a load is already
                    // running.
                    addSub(ApiCallback.observeForTerminal(session -> session.getCoreModule().getTerminalApi().removeCustomerAddress(address.addressId))
                            .subscribe(data -> {
                                        FindCustomerAddressFragment.this.reloadAddresses(data);
                                    },
                                    e -> {
                                        FindCustomerAddressFragment.this.onRemoveError(e);
                                    }));
                })
                .create()
                .show();
    }

    private void reloadAddresses(Object data) {
        loadAddresses();
    }

    private void onRemoveError(Throwable e) {
        AppLogger.logException(e);
        ErrorHandler.createErrorDialog(e, this, true);
    }

    /**
     * Result callback of the add-address dialog. It adds the address to the list, selects it
     * globally outside picker mode, scrolls to the top, and in mode 1 passes it to the parent
     * RichCustomerFragment.
     */
    @Override
    public void saveAddress(CustomerAddress address) {
        adapter.addAddress(address);

        if (!isAddressPickerMode()) {
            selectAddress(address, false, true);
        }

        recyclerView.smoothScrollToPosition(0);

        if (addressMode == 1) {
            getParentRichFragment().selectAddress(address);
        }
    }

    /**
     * The cast holds only when the parent is a RichCustomerFragment; it is called only on mode 1
     * paths.
     */
    private RichCustomerFragment getParentRichFragment() {
        return ((RichCustomerFragment) getParentFragment());
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Forwards the whole text after each edit, not only the changed part.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String search = s.toString();
            searchSubject.onNext(search);
        }
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public String getOrderId() {
        return addressSelector.getCustomerName();
    }

    /**
     * onAddAddressClick passes null here. saveAddress receives the address the dialog produces.
     */
    public void openAddAddress(CustomerAddress selectedAddress) {
        AddAddressFragment.showAddressDialog(selectedAddress, this, getOrderId(), customer, this::saveAddress);
    }
}

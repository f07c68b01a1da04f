/*
 * Shows a customer's delivery addresses, each with its zone description, and filters them as the
 * user types. setAddressList loads a DeliveryZoneAssigner whose entries list is shown directly.
 * Search text from the fragment is debounced, and applyFilter either points back at that full list
 * or builds a filtered copy. The adapter compares addresses and the assigner's entries by
 * reference, and whether they are the same list decides how additions and empty queries are
 * handled. After each change, refresh redraws and has the fragment show either the content or an
 * empty state.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.order.delivery.AddressZoneEntry;
import com.ixtavex.ypos.terminal.order.delivery.DeliveryZoneAssigner;
import com.ixtavex.ypos.terminal.order.fragments.FindCustomerAddressFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;

public class FindCustomerAddressAdapter extends RecyclerView.Adapter<FindCustomerAddressAdapter.AddressViewHolder> {

    private final FindCustomerAddressFragment fragment;

    /**
     * Either the very same list object as addressList.entries while unfiltered, or a separate list
     * holding only matching entries.
     */
    private List<AddressZoneEntry> addresses = new ArrayList<>();
    private DeliveryZoneAssigner addressList =
            new DeliveryZoneAssigner();

    public FindCustomerAddressAdapter(FindCustomerAddressFragment fragment) {
        this.fragment = fragment;

        // Filtering runs only once typing has paused for 350 ms, and results arrive on the main
        // thread because they change adapter data; the subscription is handed to the fragment
        // through addSub.
        fragment.addSub(fragment.searchSubject
                .debounce(350, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> applyFilter(fragment, s),
                        t -> onSearchError(fragment, t)));
    }

    private void applyFilter(FindCustomerAddressFragment fragment, String query) {
        // Queries that arrive while the fragment is loading are dropped, not queued, so they take
        // effect only if the user types again.
        if (fragment.isLoading()) {
            return;
        }
        if (Utilities.isEmptyText(query)) {
            // An empty query restores the full list; if the full list is already shown, returning
            // here skips a needless redraw.
            if (addresses != addressList.entries) {
                addresses = addressList.entries;
            } else {
                return;
            }
        } else {
            // Matching is case-insensitive and uses the fuller description: query "Main" becomes
            // "main" and matches an entry whose getFancyDescription(true) lowercases to text
            // containing it, even if the row itself shows only the shorter description.
            query = query.toLowerCase();
            // A new list is built so that addressList.entries itself is never narrowed.
            addresses = new ArrayList<>();
            for (int i = 0; i < addressList.entries.size(); i++) {
                AddressZoneEntry entry = addressList.entries.get(i);
                if (entry.address.getFancyDescription(true).toLowerCase().contains(query)) {
                    addresses.add(entry);
                }
            }

            // drop the selection when the selected address is filtered out
            CustomerAddress sel = fragment.getSelectedAddress();
            // Uses the same reference comparison as the row highlight in bind.
            if (sel != null) {
                boolean unselect = true;
                for (AddressZoneEntry entry : addresses) {
                    if (entry.address == sel) {
                        unselect = false;
                        break;
                    }
                }
                if (unselect) {
                    fragment.selectAddress(null, true, false);
                }
            }

        }
        refresh();
    }

    private static void onSearchError(FindCustomerAddressFragment fragment, Throwable t) {
        // Shows an error dialog and logs the failure; once the stream reports an error, this
        // subscription receives no further search text.
        ErrorHandler.createErrorDialog(t, fragment, true);
        AppLogger.logException(t);
    }

    private void refresh() {
        notifyDataSetChanged();

        // Checked after notifying, against whichever list is now in use, so a filter with no
        // matches shows the empty state.
        if (getItemCount() == 0) {
            fragment.getLoadingHelper().showEmpty();
        } else {
            fragment.getLoadingHelper().showContent();
        }
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes = R.layout.order_li_customer_address;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new AddressViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        holder.bind(addresses.get(position));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public void setAddressList(DeliveryZoneAssigner addressList) {
        // A null argument becomes an empty assigner, so addressList itself is never null.
        if (addressList == null)
            this.addressList = new DeliveryZoneAssigner();
        else
            this.addressList = addressList;

        // Any active filter is discarded: the full list is shown again, sharing the assigner's
        // entries list.
        this.addresses = this.addressList.entries;

        refresh();
    }

    public void onAddressChanged(CustomerAddress address) {
        if (address == null)
            return;
        // Searches by reference in the current, possibly filtered, list; an address hidden by the
        // filter gives -1, and no row is redrawn.
        int pos = indexOfAddress(address);
        if (pos != -1)
            notifyItemChanged(pos);
    }

    private int indexOfAddress(CustomerAddress address) {
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).address == address)
                return i;
        }
        return -1;
    }

    public void addAddress(CustomerAddress address) {
        addressList.addAddresses(Collections.singletonList(address), true);

        // While unfiltered, addresses is the entries list, so the assigner's update already shows;
        // while filtered, the assigner's first entry is also put at the top of the filtered list,
        // whether or not it matches the query.
        if (addressList.entries != addresses)
            addresses.add(0, addressList.entries.get(0));

        refresh();
    }

    public static class AddressViewHolder extends BaseViewHolder {
        private final FindCustomerAddressAdapter adapter;
        @BindView(R.id.details) TextView details;
        @BindView(R.id.bottom_label) TextView bottom_label;

        private AddressZoneEntry entry;
        private CustomerAddress address;

        public AddressViewHolder(View v, FindCustomerAddressAdapter adapter) {
            super(v);
            ButterKnife.bind(this, v);
            this.adapter = adapter;
            v.setOnClickListener((view) -> onAddressClicked(adapter, view));
            // Returning true consumes the long press, so no ordinary click or selection follows
            // it.
            v.setOnLongClickListener((view) -> onAddressLongClicked(adapter, view));
        }

        private void onAddressClicked(FindCustomerAddressAdapter adapter, View view) {
            adapter.fragment.selectAddress(address, true, true);
        }

        private boolean onAddressLongClicked(FindCustomerAddressAdapter adapter, View view) {
            adapter.fragment.showAddressMenu(address);
            return true;
        }

        /**
         * Carries no view id here; the binding class attaches this method to the location icon.
         */
        @OnClick
        public void onLocationClick() {
            adapter.fragment.openAddAddress(address);
        }

        public void bind(AddressZoneEntry entry) {
            this.entry = entry;
            this.address = entry.address;

            // Compares by reference with the fragment's selected address; both branches set a
            // background because a recycled row may still carry the previous highlight.
            itemView.setBackgroundResource(address == adapter.fragment.getSelectedAddress() ?
                    R.drawable.selected_li : R.drawable.transparent);

            String fancy = address.getFancyDescription(false);
            details.setText(fancy);

            // With no zone description, GONE hides the label and frees its space; both branches
            // run because recycled rows keep the previous visibility.
            if (!Utilities.isEmptyText(entry.zoneDescription)) {
                bottom_label.setVisibility(View.VISIBLE);
                bottom_label.setText(entry.zoneDescription);
            } else {
                bottom_label.setVisibility(View.GONE);
            }
        }
    }
}

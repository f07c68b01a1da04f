/*
 * Lists geocoded addresses, each row labelled with the text LocationHelper formats for it, and
 * reports a tapped row's address to the owning LocationPickerFragment. Each view holder keeps the
 * address of its latest bind, and its click listener, attached once when the holder is built,
 * reaches the fragment through the adapter.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.LocationHelper;
import com.ixtavex.ypos.terminal.common.fragments.LocationPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    private List<Address> addresses;
    private LocationPickerFragment listener;

    public AddressAdapter(LocationPickerFragment listener) {
        this.listener = listener;
        this.addresses = new ArrayList<>();
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.locationpicker_li_address, parent, false);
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

    private void onAddressSelected(Address address) {
        listener.onAddressSelected(address);
    }

    public static class AddressViewHolder extends BaseViewHolder {

        private final TextView labelView;
        /**
         * Replaced on every bind, so a recycled row reports the address it shows now, not the one
         * it first showed.
         */
        private Address address;

        public AddressViewHolder(View itemView, AddressAdapter adapter) {
            super(itemView);
            labelView = findView(R.id.locationpicker_address_label);
            // Attached once per holder; it reads the address field when clicked instead of
            // capturing an address.
            itemView.setOnClickListener(view -> onItemClick(adapter, view));
        }

        private void onItemClick(AddressAdapter adapter, View view) {
            // Passes null if the row is clicked before any bind.
            adapter.onAddressSelected(address);
        }

        public void bind(Address address) {
            this.address = address;
            labelView.setText(LocationHelper.getInstance().formatAddress(address));
        }
    }
}

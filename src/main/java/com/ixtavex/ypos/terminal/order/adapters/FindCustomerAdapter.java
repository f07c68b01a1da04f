/*
 * Lists customers found by a search and hands a tapped customer to the owning fragment.
 * setCustomers swaps in the new list and redraws. Each bound row shows the customer's name and
 * phone number, and an avatar loaded from the image id or replaced by a placeholder sized for the
 * device.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.order.fragments.FindCustomerFragment;

import java.util.ArrayList;
import java.util.List;

public class FindCustomerAdapter extends RecyclerView.Adapter<FindCustomerAdapter.CustomerViewHolder> {

    private final FindCustomerFragment fragment;

    private List<Customer> customers = new ArrayList<>();

    public FindCustomerAdapter(FindCustomerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes = R.layout.customer_li;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new CustomerViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(CustomerViewHolder holder, int position) {
        Customer customer = customers.get(position);
        holder.bind(customer);
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    public void setCustomers(List<Customer> customers) {
        // The caller's list is stored by reference rather than copied; rows come straight from it
        // on each bind.
        this.customers = customers;
        notifyDataSetChanged();
    }

    public static class CustomerViewHolder extends BaseViewHolder {

        private final FindCustomerAdapter adapter;
        @BindView(R.id.root) View root;
        @BindView(R.id.icon) ImageView icon;
        @BindView(R.id.title) TextView title;
        @BindView(R.id.details) TextView details;

        private Customer customer;

        public CustomerViewHolder(View v, FindCustomerAdapter adapter) {
            super(v);
            ButterKnife.bind(this, v);
            this.adapter = adapter;

            // The listener is attached once per holder and reads the customer field, which bind
            // updates each time the holder is reused for another row.
            root.setOnClickListener((view) -> onRootClicked(adapter, view));
        }

        private void onRootClicked(FindCustomerAdapter adapter, View view) {
            adapter.fragment.saveCustomer(customer, false);
        }

        public void bind(Customer customer) {
            this.customer = customer;
            title.setText(customer.getFullNameSafe());
            details.setText(customer.getPhoneNumber(itemView.getContext()));

            // Tablets get the 50-unit placeholder and other devices the 44-unit one, matching the
            // size requested for a real image below.
            int placeholder = DeviceUtils.isTablet() ? R.drawable.ic_no_avatar_50 : R.drawable.placeholder_avatar44;
            // With no image id there is nothing to fetch, so the placeholder is loaded directly;
            // otherwise, if the fetch fails, error() falls back to the same placeholder.
            if (Utilities.isEmptyText(customer.imageId)) {
                ImageLoader.getPicasso().load(placeholder).into(icon);
            } else {
                ImageLoader.getScaledImage(customer.imageId, (DeviceUtils.isTablet() ? 50 : 44), true).error(placeholder).into(icon);
            }
        }
    }
}

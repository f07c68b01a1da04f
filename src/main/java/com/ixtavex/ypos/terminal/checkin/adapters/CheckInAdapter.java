/*
 * Shows customers in a RecyclerView, one inflated customer_li row per customer. A tap on a row
 * calls the owning CheckInFragment's selectCustomer. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to the public create and bind helpers. setCustomers swaps in a
 * whole new list and refreshes every row. Each CustomerViewHolder keeps the Customer it was last
 * bound to, so its click handler reports the customer the row shows at that moment.
 */
package com.ixtavex.ypos.terminal.checkin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.checkin.CheckInFragment;
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.ImageLoader;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Customer;

import java.util.ArrayList;
import java.util.List;

public class CheckInAdapter extends RecyclerView.Adapter {

    private final CheckInFragment fragment;
    /**
     * Starts empty so getItemCount returns 0 before setCustomers runs. setCustomers keeps the
     * caller's list object itself, so the list must not be null.
     */
    private List<Customer> customers = new ArrayList<>();

    public CheckInAdapter(CheckInFragment fragment) {
        this.fragment = fragment;
    }

    public CustomerViewHolder createCustomerViewHolder(ViewGroup parent, int viewType) {
        // Passing false to attachToRoot lets RecyclerView add the row itself. The parent is passed
        // only so the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_li, parent, false);
        return new CustomerViewHolder(view, this);
    }

    public void bindCustomerViewHolder(CustomerViewHolder holder, int position) {
        holder.bind(customers.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createCustomerViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder always creates a CustomerViewHolder, whatever
        // the view type.
        bindCustomerViewHolder((CustomerViewHolder) holder, i);
    }

    @Override
    public int getItemCount() {
        return this.customers.size();
    }

    public void setCustomers(List<Customer> customers) {
        this.customers = customers;
        // Redraws every row, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public static class CustomerViewHolder extends BaseViewHolder {

        private final CheckInAdapter adapter;
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.details)
        TextView details;
        @BindView(R.id.root)
        View root;
        private Customer customer;

        public CustomerViewHolder(View view, CheckInAdapter adapter) {
            super(view);
            ButterKnife.bind(this, view);
            this.adapter = adapter;
            // The handler reads the customer field when the tap happens. A recycled holder
            // therefore reports whichever customer bind set last.
            root.setOnClickListener(v -> onRootClicked(adapter, v));
        }

        private void onRootClicked(CheckInAdapter adapter, View v) {
            adapter.fragment.selectCustomer(customer, false);
        }

        public void bind(Customer customer) {
            this.customer = customer;
            title.setText(customer.getFullNameSafe());
            details.setText(customer.getPhoneNumber(itemView.getContext()));

            // Tablets use the 50 placeholder and request a 50-sized image; phones use 44 for both.
            int placeholder = DeviceUtils.isTablet() ? R.drawable.ic_no_avatar_50 : R.drawable.placeholder_avatar44;

            // With no image id, only the placeholder drawable is loaded and no remote image is
            // requested.
            if (Utilities.isEmptyText(customer.imageId)) {
                ImageLoader.getPicasso().load(placeholder).into(icon);
            } else {
                ImageLoader.getScaledImage(customer.imageId, DeviceUtils.isTablet() ? 50 : 44, true).placeholder(placeholder).into(icon);
            }
        }
    }
}

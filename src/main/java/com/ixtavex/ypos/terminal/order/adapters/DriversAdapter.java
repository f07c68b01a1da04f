/*
 * Shows drivers in a single-choice list for assigning a driver and reports the choice to a host
 * holder. setDrivers replaces the rows. A tap on a row or its checkbox goes through
 * toggleSelection, which flips the adapter's one selected driver, redraws every row and passes the
 * new selection, possibly null, to the host. Each bind shows the driver's name, status and order
 * count, and sets the checkbox from the adapter's selection while a flag keeps that change from
 * counting as a tap.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.core.models.DriverDetails;
import com.ixtavex.ypos.terminal.core.models.DriverStatus;
import com.ixtavex.ypos.terminal.order.AssignDriverDialogShower;

import java.util.ArrayList;
import java.util.List;

public class DriversAdapter extends RecyclerView.Adapter<DriversAdapter.DriverBaseViewHolder> {

    private final AssignDriverDialogShower.ViewHolder host;

    private List<DriverDetails> drivers = new ArrayList<>();
    /**
     * Compared by reference, not by driver id; null means no driver is chosen.
     */
    private DriverDetails selectedDriver;

    public DriversAdapter(AssignDriverDialogShower.ViewHolder host) {
        this.host = host;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the hash of the driver id, so a driver keeps its row id across
        // setDrivers calls.
        return drivers.get(position).driverId.hashCode();
    }

    @Override
    public DriverBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes = R.layout.driver_li_assign_short;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new DriverViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(DriverBaseViewHolder holder, int position) {
        holder.bind(drivers.get(position));
    }

    @Override
    public int getItemCount() {
        return drivers.size();
    }

    public void setDrivers(List<DriverDetails> drivers) {
        // Stores the caller's list without copying it; selectedDriver is left as it is, even when
        // that driver is absent from the new list.
        this.drivers = drivers;
        notifyDataSetChanged();
    }

    private void toggleSelection(DriverDetails driver) {
        // Tapping the selected driver again clears the selection, and tapping any other driver
        // replaces it: with A selected, tapping B gives B, and tapping B again gives null.
        if (selectedDriver == driver) {
            selectedDriver = null;
        } else {
            selectedDriver = driver;
        }
        // A full redraw is needed because both the previously selected row and the newly selected
        // row must update their checkboxes.
        notifyDataSetChanged();
        host.setSelectedDriver(selectedDriver);
    }

    public static abstract class DriverBaseViewHolder extends RecyclerView.ViewHolder {
        protected final DriversAdapter adapter;

        protected DriverDetails driver;

        public DriverBaseViewHolder(View v, DriversAdapter adapter) {
            super(v);
            // Binding runs before the subclass constructor continues, so checkBox is already set
            // when DriverViewHolder attaches its listener.
            ButterKnife.bind(this, v);
            this.adapter = adapter;
        }

        public void bind(DriverDetails driver) {
            this.driver = driver;
        }
    }

    public static class DriverViewHolder extends DriverBaseViewHolder {

        @BindView(R.id.driver_label) TextView driverLabel;
        @BindView(R.id.driver_info) TextView driverInfoLabel;
        @BindView(R.id.multiselect_checkbox) AppCompatCheckBox checkBox;

        // set while binding so that setting the checkbox state does not toggle the selection
        private boolean binding;

        public DriverViewHolder(View v, DriversAdapter adapter) {
            super(v, adapter);
            // Row taps and checkbox changes share one listener, so both paths end in the same
            // toggle.
            View.OnClickListener listener = (view) -> onRowClicked(adapter, view);
            v.setOnClickListener(listener);
            checkBox.setOnCheckedChangeListener((cb, isChecked) -> onCheckChanged(listener, cb, isChecked));
        }

        private void onRowClicked(DriversAdapter adapter, View view) {
            if (!binding) {
                adapter.toggleSelection(driver);
            }
        }

        /**
         * The new check state is ignored; after the toggle, the redraw sets the box from the
         * adapter's selection.
         */
        private static void onCheckChanged(View.OnClickListener listener, CompoundButton cb, boolean isChecked) {
            listener.onClick(cb);
        }

        @Override
        public void bind(DriverDetails driver) {
            binding = true;
            super.bind(driver);

            driverLabel.setText(driver.getFullNameSafe(false));

            Resources res = itemView.getResources();
            DriverStatus status = driver.getStatusSafe();

            // The info text is the lowercased status name, a space, then the orders_in_parentheses
            // string filled with the order count, styled by the light sans-serif span pushed just
            // before it.
            SpannableStringBuilder sb = new SpannableTextBuilder()
                    .appendText(res.getString(status.locResId).toLowerCase())
                    .appendText(" ")
                    .pushSpan(TypefaceCache.getTypefaceSpan(itemView.getContext(),
                            "sans-serif-light", Typeface.NORMAL, R.color.text_black))
                    .appendText(res.getString(R.string.orders_in_parentheses, Integer.toString(Utilities.sizeOf(driver.orders))))
                    .build();

            // Puts the status circle icon at the start of the info label, with no other drawables.
            driverInfoLabel.setCompoundDrawablesWithIntrinsicBounds(status.circleResId, 0,0,0);
            driverInfoLabel.setText(sb);

            checkBox.setChecked(adapter.selectedDriver == driver);
            // Cleared only after setChecked has fired its listener, so later user taps toggle
            // again.
            binding = false;
        }
    }
}

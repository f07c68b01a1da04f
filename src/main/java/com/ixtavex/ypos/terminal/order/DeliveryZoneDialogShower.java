/*
 * Shows a dialog that lists a store's delivery zones and reports the user's choice to a listener.
 * show() inflates a container, builds the dialog, then adds one row per zone, each wrapped by
 * DeliveryZoneViewHolder, which fills the name, price and info labels and handles the click. A row
 * click dismisses the dialog and passes that zone on, while the cancel button passes null instead.
 * The dialog field is set in show() before any row exists, and the holders' click handler relies
 * on that.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone2Store;
import com.ixtavex.ypos.terminal.core.models.Store;

import java.util.ArrayList;
import java.util.List;

public class DeliveryZoneDialogShower {

    /**
     * Receives the chosen zone, or null when the user presses cancel.
     */
    public interface DeliveryZoneSelectionListener {
        void onDeliveryZoneSelected(DeliveryZone2Store deliveryZone);
    }

    /**
     * Non-static, so that its click handler can reach the outer dialog and listener.
     */
    public class DeliveryZoneViewHolder {
        @BindView(R.id.zone_info)
        TextView infoLabel;

        @BindView(R.id.zone_name)
        TextView nameLabel;

        @BindView(R.id.zone_price)
        TextView priceLabel;
        private final View itemView;
        private final DeliveryZone2Store zone;

        public DeliveryZoneViewHolder(View itemView, DeliveryZone2Store zone) {
            this.itemView = itemView;
            this.zone = zone;
            ButterKnife.bind(this, itemView);

            nameLabel.setText(zone.getNameSafe());
            priceLabel.setText(Formatter.formatAmountOrUnknown(zone.deliveryPrice));
            infoLabel.setText(Formatter.formatDeliveryZoneInfo(zone, infoLabel.getResources()));
            itemView.setOnClickListener(v -> onZoneClicked(zone, v));
        }

        /**
         * The dialog is dismissed before the listener hears of the choice.
         */
        private void onZoneClicked(DeliveryZone2Store zone, View view) {
            dialog.dismiss();
            listener.onDeliveryZoneSelected(zone);
        }
    }

    private final Context context;
    private final DeliveryZoneSelectionListener listener;
    private final BaseFragment host;
    private Store store;
    private androidx.appcompat.app.AlertDialog dialog;

    private List<DeliveryZoneViewHolder> zoneViewHolders = new ArrayList<>();

    public DeliveryZoneDialogShower(DeliveryZoneSelectionListener listener, BaseFragment host, Store store) {

        this.listener = listener;
        this.host = host;
        this.context = host.getContext();
        this.store = store;
    }

    public void show() {

        // The shared layout carries a progress bar. The zones are already in memory, so the bar is
        // removed below before any rows are added.
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.dialog_with_progressbar, null);
        LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linear_layout);
        ProgressBar progressBar = (ProgressBar) linearLayout.findViewById(R.id.progress_bar);

        dialog = new DialogHelper.DialogBuilder(context)
                .setTitleResId(R.string.select_delivery_zone)
                .setCustomView(root)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_button_text, this::onCancelClicked)
                .create();

        linearLayout.removeView(progressBar);

        // One row is added per zone, in list order. An empty list leaves only the title and the
        // cancel button. deliveryZones must be non-null.
        List<DeliveryZone2Store> db = store.deliveryZones;
        for (int i = 0; i < db.size(); i++) {
            // Inflated against the container to get its layout params but not attached, because
            // addView attaches it after the holder has filled it.
            View view = inflater.inflate(R.layout.deliveryzones_d_li, linearLayout, false);
            zoneViewHolders.add(new DeliveryZoneViewHolder(view, db.get(i)));
            linearLayout.addView(view);
        }

        host.processDialog(dialog);
        dialog.show();

        // AlertDialog creates its buttons only when shown, so getButton has to come after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The AlertDialog button closes the dialog itself, so this only reports the null selection.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {

        listener.onDeliveryZoneSelected(null);
    }
}

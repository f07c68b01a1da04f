/*
 * Shows a blocking guest-count dialog for a delivery request and reports the outcome through a
 * single subscriber. show inflates the layout, builds a ViewHolder that seeds its counter from the
 * request, creates and shows the dialog, and then wires the OK button. OK writes the counter back
 * into the request's partySize and signals success. Cancel or a cancel event signals a user-cancel
 * error instead. The request object is shared with the caller and changed in place.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DialogHost;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;

public class PartySizeDialogShower {
    private final DialogHost host;
    private final Context context;
    private final rx.SingleSubscriber<? super Object> subscriber;
    private final AddToDeliveryRequest deliveryRequest;
    private androidx.appcompat.app.AlertDialog dialog;

    public static class ViewHolder {
        private final PartySizeDialogShower owner;
        private int count;

        @BindView(R.id.increase_count) public View increaseCountButton;
        @BindView(R.id.decrease_count) public View decreaseCountButton;
        @BindView(R.id.count) public TextView countLabel;

        public ViewHolder(ViewGroup root, PartySizeDialogShower owner) {
            this.owner = owner;
            // A stored party size of 0 counts as unset and starts the counter at 1. Any other
            // stored value is used as it is.
            this.count = owner.deliveryRequest.partySize == 0 ? 1 : owner.deliveryRequest.partySize;
            ButterKnife.bind(this, root);
            updateCountView();
        }

        /**
         * Both buttons route here, and any view other than the increase button decrements. The
         * counter is clamped to 1..50, so pressing increase at 50 keeps 50 and pressing decrease
         * at 1 keeps 1.
         */
        @OnClick
        public void onButtonClick(View view) {
            if (view == increaseCountButton) {
                count++;
                if (count > 50) {
                    count = 50;
                }
            } else {
                count--;
                if (count < 1) {
                    count = 1;
                }
            }
            updateCountView();
        }

        private void updateCountView() {
            this.countLabel.setText(Integer.toString(count));
            // The decrease button is greyed out once the counter reaches 1.
            this.decreaseCountButton.setEnabled(count > 1);
        }

        /**
         * Ends the operation with a USER_CANCELS_OPERATION failure on the shared subscriber.
         */
        public void cancelOperation() {
            owner.subscriber.onError(new PosFailThrowable(PosFail.fromType(PosFailType.USER_CANCELS_OPERATION)));
        }

        /**
         * This must run after the dialog is shown, because AlertDialog only has its buttons from
         * then on. Replacing the positive button's listener stops the dialog from closing by
         * itself, so saveAndDismiss decides when it closes.
         */
        public void attachListeners() {
            owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onConfirmClicked);
        }

        private void onConfirmClicked(View _ignore) {
            saveAndDismiss();
        }

        /**
         * The count is stored before success is signalled, so the subscriber already sees the
         * updated partySize.
         */
        private void saveAndDismiss() {
            owner.deliveryRequest.partySize = count;
            owner.subscriber.onSuccess(Utilities.ignoreToken);
            owner.dialog.dismiss();
        }
    }

    public PartySizeDialogShower(DialogHost host, rx.SingleSubscriber<? super Object> subscriber, AddToDeliveryRequest deliveryRequest) {
        this.host = host;
        this.context = host.getContext();
        this.subscriber = subscriber;
        this.deliveryRequest = deliveryRequest;
    }

    public void show() {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.partysize_d, null);
        final ViewHolder viewHolder = new ViewHolder(contentView, this);

        DialogHelper.DialogBuilder dialogBuilder = new DialogHelper.DialogBuilder(this.context);

        // The positive button gets a null listener here and its real handler in attachListeners.
        // The dialog is non-cancelable, so back presses and outside taps do not close it.
        this.dialog = dialogBuilder.setTitleResId(R.string.guest_count).setCustomView(contentView).setWidth(300).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setPositiveButton(R.string.ok_button_text, null).setNegativeButton(R.string.cancel_button_text, (dialog, which) -> viewHolder.cancelOperation()).setOnCancelListener((dialog) -> viewHolder.cancelOperation()).setCancelable(false).create();

        // The host receives the dialog before it is shown.
        this.host.processDialog(this.dialog);
        this.dialog.show();
        viewHolder.attachListeners();
    }
}

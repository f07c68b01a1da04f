/*
 * Shows a dialog that loads the drivers, lets the user pick one and assigns the given order to
 * that driver. show() builds and shows the dialog, then ViewHolder.load() requests the drivers and
 * takes over the OK button. The adapter reports the pick through setSelectedDriver, and OK runs
 * assignOrder, which attaches the order to the driver and then changes its status. On success the
 * local Order is updated and passed to the host controller. A cancelled flag is set by Cancel or
 * by cancelling the dialog, and it makes every later network result skip its UI update.
 */
package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.api.OrderApi;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.AddOrderToDriverRequest;
import com.ixtavex.ypos.terminal.core.models.DriverDetails;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.order.adapters.DriversAdapter;

import java.util.List;

public class AssignDriverDialogShower {

    private final ActiveOrdersController host;
    private final Order order;
    private Context context;
    private AlertDialog dialog;

    public AssignDriverDialogShower(ActiveOrdersController host, Order order) {
        this.host = host;
        this.order = order;
        // The context comes from the host's view, so the host must already have a view when this
        // object is created.
        this.context = host.getView().getContext();
    }

    public void show() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_v_recycler_with_state, null);
        ViewHolder h = new ViewHolder(root, this);
        dialog = new DialogHelper.DialogBuilder(context)
            .setTitleResId(R.string.assign_driver)
            .setCustomView(root)
            .setWidth(-1)
            .setHeight(-1)
            .setPositiveButton(R.string.ok_button_text, null)
            .setNegativeButton(R.string.cancel_button_text, (dlg, which) -> h.cancel())
            .setOnCancelListener(dlg -> h.cancel())
            .create();

        host.getView().processDialog(dialog);
        dialog.show();
        // load() runs after dialog.show() because it fetches the positive button with getButton,
        // which AlertDialog only creates once the dialog is shown; the builder is given a null
        // listener for that button.
        h.load();
    }

    /**
     * Holds the dialog's views and all loading, selection and assignment state, and reaches the
     * dialog, order and host through the shower field.
     */
    public static class ViewHolder {
        private final ViewGroup root;
        private final AssignDriverDialogShower shower;
        
        @BindView(R.id.recycler_view)
        RecyclerView recyclerView;
        
        @BindView(R.id.empty_ui)
        TextView emptyUiLabel;

        @BindView(R.id.error_label)
        TextView errorText;
        
        private UiStateController stateController;
        private DriversAdapter adapter;
        /**
         * Once set it is never cleared, so results that arrive after a cancel are dropped and the
         * closed dialog is not touched.
         */
        private boolean cancelled;
        private Button okButton;
        private DriverDetails selectedDriver;

        public ViewHolder(ViewGroup root, AssignDriverDialogShower shower) {
            this.root = root;
            this.shower = shower;
            ButterKnife.bind(this, root);

            stateController = new UiStateController.Builder()
                .setLoadingView(root.findViewById(R.id.loading_ui))
                .setContentView(recyclerView)
                .setErrorView(errorText)
                .setEmptyView(emptyUiLabel)
                .setFadeInAnimation(R.anim.new_fade_in)
                .setFadeOutAnimation(R.anim.new_fade_out)
                .build();
        }

        public void load() {
            stateController.showLoading();

            // The positive button is handled here so the dialog stays open until the assignment finishes
            okButton = shower.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setOnClickListener(v -> onOkClick());
            // OK stays disabled until setSelectedDriver receives a non-null driver; okButton is
            // assigned before the adapter exists, so no selection can arrive before it is set.
            okButton.setEnabled(false);
            
            adapter = new DriversAdapter(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));

            shower.host.getView().addSub(ApiCallback.fromSession(session -> {
                TerminalApi api = session.getCoreModule().getApi();
                return api.getDriversDetails();
            }).subscribe(
                this::onDriversLoaded,
                this::onDriversError
            ));
        }

        private void onOkClick() {
            assignOrder();
        }

        private void onDriversLoaded(BaseResponse<List<DriverDetails>> response) {
            if (cancelled) {
                return;
            }
            // An empty result shows the empty label instead of the list; otherwise the list is
            // shown and the adapter gets the drivers.
            if (Utilities.isEmptyCollection(response.value)) {
                stateController.showEmpty();
            } else {
                stateController.showContent();
                adapter.setDrivers(response.value);
            }
        }

        private void onDriversError(Throwable error) {
            // The error is logged even when the dialog was cancelled; only the UI update is
            // skipped.
            AppLogger.logException(error);
            if (cancelled) {
                return;
            }
            stateController.showError();
            PosFail fail = PosFail.fromThrowable(error);
            errorText.setText(fail.getErrorDescription(root.getContext()).message);
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Uses selectedDriver without a null check; from the UI it is reached only through OK,
         * which is enabled only after a non-null selection. The status update is chained with
         * flatMap, so it starts only after the driver call emits, and a failure in either call
         * goes to onAssignError. Both calls carry the same execution-context id built from the
         * order id.
         */
        public void assignOrder() {
            stateController.showLoading();
            // Disabling OK while the requests run stops a second submit.
            okButton.setEnabled(false);
            final String contextOrderId = ExecutionContext.orderId(shower.order.orderId);
            // Attach the order to the driver, then move the order to the ASSIGN_TO_DRIVER status
            shower.host.getView().addSub(ApiCallback.fromSession(session -> {
                OrderApi api = session.getOrderModule().getApi();
                return api.addOrderToDriver(
                    new AddOrderToDriverRequest(shower.order.orderId, selectedDriver.driverId),
                    contextOrderId);
            }).flatMap(baseResponse -> ApiCallback.fromSession(session -> {
                OrderApi api = session.getOrderModule().getApi();
                return api.updateOrderStatusByOrderId("", shower.order.orderId, OrderStatus.ASSIGN_TO_DRIVER.toWcfEnum(), contextOrderId);
            })).subscribe(
                this::onAssigned,
                this::onAssignError
            ));
        }

        private void onAssigned(BaseResponse baseResponse) {
            if (cancelled) {
                return;
            }
            // The local order is changed only after both server calls succeed, so a failure leaves
            // its driver and status as they were.
            shower.dialog.dismiss();

            shower.order.deliveryDetails.driver = selectedDriver;
            shower.order.status = OrderStatus.ASSIGN_TO_DRIVER;
            shower.host.onOrderUpdated(shower.order);
        }

        private void onAssignError(Throwable error) {
            AppLogger.logException(error);
            if (cancelled) {
                return;
            }
            // After a failure the list comes back with the earlier selection still set and OK
            // enabled, so the user can retry.
            okButton.setEnabled(true);
            stateController.showContent();
            ErrorHandler.createErrorDialog(error);
        }

        public void setSelectedDriver(DriverDetails selectedDriver) {
            this.selectedDriver = selectedDriver;
            // Null clears the selection and disables OK.
            okButton.setEnabled(selectedDriver != null);
        }
    }
}

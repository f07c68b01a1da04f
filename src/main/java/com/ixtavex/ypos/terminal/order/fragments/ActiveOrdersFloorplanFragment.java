/*
 * Shows floor plans with the active orders on their tables and, in picker mode, lets the user
 * choose a table or an order inside a dialog. newInstance packs the mode and flags into arguments,
 * and onCreate reads them back. onViewBind and onViewCreated wire the buttons, the toolbar and a
 * UiStateController, and onStart then runs loadOrders. loadOrders combines the floor plan stream
 * with local and then remote orders: onOrdersLoaded merges them into the shared orders list, and
 * after a 100 ms debounce onFloorPlansLoaded shows a plan and starts polling. Later changes arrive
 * through updateOrder and setOrders, which keep the orders list and the floor plan views in step,
 * while the dialog's positive button posts the chosen table and order ids through
 * NotificationCenter.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.errors.PosLogicException;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.FilteredOrderItems;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.order.activeorders.FloorTableContract;
import com.ixtavex.ypos.terminal.order.activeorders.OrderScreen;
import com.ixtavex.ypos.terminal.order.adapters.FloorPlanAdapter;
import com.ixtavex.ypos.terminal.order.views.FloorTableView;
import com.ixtavex.ypos.terminal.order.views.FloorplanParentView;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Single;

import androidx.core.util.Pair;

/**
 * Floor plans with their active orders and new order buttons.
 * In DIALOG_SELECT mode works as a table picker.
 */

public class ActiveOrdersFloorplanFragment extends BaseFragment implements NotificationCenter.NotificationObserver, OrderScreen, FloorTableContract {
	/**
	 * NORMAL is the full screen with new-order buttons; DIALOG_SELECT is the table picker built in
	 * onCreateDialog. newInstance maps a null mode to NORMAL.
	 */
	public enum ActiveOrdersMode {
		NORMAL,
		DIALOG_SELECT
	}

	private View actionButtonsContainer;
	private View newDineInButton;
	private View newDeliveryButton;
	private View newTakeOutButton;

	private TextView emptyText;
	private TextView errorLabel;
	/**
	 * Handles polling, opening orders and creating new ones; created once per view in
	 * onViewCreated.
	 */
	private ActiveOrdersController presenter;
	/**
	 * Orders shown on every floor plan, shared by the grouping, update and merge code. Null before
	 * the first load and after a load that returned no floor plans; while it is null, updateOrder
	 * ignores changes.
	 */
	private List<Order> orders;

	private FloorplanParentView floorplanParentView;
	private TextView floorplanNameView;
	private FloorPlan currentFloorPlan;
	private List<FloorPlan> floorPlans;
	/**
	 * Makes onStart load only once per view; onDestroyView clears it.
	 */
	private boolean started;
	/**
	 * Also serves as the "view already set up" flag checked at the start of onViewCreated.
	 */
	private PosSession core;
	private ActiveOrdersMode mode;
	/**
	 * Whether tapping an occupied table opens its orders; onCreate forces it to true in NORMAL
	 * mode.
	 */
	private boolean allowSelectOrder;

	private FloorPlanAdapter orderListAdapter;

	private RecyclerView recyclerView;
	private UiStateController viewState;
	private Toolbar toolbar;

	/**
	 * In dialog mode, makes an occupied table open its orders as in normal mode instead of
	 * becoming the selected table.
	 */
	private boolean moveOrder;
	private androidx.appcompat.app.AlertDialog dialog;
	private View dialogContentView;

	/**
	 * Passed on to the dialog list adapter as orderGroupId and returned from
	 * getHighlightedTableId; null when newInstance got none.
	 */
	private String highlightedTableId;
	/**
	 * When false, tapping a table that has orders only shows an "occupied" warning.
	 */
	private boolean allowOccupiedSelection;

	private OrdersFilter ordersFilter;

	/**
	 * The order and table picked in dialog mode. setSelectedOrderId clears the table when an order
	 * is set, and both values decide whether the confirm button is enabled.
	 */
	private String selectedOrderId;
	private FloorTable selectedTable;


	/**
	 * Assigned in onDialogShown, so it is set only in dialog mode and only after the dialog has
	 * been shown.
	 */
	private Button positiveButton;

	@Override
	public Activity getHostActivity() {
		return super.getActivity();
	}

	/**
	 * The layout id goes under "layoutIdArg": floorplan_f for NORMAL, floorplan_f_picker
	 * otherwise. The highlighted id is written only when it is non-null, so onCreate reads null in
	 * that case.
	 */
	public static BaseFragment newInstance(ActiveOrdersMode activeOrdersMode,
	                                       boolean allowSelectOrder,
	                                       String highlightTableId,
	                                       boolean allowOccupiedSelection,
	                                       boolean moveOrder) {

		if (activeOrdersMode == null) {
			activeOrdersMode = ActiveOrdersMode.NORMAL;
		}

		ActiveOrdersFloorplanFragment orders = new ActiveOrdersFloorplanFragment();

		Bundle args = new Bundle();
		args.putInt("layoutIdArg", (activeOrdersMode == ActiveOrdersMode.NORMAL ? R.layout.floorplan_f : R.layout.floorplan_f_picker));
		args.putSerializable("EXTRA_ACTIVE_ORDERS_MODE", activeOrdersMode);
		args.putBoolean("EXTRA_ALLOW_SELECT_ORDER", allowSelectOrder);
		args.putBoolean("EXTRA_ALLOW_OCCUPIED_SELECTION", allowOccupiedSelection);
		args.putBoolean("EXTRA_MOVE_ORDER", moveOrder);


		if (highlightTableId != null) {
			args.putString("EXTRA_HIGLIGHTED_TABLE_ID", highlightTableId);
		}

		orders.setArguments(args);
		return orders;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These keys must match the ones newInstance writes, spelled exactly as there.
		mode = (ActiveOrdersMode) getArguments().getSerializable("EXTRA_ACTIVE_ORDERS_MODE");
		highlightedTableId = getArguments().getString("EXTRA_HIGLIGHTED_TABLE_ID");
		allowSelectOrder = getArguments().getBoolean("EXTRA_ALLOW_SELECT_ORDER");
		allowOccupiedSelection = getArguments().getBoolean("EXTRA_ALLOW_OCCUPIED_SELECTION");
		moveOrder = getArguments().getBoolean("EXTRA_MOVE_ORDER");

		// NORMAL mode always lets a tap open a table's orders, whatever flag was passed.
		if (mode == ActiveOrdersMode.NORMAL) {
			allowSelectOrder = true;
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onViewBind(View view) {
		emptyText = (TextView) view.findViewById(R.id.empty_ui);
		errorLabel = (TextView) view.findViewById(R.id.error_label);

		actionButtonsContainer = view.findViewById(R.id.action_buttons_container);

		// Any of the three new-order buttons may be missing from the layout, so each is
		// null-checked. All three share one listener, which hands the clicked view's id to the
		// presenter.
		newDineInButton = view.findViewById(R.id.new_dine_in);
		newDeliveryButton = view.findViewById(R.id.new_delivery);
		newTakeOutButton = view.findViewById(R.id.new_take_out);

		View.OnClickListener newOrderListener = this::onActionButtonClicked;

		if (newDineInButton != null) {
			newDineInButton.setOnClickListener(newOrderListener);
		}

		if (newDeliveryButton != null) {
			newDeliveryButton.setOnClickListener(newOrderListener);
		}

		if (newTakeOutButton != null) {
			newTakeOutButton.setOnClickListener(newOrderListener);
		}

		floorplanParentView = (FloorplanParentView) view.findViewById(R.id.floorplan_parent);
		toolbar = view.findViewById(R.id.app_toolbar);

		// The try-again button on the error view reloads through refresh, which is refused while
		// loading is shown.
		view.findViewById(R.id.try_again_button).setOnClickListener(this::onTryAgainClicked);
	}

	private void onTryAgainClicked(@SuppressWarnings("UnusedParameters") View v) {
		refresh();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set up only once per view (onDestroyView clears core). In dialog mode onCreateDialog calls
		// this by hand, because onCreateView returns null in that mode.
		if (core != null) {
			// already initialized
			return;
		}

		// In dialog mode this list is the secondary content that lists the floor plans.
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

		core = PosAccount.getSession();

		presenter = new ActiveOrdersController(this);

		// Switches between the loading, floor plan (content), plan list (secondary content), error
		// and empty views with fade animations.
		viewState = new UiStateController.Builder()
				.setLoadingView(view.findViewById(R.id.loading_ui))
				.setContentView(floorplanParentView)
				.setSecondaryContentView(recyclerView)
				.setErrorView(view.findViewById(R.id.error_ui))
				.setEmptyView(view.findViewById(R.id.empty_ui))
				.setInAnimation(R.anim.new_fade_in)
				.setOutAnimation(R.anim.new_fade_out)
				.build();

		if (mode != ActiveOrdersMode.DIALOG_SELECT) {
			getBaseActivity().refreshBottomPanel();
		}

		// Every toolbar gets the delivery switch, previous and next plan arrows, and a plan name
		// that opens a picker. The tablet layout adds tabs, and the phone layout becomes the
		// navigation toolbar with a button that cycles the active orders mode.
		if (toolbar != null) {
			LinearLayout toolbarArea = (LinearLayout) toolbar.findViewById(R.id.toolbarArea);
			// Makes the toolbar area fill the width and sit at the top right.
			toolbarArea.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

			ViewGroup toolbarView;

			if (DeviceUtils.isTablet()) {
				toolbarView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.floorplan_v_toolbar_tablet, toolbarArea, false);
				presenter.setupTabs(toolbarView);
			} else {
				toolbarView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.floorplan_v_toolbar, toolbarArea, false);
			}

			presenter.setupDeliverySwitch(toolbarView);
			toolbarArea.addView(toolbarView);

			toolbarView.findViewById(R.id.floorplan_next).setOnClickListener(this::onNextFloorPlanClicked);
			toolbarView.findViewById(R.id.floorplan_prev).setOnClickListener(this::onPreviousFloorPlanClicked);

			floorplanNameView = (TextView) toolbarView.findViewById(R.id.floorplan_name);
			floorplanNameView.setOnClickListener(this::onFloorPlanNameClicked);

			if (!DeviceUtils.isTablet()) {

				getBaseNavActivity().setNavigationToolbar(toolbar);
				getBaseNavActivity().setTitle("");

				toolbarView.findViewById(R.id.next_active_orders).setOnClickListener(this::onNextActiveOrdersClicked);
			}
		}

		if (mode == ActiveOrdersMode.NORMAL) {
			if (DeviceUtils.isTablet()) {
				// On a tablet the dine-in option moves to the activity's bottom panel (120 dp
				// wide), and only when the setting allows it. The in-layout button container is
				// hidden and the floor plan's bottom margin is dropped to 0.
				final List<DialogOptions> bottomPanelItems = new ArrayList<>();

				if (AppSettings.isShowNewOrderButtonInFloorplans()) {
					bottomPanelItems.add(new DialogOptions(getString(R.string.on_table), null, R.drawable.ic_dine_in_bp_accent, this::onDineInSelected));
				}

				getBaseActivity().addBottomPanelItems(bottomPanelItems, 0, new int[]{DeviceUtils.dpToPx(120f)});

				if (actionButtonsContainer != null) {
					actionButtonsContainer.setVisibility(View.GONE);
				}

				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) floorplanParentView.getLayoutParams();
				flp.bottomMargin = 0;
				floorplanParentView.setLayoutParams(flp);
			} else {
				if (newDineInButton != null) {
					newDineInButton.setVisibility(AppSettings.isShowNewOrderButtonInFloorplans() ? View.VISIBLE : View.GONE);
				}
			}
		} else if (mode == ActiveOrdersMode.DIALOG_SELECT) {
			// The picker lists the floor plans first: two columns on a tablet, one column on a
			// phone.
			view.setPadding(0, 0, 0, 0);
			orderListAdapter = new FloorPlanAdapter(this);
			orderListAdapter.orderGroupId = highlightedTableId;
			recyclerView.setAdapter(orderListAdapter);

			if (DeviceUtils.isTablet()) {
				recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
			} else {
				recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		// Runs once per view, after the presenter and every view above are ready.
		presenter.openPendingOrder();
	}

	private void onNextFloorPlanClicked(View v) {
		switchFloorPlan(false);
	}

	private void onPreviousFloorPlanClicked(View v) {
		switchFloorPlan(true);
	}

	private void onNextActiveOrdersClicked(View view) {
		presenter.cycleMode();
	}

	/**
	 * Routes the bottom panel item through the hidden dine-in button's click. If the layout has no
	 * such button, the error is logged and a generic error is shown.
	 */
	private void onDineInSelected(@SuppressWarnings("UnusedParameters") DialogInterface dialogInterface) {
		if (newDineInButton == null) {
			AppLogger.logException(new PosLogicException("newDineIn is null"));
			Toaster.show(Application.getInstance().getCurrentActivity(), R.string.unexpected_error_occurred);
		} else {
			newDineInButton.performClick();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Returns null in dialog mode, so the fragment gets its content from onCreateDialog
		// instead.
		if (mode == ActiveOrdersMode.NORMAL) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			return null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Keeps a repeated onStart on the same view from starting another load. Only a
		// MainActivity host provides a last-show time; any other host loads at once.
		if (started) {
			return;
		}

		started = true;
		BaseActivity activity = getBaseActivity();

		if (activity instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) activity;

			// Delay is 200 - delta clamped to 1..200 ms. If the activity was shown 50 ms ago,
			// delta is 50 and the delay is 150 ms. Only a delta of 200 or more loads at once.
			final long delta = SystemClock.elapsedRealtime() - mainActivity.getLastShowTime();

			if (delta < 200) {
				ThreadUtils.runOnUiThreadDelayed(
						this::refreshIfAttached,
						Math.min(Math.max(1, (int) (200 - delta)), 200)
				);
			} else {
				loadOrders();
			}
		} else {
			loadOrders();
		}

	}

	/**
	 * The delayed callback may run after the view is gone, so it loads only when a view still
	 * exists.
	 */
	private void refreshIfAttached() {
		if (hasView()) {
			loadOrders();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Resetting both flags lets the next view run setup in onViewCreated again and reload in
		// onStart.
		started = false;
		core = null;
	}

	@SuppressWarnings("ConstantConditions")
	private void loadOrders() {
		// A load already in progress is not restarted; the user gets a "loading" toast instead.
		if (viewState.isLoading()) {
			Toaster.show(getActivity(), R.string.loading);
			return;
		}

		OrdersFilter filter = getOrdersFilter();

		viewState.showLoading();
		// Polling is started with false and no time before the load, and with true and the server
		// time once remote data has arrived (see onFloorPlansLoaded).
		presenter.startPolling(false, null);

		final PosSession session = PosAccount.getSession();
		// Flags kept for this load only and shared by the handlers below; they hold Boolean
		// values.
		Ref remoteDataLoaded = new Ref<>(false);
		Ref localDataLoaded = new Ref<>(false);
		Ref floorPlanLoaded = new Ref<>(false);

		// floor plans zipped with local and then remote orders
		addSub(
				rx.Observable.combineLatest(
						session.getKitchenModule().floorPlans().toObservable(),
						Single.concat(
								session.getPaymentModule()
										.getOrders(filter)
										.map(ActiveOrdersFloorplanFragment::wrapOrderItems),
								ApiCallback.toSingle(() -> requestOrders(session, filter))
										.onErrorReturn(ActiveOrdersFloorplanFragment::errorToResponse)
						).take(2),
						Pair::new
				)
						.doOnNext((Pair<List<FloorPlan>, BaseResponse<FilteredOrderItems>> orderTriple) -> onOrdersLoaded(localDataLoaded, remoteDataLoaded, orderTriple))
						.debounce(100L, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(
								pair -> onFloorPlansLoaded(floorPlanLoaded, remoteDataLoaded, pair),
								this::onLoadFailed
						)
		);
	}

	/**
	 * Marks the local list with the local flag, so onOrdersLoaded replaces the list with it
	 * instead of merging.
	 */
	private static BaseResponse<FilteredOrderItems> wrapOrderItems(List<Order> res) {
		return FilteredOrderItems.baseResponse(res, true);
	}

	/**
	 * Fetches the paged active orders through the core module's API cast to TerminalApi.
	 */
	private static retrofit2.Call<BaseResponse<FilteredOrderItems>> requestOrders(final PosSession session, OrdersFilter filter) {
		return ((TerminalApi) session.getCoreModule().getApi()).getPagedActiveOrders(filter);
	}

	/**
	 * Shows the error on the UI thread and continues the stream with an empty order list, so the
	 * orders loaded so far stay.
	 */
	private static BaseResponse<FilteredOrderItems> errorToResponse(Throwable throwable) {
		ThreadUtils.runOnUiThread(() -> logError(throwable));
		return FilteredOrderItems.baseResponse(new ArrayList<>(0));
	}

	private static void logError(Throwable throwable) {
		ErrorHandler.showErrorMessage(throwable, true);
	}

	/**
	 * Runs for each emission before the 100 ms step. Local results replace the list, and remote
	 * results not in it (by order id) are appended. An empty plan list sets orders to null, which
	 * makes onFloorPlansLoaded skip that emission. Otherwise orders is never left null here.
	 */
	private void onOrdersLoaded(Ref localDataLoaded, Ref remoteDataLoaded, Pair<List<FloorPlan>, BaseResponse<FilteredOrderItems>> orderTriple) {
		//noinspection ConstantConditions
		floorPlans = orderTriple.first;

		if (Utilities.isEmptyCollection(floorPlans)) {
			errorLabel.setText(PosFail.fromType(PosFailType.NO_RESULTS).getErrorDescription(getActivity()).getDisplayText());
			viewState.showError();
			orders = null;
			floorPlans = null;
			return;
		}

		// A response without a value or results leaves the list as it is, but the list is still
		// made non-null below.
		if (orderTriple.second.value != null && orderTriple.second.value.results != null) {
			if (orderTriple.second.value.isLocal) {
				orders = orderTriple.second.value.results;
				localDataLoaded.value = true;
			} else {
				if (orders == null) {
					orders = new ArrayList<>();
				}

				// An order the local service still holds comes from the server too: the local one stays.
				for (Order remote : orderTriple.second.value.results) {
					boolean held = false;
					// Scans the whole list and does not stop at the first match. Example: local
					// [A, B] and remote [B, C] give [A, B, C], with the local B kept. When the
					// floor plan stream emits again with the same remote response, nothing is
					// appended twice.
					for (Order current : orders) {
						held |= Utilities.equalsSafe(current.orderId, remote.orderId);
					}
					if (!held) {
						orders.add(remote);
					}
				}
				remoteDataLoaded.value = true;
			}
		}

		if (orders == null) {
			orders = new ArrayList<>();
		}
	}

	/**
	 * orders is null only after an emission with no floor plans. Skipping that emission keeps
	 * floorPlans.get(0) from running on an empty list.
	 */
	private void onFloorPlansLoaded(Ref floorPlansLoaded, Ref remoteDataLoaded, Pair<List<FloorPlan>, BaseResponse<FilteredOrderItems>> pair) {
		if (orders == null) {
			return;
		}

		// On the first pass of a load, the plan saved under LAST_OPENED_FLOOR_PLAN_ID is reopened.
		// If that id is missing or no longer in the list, the first plan is used. Later passes
		// only redraw the orders on the plan and in the list.
		if (!(Boolean) floorPlansLoaded.value) {

			String floorPlanId = AppSettings.getStringSetting("LAST_OPENED_FLOOR_PLAN_ID", null);
			FloorPlan toSelect = floorPlans.get(0);

			if (floorPlanId != null) {
				//noinspection ForLoopReplaceableByForEach
				for (int i = 0; i < floorPlans.size(); ++i) {
					FloorPlan current = floorPlans.get(i);

					if (Utilities.equalsSafe(current.planId, floorPlanId)) {
						toSelect = current;
						break;
					}
				}
			}

			showFloorPlan(toSelect);

			if (mode == ActiveOrdersMode.DIALOG_SELECT) {
				orderListAdapter.setFloorPlans(floorPlans);
				viewState.showSecondaryContent();
			} else {
				viewState.showContent();
			}

			floorPlansLoaded.value = true;
		} else {
			floorplanParentView.refreshOrders();
			if (orderListAdapter != null) {
				orderListAdapter.refresh();
			}
		}

		// After remote data arrives, every later pass calls startPolling again, with the server
		// time from this pair's response.
		if ((Boolean) remoteDataLoaded.value) {
			DateTime serverTime = pair.second.getServerTime();
			presenter.startPolling(true, serverTime);
		}

	}

	/**
	 * Logs the error and shows a dialog, then switches to the error view, whose try-again button
	 * calls refresh.
	 */
	private void onLoadFailed(final Throwable throwable) {
		AppLogger.logException(throwable);
		ErrorHandler.createErrorDialog(throwable);

		errorLabel.setText(PosFail.fromThrowable(throwable).getErrorDescription(getActivity()).getDisplayText());
		viewState.showError();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// NORMAL mode returns null and is shown as a regular view. Otherwise the content is
		// inflated here and onViewCreated is called by hand, since onCreateView returned null. The
		// dialog cannot be cancelled, so only its buttons close it.
		if (mode == ActiveOrdersMode.NORMAL) {
			return null;
		} else {
			dialogContentView = super.onCreateView(LayoutInflater.from(getActivity()), null, null);

			onViewCreated(dialogContentView, null);

			dialog = new DialogHelper.DialogBuilder(getActivity())
					.setCustomView(dialogContentView)
					.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
					.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
					.setCancelable(false)
					.setNegativeButton(R.string.cancel_button_text, ActiveOrdersFloorplanFragment::onCancelClicked)
					.setPositiveButton(R.string.select, this::onTableSelectConfirmed)
					.create();

			dialog.setOnShowListener(this::onDialogShown);

			return dialog;
		}
	}

	/**
	 * The table id is null when an order was chosen, because picking an order clears the table.
	 * The confirm button is enabled only when at least one of the two is set.
	 */
	private void onTableSelectConfirmed(DialogInterface dialog, int which) {
		NotificationCenter.getInstance().postNotification(
				NotificationCenter.floorTableSelected,
				selectedTable != null ? selectedTable.tableId : null,
				selectedOrderId
		);
	}

	@SuppressWarnings("ConstantConditions")
	private void onDialogShown(DialogInterface dialog) {
		// Starts disabled until a table or an order is picked. The negative button's listener is
		// replaced, which bypasses the dialog's own click handling, so onDialogCancelClicked must
		// dismiss the dialog itself.
		positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setEnabled(false);

		this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(this::onDialogCancelClicked);
	}

	private void onDialogCancelClicked(@SuppressWarnings("UnusedParameters") View v) {
		// back navigation
		if (viewState.isContentShown()) {
			viewState.showSecondaryContent();

			selectedOrderId = null;
			selectedTable = null;

			updateConfirmButton();
		} else {
			NotificationCenter.getInstance().postNotification(
					NotificationCenter.floorTableSelected,
					null,
					null
			);

			dismiss();
		}
	}

	/**
	 * The builder's negative listener is left empty; the real cancel handling is set in
	 * onDialogShown.
	 */
	private static void onCancelClicked(DialogInterface dialogInterface, int i) {

	}

	@Override
	public OrdersFilter getOrdersFilter() {
		if (ordersFilter == null) {
			ordersFilter = OrdersFilter.newInstanceForFloorplans();
		}
		return ordersFilter;
	}

	/**
	 * The presenter tells dine-in, delivery and take-out apart by the clicked view's id.
	 */
	public void onActionButtonClicked(View v) {
		presenter.onNewOrderSelected(v.getId());
	}

	@Override
	protected boolean isButterKnifeEnabled() {
		return false;
	}

	@Override
	public void setOrders(List<Order> orders) {
		if (Utilities.isEmptyCollection(orders)) {
			return;
		}

		for (int i = 0; i < orders.size(); ++i) {
			updateOrder(orders.get(i));
		}
	}

	@Override
	public ActiveOrdersController.ActiveOrdersMode getMode() {
		return ActiveOrdersController.ActiveOrdersMode.FLOORPLAN;
	}

	@Override
	public void setViewMode(ActiveOrdersController.ActiveOrdersMode activeOrdersMode) {
		throw new PosFailThrowable(PosFail.notImplemented());
	}

	@Override
	public boolean isDialogSelect() {
		return mode == ActiveOrdersMode.DIALOG_SELECT;
	}

	@Override
	public void didReceivedNotification(int notificationId, Object... args) {

	}

	@Override
	public BaseFragment getFragment() {
		return this;
	}

	/**
	 * An order stays on screen only if it passes both its own check and the fragment's filter.
	 */
	private boolean shouldShowOrder(Order order) {
		return order.canShowInActiveOrders() && getOrdersFilter().isPasses(order);
	}

	@Override
	public String getLogTag() {
		return "ActiveOrdersFloorplanFragment";
	}

	private void showFloorPlan(FloorPlan floorPlan) {
		// Moving to a different plan object (compared by reference) clears any selected order,
		// both here and in the presenter. The plan's id is saved so the next load reopens it. An
		// empty plan is still shown, with a toast.
		if (currentFloorPlan != floorPlan && selectedOrderId != null) {
			selectedOrderId = null;
			presenter.clearSelectedOrder();
		}

		currentFloorPlan = floorPlan;

		if (floorplanNameView != null) {
			floorplanNameView.setText(floorPlan.getNameSafe());
		}

		floorplanParentView.showFloorPlan(floorPlan, this);

		if (Utilities.isEmptyCollection(floorPlan.tables)) {
			Toaster.show(getActivity(), R.string.floorplan_is_empty);
		}

		AppSettings.setStringSetting("LAST_OPENED_FLOOR_PLAN_ID", floorPlan.planId);
	}

	private void onFloorPlanNameClicked(View view) {
		// Lists every plan's name in a popup menu anchored to the name view; picking one shows
		// that plan.
		if (viewState.isLoading()) {
			Toaster.show(getActivity(), R.string.loading);
			return;
		}

		if (Utilities.isEmptyCollection(floorPlans)) {
			Toaster.show(getActivity(), R.string.floorplans_not_found);
			return;
		}

		List<DialogOptions> floorPlanNames = new ArrayList<>();

		for (FloorPlan floorPlan : floorPlans) {
			floorPlanNames.add(
					new DialogOptions(
							floorPlan.getNameSafe(),
							null,
							0,
							which -> onFloorPlanPicked(floorPlan, which)
					)
			);
		}

		AlertDialogHelper.showPopupMenu(
				floorPlanNames,
				view,
				getActivity()
		);
	}

	private void onFloorPlanPicked(FloorPlan floorPlan, DialogInterface dialogInterface) {
		showFloorPlan(floorPlan);
	}

	private void switchFloorPlan(boolean forward) {
		if (viewState.isLoading()) {
			Toaster.show(getActivity(), R.string.loading);
			return;
		}

		if (Utilities.isEmptyCollection(floorPlans)) {
			Toaster.show(getActivity(), R.string.floorplans_not_found);
			return;
		}

		// Wraps around at both ends. Example: with 3 plans, forward from index 2 gives 0, and
		// backward from 0 gives 2. A current plan missing from the list is logged and shown as a
		// failure dialog.
		int currentIndex = floorPlans.indexOf(currentFloorPlan);

		if (currentIndex == -1) {
			final PosFail posFail = PosFail.fromString("Current floorplan is missed from cache!");
			AppLogger.logException(new PosFailThrowable(posFail));
			ErrorHandler.createFailDialog(posFail);
			return;
		}

		int nextIndex;

		if (forward) {
			nextIndex = currentIndex + 1;

			if (nextIndex >= floorPlans.size()) {
				nextIndex = 0;
			}
		} else {
			nextIndex = currentIndex - 1;

			if (nextIndex < 0) {
				nextIndex = floorPlans.size() - 1;
			}
		}

		showFloorPlan(floorPlans.get(nextIndex));
	}

	public void selectFloorPlan(FloorPlan floorPlan) {
		// Does nothing while the floor plan view is already shown. Otherwise opens the plan and
		// switches from the list to the floor plan view, which onDialogCancelClicked reverses.
		if (viewState.isContentShown()) {
			return;
		}

		showFloorPlan(floorPlan);

		viewState.showContent();
	}

	public void refresh() {
		if (viewState.isLoading()) {
			Toaster.show(getActivity(), R.string.loading);
			return;
		}

		loadOrders();
	}

	@Override
	public Map<String, List<Order>> groupOrdersByTable(String planId) {
		Map<String, List<Order>> res = new HashMap<>();

		FloorPlan targetPlan = null;

		for (int i = 0; i < floorPlans.size(); ++i) {
			final FloorPlan current = floorPlans.get(i);
			if (!Utilities.equalsSafe(current.planId, planId)) {
				continue;
			}
			targetPlan = current;
			break;
		}

		if (targetPlan == null) {
			AppLogger.logException(
					new PosFailThrowable(
							PosFail.fromString("ActiveOrdersFloorplanFragmentFloorplan not found id : " + planId)
					)
			);

			return res;
		}

		if (Utilities.isEmptyCollection(targetPlan.tables)) {
			return res;
		}

		for (int orderIndex = 0; orderIndex < orders.size(); ++orderIndex) {
			Order order = orders.get(orderIndex);

			if (order.table == null || order.table.tableId == null) {
				continue;
			}

			List<FloorTable> tables = targetPlan.tables;

			for (int tableIndex = 0; tableIndex < tables.size(); ++tableIndex) {
				FloorTable table = tables.get(tableIndex);
				if (!Utilities.equalsSafe(table.tableId, order.table.tableId)) {
					continue;
				}

				//noinspection Java8MapApi
				List<Order> tableOrders = res.get(table.tableId);

				if (tableOrders == null) {
					tableOrders = new ArrayList<>(1);
					res.put(table.tableId, tableOrders);
				}

				tableOrders.add(order);
				break;
			}
		}

		return res;
	}

	@Override
	public void onTableClicked(FloorTableView v, final FloorTable table, final List<Order> tableOrders) {
		// Outside dialog mode, and in dialog mode when moving onto an occupied table, a tap opens
		// orders. An empty table, or one whose orders may not be opened, starts a new dine-in
		// order in NORMAL mode and does nothing in dialog mode. One order opens directly; several
		// orders open a chooser. Any other dialog tap just selects the table.
		if (!allowOccupiedSelection && !Utilities.isEmptyCollection(tableOrders)) {
			Toaster.showWarning(getContext(), R.string.occupied);
			return;
		}

		if ((moveOrder && !Utilities.isEmptyCollection(tableOrders)) || mode != ActiveOrdersMode.DIALOG_SELECT) {

			// select order / create new for table
			if (Utilities.isEmptyCollection(tableOrders) || !allowSelectOrder) {
				if (mode == ActiveOrdersMode.NORMAL) {
					presenter.setSelectedTable(table);
					// The button may be hidden on a tablet, but performClick still reaches
					// onActionButtonClicked, and the presenter already knows the table.
					newDineInButton.performClick();
				}

				return;
			}

			if (tableOrders.size() == 1) {
				Order order = tableOrders.get(0);
				presenter.openOrder(order);
			} else {
				List<DialogOptions> options = new ArrayList<>();
				// Falls back to the application context when the fragment has none.
				Context dialogContext = Utilities.firstNonNull(getContext(), Application.getInstance());

				for (Order order : tableOrders) {
					// Each row shows the order number, creation time and amount, then the status
					// and payment status with their icons.
					SpannableTextBuilder builder = new SpannableTextBuilder();

					Formatter
							.appendOrderNumber(builder, order, true)
							.appendText(" - " + Formatter.formatDateTime(order.created, true, true, false) + " - " + Formatter.formatAmount(order.amount))
							.appendText("\n" + getString(order.status.getNameRes()) + " ")
							.pushSpan(ViewResources.createImageSpan(dialogContext, order.status.getIcon18Res())).appendText("iii").popSpan()
							.appendText(" | " + getString(order.paymentStatus.nameRes) + " ")
							.pushSpan(ViewResources.createImageSpan(dialogContext, order.paymentStatus.iconSmallResId)).appendText("iii").popSpan();

					options.add(new DialogOptions(builder.build(), null, 0, which -> onOrderPicked(order, which)));
				}

				AlertDialogHelper.showListDialog(options, dialogContext, getString(R.string.select_order), true, ActiveOrdersFloorplanFragment::doNothing, false, true);
			}

		} else {
			this.selectedTable = table;
			this.setSelectedOrderId(null);
		}
	}


	private static void doNothing() {

	}

	private void onOrderPicked(Order order, @SuppressWarnings("UnusedParameters") DialogInterface dialogInterface) {
		presenter.openOrder(order);
	}

	@Override
	public String getHighlightedTableId() {
		return this.highlightedTableId;
	}

	/**
	 * Only dialog mode has a confirm button. It is enabled while a table or an order is selected.
	 */
	private void updateConfirmButton() {
		if (mode != ActiveOrdersMode.DIALOG_SELECT) {
			return;
		}

		this.positiveButton.setEnabled(selectedTable != null || selectedOrderId != null);
	}

	@Override
	public void updateOrder(Order order) {
		if (orders == null) {
			return;
		}

		if (shouldShowOrder(order)) {
			boolean found = false;

			for (int i = 0; i < orders.size(); i++) {
				Order current = orders.get(i);

				if (Utilities.equalsSafe(current.orderId, order.orderId)) {
					orders.set(i, order);
					found = true;
					break;
				}
			}

			if (!found) {
				orders.add(order);
			}

			floorplanParentView.getFloorplanView().updateOrder(order);

			if (orderListAdapter != null) {
				orderListAdapter.updateOrder(order);
			}

		} else {
			for (int i = 0; i < orders.size(); i++) {
				Order current = orders.get(i);

				if (Utilities.equalsSafe(current.orderId, order.orderId)) {
					orders.remove(i);
					break;
				}
			}

			floorplanParentView.removeOrder(order);

			if (orderListAdapter != null) {
				orderListAdapter.removeOrder(order);
			}

			if (Utilities.equalsSafe(order.orderId, selectedOrderId)) {
				selectedOrderId = null;
				presenter.clearSelectedOrder();
			}
		}
	}

	@Override
	public String getSelectedOrderId() {
		return selectedOrderId;
	}

	@Override
	public void onOrderChanged(Order order) {
		updateOrder(order);
	}

	@Override
	public void setSelectedOrderId(String selectOrderId) {
		this.selectedOrderId = selectOrderId;

		if (selectedOrderId != null) {
			selectedTable = null;
		}

		updateConfirmButton();
		floorplanParentView.selectTable(selectedOrderId, selectedTable);
	}

	@Override
	public PosSession getCore() {
		return this.core;
	}
}

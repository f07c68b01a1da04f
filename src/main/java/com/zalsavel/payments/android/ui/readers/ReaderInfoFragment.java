/*
 * Shows the details of one card reader as a list and lets the user forget it. The fragment
 * observes the state of a CardReadersViewModel obtained with the hosting activity as owner, and
 * turns each ReaderSelected state into adapter rows and a toolbar title. The enter transition
 * stays postponed until the first list has been posted, or for at most one second. Tapping the
 * forget row opens a confirmation dialog whose OK button sends a ForgetReader intent. Analytics
 * events go out for viewing the details (once per fragment), showing the dialog and confirming it.
 */
package com.zalsavel.payments.android.ui.readers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.ReaderSoftwareUpdateState;
import com.zalsavel.payments.android.readers.core.ReaderBatteryState;
import com.zalsavel.payments.android.readers.core.resources.ReaderResources;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.sdk.InternalDependencyHolder;
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter;
import com.zalsavel.payments.android.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

public final class ReaderInfoFragment extends Fragment {

	/**
	 * Holds the factory method; newInstance returns a fresh fragment with no arguments set.
	 */
	public static final class Companion {

		private Companion() {}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}

		public final Fragment newInstance() {
			return new ReaderInfoFragment();
		}

	}

	/**
	 * Property metadata for the viewModel delegate; getViewModel reads its only entry.
	 */
	static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(
			Reflection.getOrCreateKotlinClass(ReaderInfoFragment.class), "viewModel",
			"getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))};

	public static final Companion Companion = new Companion(null);

	/**
	 * The animated bullet is created and started on first access; onDestroyView stops it only if
	 * it was ever created.
	 */
	private final Lazy<AnimatedVectorDrawableCompat> updateInProgressDrawable$delegate;

	/**
	 * Non-null until the first ReaderSelected state has been reported; the reporter then sets it
	 * to null, so later states send no ViewedReaderDetails event.
	 */
	private Function1<? super CardReaderState, Unit> reportViewedReaderDetails;

	/**
	 * Called right after the forget dialog is shown, with the reader it concerns.
	 */
	private Function1<? super CardReaderState, Unit> reportViewedForgetPopup;

	/**
	 * Called after the user confirms the forget dialog; it starts as the shared
	 * ClickedForgetReaderReporter and can be replaced through the static setter below.
	 */
	private Function1<? super CardReaderState, Unit> reportClickedForgetPopup;

	/**
	 * Set in onViewCreated; onReaderSelected relies on it, the toolbar and the list being set,
	 * which holds because the observer is registered only at the end of onViewCreated.
	 */
	private ReaderInfoAdapter adapter;

	private final Lazy viewModelDelegate;

	private Toolbar toolbar;

	/**
	 * Last dialog shown by onForgetReader; onDestroyView dismisses it so it does not outlive the
	 * view.
	 */
	private AlertDialog forgetDialog;

	private RecyclerView recyclerView;

	/**
	 * One observer instance, registered against the view lifecycle in each onViewCreated.
	 */
	private final Observer<ReadersSettingsViewModel.State> observer;

	/**
	 * Only builds lazy holders and callbacks; nothing reads the activity or context until a lazy
	 * value is first used, because requireActivity and requireContext throw before the fragment is
	 * attached.
	 */
	public ReaderInfoFragment() {
		final class ActivityProducer extends Lambda implements Function0 {
			@Override
			public Object invoke() {
				return produceActivity();
			}

			public final FragmentActivity produceActivity() {
				return ReaderInfoFragment.this.requireActivity();
			}

			ActivityProducer() {
				super(0);
			}
		}
		// The owner producer yields the hosting activity and goes to ViewModelStoreProvider; with
		// a null factory producer the default factory is used.
		Function0<FragmentActivity> ownerProducer = new ActivityProducer();
		Function0 factoryProducer = null;
		viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this,
				Reflection.getOrCreateKotlinClass(CardReadersViewModel.class),
				new ViewModelStoreProvider(ownerProducer), factoryProducer);

		// Created lazily and started as soon as it is first requested
		final class UpdateDrawableProvider extends Lambda implements Function0 {
			@Override
			public Object invoke() {
				return createDrawable();
			}

			public final AnimatedVectorDrawableCompat createDrawable() {
				// AnimatedVectorDrawableCompat.create may return null, so the animation starts
				// only when a drawable came back, and readers of the lazy value must accept null.
				AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(
						ReaderInfoFragment.this.requireContext(), R.drawable.pairing_update_in_progress_bullet);
				if (drawable != null) {
					drawable.start();
				}
				return drawable;
			}

			UpdateDrawableProvider() {
				super(0);
			}
		}
		updateInProgressDrawable$delegate = LazyKt.lazy(new UpdateDrawableProvider());

		// Reports the event only once, then clears itself
		final class ViewedReaderDetailsReporter extends Lambda implements Function1 {
			@Override
			public Object invoke(Object o) {
				report((CardReaderState) o);
				return Unit.INSTANCE;
			}

			public final void report(CardReaderState reader) {
				InternalAnalyticsReporter.Event.ViewedReaderDetails event = new InternalAnalyticsReporter.Event.ViewedReaderDetails(reader);
				InternalDependencyHolder.Companion.getInstance().getAnalyticsReporter()
						.report(event);
				// Clearing the field makes this reporter fire at most once per fragment instance;
				// onReaderSelected skips the call while the field is null.
				ReaderInfoFragment.this.reportViewedReaderDetails = null;
			}

			ViewedReaderDetailsReporter() {
				super(1);
			}
		}
		reportViewedReaderDetails = new ViewedReaderDetailsReporter();
		reportViewedForgetPopup = ViewedForgetPopupReporter.INSTANCE;
		reportClickedForgetPopup = ClickedForgetReaderReporter.INSTANCE;
		observer = new Observer() {
			@Override
			public void onChanged(Object o) {
				handleState((ReadersSettingsViewModel.State) o);
			}

			// States other than ReaderSelected are ignored.
			public final void handleState(ReadersSettingsViewModel.State state) {
				if (state instanceof ReadersSettingsViewModel.State.ReaderSelected) {
					ReaderInfoFragment.this.onReaderSelected((ReadersSettingsViewModel.State.ReaderSelected) state);
				}
			}
		};
	}

	/**
	 * Static accessors to the private reporter fields, for code outside the fragment's own
	 * methods.
	 */
	public static final Function1 access$getReportViewedReaderDetails$p(ReaderInfoFragment fragment) {
		return fragment.reportViewedReaderDetails;
	}

	public static final void access$setReportClickedForgetPopup$p(ReaderInfoFragment fragment,
			Function1 reportClickedForgetPopup) {
		fragment.reportClickedForgetPopup = reportClickedForgetPopup;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment manager attaches the returned
		// view.
		return inflater.inflate(R.layout.pairing_fragment_reader_info, container, false);
	}

	/**
	 * The view model is created on the first call and the same instance is returned afterwards.
	 */
	private final CardReadersViewModel getViewModel() {
		Lazy delegate = viewModelDelegate;
		KProperty property = delegatedProperties[0];
		return (CardReadersViewModel) delegate.getValue();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Holds the enter transition until onReaderSelected has filled the list, or for one second
		// if no reader state arrives.
		this.postponeEnterTransition(1L, TimeUnit.SECONDS);
		this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View it) {
				// getActivity is null once the fragment is detached, so a late click does nothing.
				FragmentActivity activity = ReaderInfoFragment.this.getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}
			}
		});
		this.recyclerView = (RecyclerView) view.findViewById(R.id.pairing_reader_info_list);

		// Bound reference to onForgetReader on this fragment, handed to the adapter so it can
		// request forgetting a reader.
		final class ForgetReaderFunction extends FunctionReference implements Function1 {
			@Override
			public Object invoke(Object arg) {
				invokeOnForgetReader((CardReaderState) arg);
				return Unit.INSTANCE;
			}

			public final void invokeOnForgetReader(CardReaderState reader) {
				((ReaderInfoFragment) receiver).onForgetReader(reader);
			}

			ForgetReaderFunction(ReaderInfoFragment fragment) {
				super(1, fragment);
			}

			@Override
			public final String getName() {
				return "onForgetReader";
			}

			@Override
			public final KDeclarationContainer getOwner() {
				return Reflection.getOrCreateKotlinClass(ReaderInfoFragment.class);
			}

			@Override
			public final String getSignature() {
				return "onForgetReader(Lcom/zalsavel/payments/android/readers/CardReaderState;)V";
			}
		}
		this.adapter = new ReaderInfoAdapter(getLayoutInflater(), new ForgetReaderFunction(this));
		// Orientation 1 is vertical, and the layout is not reversed.
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext(), 1, false));
		this.recyclerView.setAdapter(this.adapter);
		// Observing with the view lifecycle owner stops delivery when the view is destroyed, so
		// handleState never touches views of a destroyed layout.
		StateExtKt.toLiveData(this.getViewModel().getState()).observe(this.getViewLifecycleOwner(), this.observer);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only stop the animation if the drawable was ever created
		if (this.updateInProgressDrawable$delegate.isInitialized()) {
			// getValue cannot create a drawable here, since this runs only after isInitialized
			// returned true.
			AnimatedVectorDrawableCompat drawable = this.updateInProgressDrawable$delegate.getValue();
			if (drawable != null) {
				drawable.stop();
			}
		}

		AlertDialog dialog = this.forgetDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private final void onForgetReader(final CardReaderState reader) {
		// The message template uses a literal "%@" placeholder that is replaced by the reader
		// name, not format arguments.
		AlertDialog dialog = new AlertDialog.Builder(this.requireActivity(), R.style.ZalsaVel_Theme_Dialog)
				.setTitle(this.getString(R.string.pairing_reader_info_forget_reader_dialog_title))
				.setMessage(StringsKt.replace(this.getString(R.string.pairing_reader_info_forget_reader_dialog_message),
						"%@", reader.getInfo().getName(), false))
				.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// The intent carries no reader; the reader captured here is used only for
						// the analytics event after the dialog is dismissed.
						ReaderInfoFragment.this.getViewModel()
								.intent((ReadersSettingsViewModel.ViewIntent) ReadersSettingsViewModel.ViewIntent.ForgetReader.INSTANCE);
						dialogInterface.dismiss();
						ReaderInfoFragment.this.reportClickedForgetPopup.invoke(reader);
					}
				})
				.setNegativeButton(this.getString(android.R.string.cancel), CancelClickListener.instance)
				.create();
		dialog.show();
		// Only the latest dialog is kept in the field, so onDestroyView dismisses that one.
		this.reportViewedForgetPopup.invoke(reader);
		this.forgetDialog = dialog;
	}

	private final void onReaderSelected(ReadersSettingsViewModel.State.ReaderSelected state) {
		// Rows go in display order: update status for connected readers, model, serial, battery,
		// software, firmware, Bluetooth version when present, then the forget button.
		List items = new ArrayList();
		CardReaderState reader = state.getReader();
		// Image and model name resources are picked from the reader's model and color.
		ReaderResources res = ReaderResourcesKt.toReaderResources(reader.getInfo().getModel(), reader.getInfo().getColor());
		boolean connected = reader instanceof CardReaderState.Connected;
		if (connected) {
			ReaderSoftwareUpdateState updateState = ((CardReaderState.Connected) reader).getUpdateState();
			// An Unknown update state, or any type outside the four handled below, adds no status
			// row.
			if (!(updateState instanceof ReaderSoftwareUpdateState.Unknown)) {
				if (updateState instanceof ReaderSoftwareUpdateState.UpToDate) {
					items.add(ReaderInfoAdapter.ItemType.UpToDate.INSTANCE);
				} else if (updateState instanceof ReaderSoftwareUpdateState.InProgress) {
					String text = this.getString(R.string.pairing_reader_info_update_update_in_progress);
					ReaderSoftwareUpdateState.InProgress progress = (ReaderSoftwareUpdateState.InProgress) updateState;
					// For example, progress 42 turns "%@" in the text into "42%".
					String inProgressText = StringsKt.replace(text, "%@", progress.getProgress() + "%", false);
					int descriptionResId = R.string.pairing_reader_info_update_update_in_progress_description;
					items.add(new ReaderInfoAdapter.ItemType.Updating(progress.getProgress(), inProgressText,
							R.color.brandLilac, res.getImage(), descriptionResId));
				} else if (updateState instanceof ReaderSoftwareUpdateState.Failed) {
					// A failed update reuses the updating row with progress 0, text "0%" and the
					// secondary background color.
					String failedText = StringsKt.replace(this.getString(R.string.pairing_reader_info_update_update_in_progress),
							"%@", "0%", false);
					int descriptionResId = R.string.pairing_reader_info_update_update_in_progress_description;
					items.add(new ReaderInfoAdapter.ItemType.Updating(0, failedText,
							R.color.backgroundGroupedSecondary, res.getImage(), descriptionResId));
				} else if (updateState instanceof ReaderSoftwareUpdateState.Rebooting) {
					String text = this.getString(R.string.pairing_reader_info_update_update_restarting);
					// Progress -1 with no description marks the restarting phase.
					items.add(new ReaderInfoAdapter.ItemType.Updating(-1, text, R.color.brandLilac, res.getImage(), null));
				}
			}
		}

		items.add(new ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_model_name,
				this.getString(res.getTextModelName())));
		items.add(new ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_serial_number,
				reader.getInfo().getSerial()));

		// img stays null for readers that are not connected and for an Unknown battery state,
		// which yields a "-" text row instead of an image.
		Integer img = null;
		if (connected) {
			ReaderBatteryState batteryState = ((CardReaderState.Connected) reader).getBatteryState();
			if (batteryState instanceof ReaderBatteryState.Charging) {
				img = R.drawable.pairing_battery_charging;
			} else if (!(batteryState instanceof ReaderBatteryState.Unknown)) {
				if (!(batteryState instanceof ReaderBatteryState.NotCharging)) {
					// Any other battery state type throws, so an unexpected type fails here
					// instead of showing nothing.
					throw new NoWhenBranchMatchedException();
				}

				ReaderBatteryState.NotCharging notCharging = (ReaderBatteryState.NotCharging) batteryState;
				// Each bound is strictly greater: level 86 gives three bars, 85 down to 26 two
				// bars, 25 down to 11 one bar, 10 down to 1 critical, and 0 or below empty.
				if (notCharging.getLevel() > 85) {
					img = R.drawable.pairing_battery_three_bars;
				} else if (notCharging.getLevel() > 25) {
					img = R.drawable.pairing_battery_two_bars;
				} else if (notCharging.getLevel() > 10) {
					img = R.drawable.pairing_battery_one_bar;
				} else if (notCharging.getLevel() > 0) {
					img = R.drawable.pairing_battery_critical;
				} else {
					img = R.drawable.pairing_battery_empty;
				}
			}
		}

		if (img != null) {
			items.add(new ReaderInfoAdapter.ItemType.DetailImage(R.string.pairing_reader_info_battery_status, img));
		} else {
			items.add(new ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_battery_status, "-"));
		}

		items.add(new ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_software_version,
				reader.getInfo().getSoftware().getSoftwareVersionName()));
		items.add(new ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_firmware_version,
				reader.getInfo().getSoftware().getFirmwareVersion()));
		String bluetoothVersion = reader.getInfo().getSoftware().getBluetoothVersion();
		// The Bluetooth row is left out entirely when the version is null.
		if (bluetoothVersion != null) {
			items.add(new ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_bluetooth_version, bluetoothVersion));
		}

		// Integrated readers cannot be forgotten
		if (!reader.getInfo().getCapabilities().isIntegratedReader()) {
			items.add(new ReaderInfoAdapter.ItemType.ForgetButton(reader));
		}

		// Each state replaces the whole list rather than updating single rows.
		this.adapter.setItems(items);
		this.toolbar.setTitle(state.getReader().getInfo().getName());
		// Posting to the list's queue starts the postponed transition only after the new items
		// have been handed over on the main thread.
		this.recyclerView.post(new Runnable() {
			@Override
			public final void run() {
				ReaderInfoFragment.this.startPostponedEnterTransition();
			}
		});
		// Copied to a local first, because invoking the reporter sets the field to null.
		Function1<? super CardReaderState, Unit> reportDetails = this.reportViewedReaderDetails;
		if (reportDetails != null) {
			reportDetails.invoke(state.getReader());
		}
	}

}

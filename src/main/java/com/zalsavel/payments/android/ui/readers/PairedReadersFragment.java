/*
 * Shows the paired card readers in a vertical list and turns row taps into view model intents.
 * onViewCreated wires up the toolbar and the adapter, then observes the view model state for the
 * lifetime of the view. Each Readers state is sorted, mapped by toReaderInfo into display rows and
 * handed to the adapter, and it releases the postponed enter transition. The first Readers state
 * also sends a one-time analytics event. One lazily created animated drawable marks connected
 * readers whose software update is in progress, has failed or is rebooting, and it is stopped when
 * the view is destroyed.
 */
package com.zalsavel.payments.android.ui.readers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.sequences.SequencesKt;

public final class PairedReadersFragment extends Fragment {

    /**
     * Property metadata for the viewModel delegate, read in getViewModel next to the Lazy that
     * actually supplies the value.
     */
    static final KProperty[] delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PairedReadersFragment.class), "viewModel", "getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))};
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * adapter, recyclerView and toolbar are only assigned in onViewCreated; the null checks below
     * throw UninitializedPropertyAccessException if one is read before that.
     */
    private PairedReadersAdapter adapter;
    private RecyclerView recyclerView;
    private final Lazy viewModel$delegate;
    private Toolbar toolbar;
    /**
     * Created on first use by a connected reader in an update state, then reused for every such
     * row; it belongs to the fragment, so it outlives a recreated view.
     */
    private final Lazy<AnimatedVectorDrawableCompat> updateInProgressDrawable;
    /**
     * Registered against the view lifecycle owner in onViewCreated, so updates stop after
     * onDestroyView and start again with the next view.
     */
    private final Observer<ReadersSettingsViewModel.State> observer;
    /**
     * Non-null until the first Readers state; the action clears this field after reporting, so the
     * event goes out once per fragment instance even when the view is recreated.
     */
    private Function1<? super List<? extends CardReaderState>, Unit> reportViewedReaderList;

    public PairedReadersFragment() {
        final class ActivityProvider extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return getActivity();
            }

            public final FragmentActivity getActivity() {
                return PairedReadersFragment.this.requireActivity();
            }

            ActivityProvider() {
                super(0);
            }
        }
        Function0<FragmentActivity> ownerProducer = (Function0) new ActivityProvider();
        Function0 factoryProducer = null;
        // The owner producer calls requireActivity, so the first read of the view model throws if
        // the fragment is not attached; a null factoryProducer lets androidx fall back to the
        // fragment's default factory.
        this.viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(CardReadersViewModel.class), (Function0) new ViewModelStoreProvider(ownerProducer), factoryProducer);
        final class UpdateDrawableFactory extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return loadUpdateInProgressDrawable();
            }

            public final AnimatedVectorDrawableCompat loadUpdateInProgressDrawable() {
                return AnimatedVectorDrawableCompat.create(PairedReadersFragment.this.requireContext(), R.drawable.pairing_update_in_progress_bullet);
            }

            UpdateDrawableFactory() {
                super(0);
            }
        }
        this.updateInProgressDrawable = LazyKt.lazy((Function0) new UpdateDrawableFactory());
        this.observer = (Observer) new Observer() {

            @Override
            public void onChanged(Object o) {
                handleState((ReadersSettingsViewModel.State) o);
            }

            // Other state types are ignored, so the list keeps whatever it last showed.
            public final void handleState(ReadersSettingsViewModel.State state) {
                if (state instanceof ReadersSettingsViewModel.State.Readers) {
                    PairedReadersFragment.this.onReaders((ReadersSettingsViewModel.State.Readers) state);
                }
            }
        };
        // Reports the reader list once, then clears itself
        final class ReportViewedReaderListAction extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                reportViewedReaders((List) o);
                return Unit.INSTANCE;
            }

            public final void reportViewedReaders(List<? extends CardReaderState> list) {
                // The event carries the raw reader list from the state, not the sorted display
                // rows.
                InternalAnalyticsReporter.Event event = new InternalAnalyticsReporter.Event.ViewedReaderList(list);
                InternalDependencyHolder.Companion.getInstance().getAnalyticsReporter().report(event);
                PairedReadersFragment.this.reportViewedReaderList = null;
            }

            ReportViewedReaderListAction() {
                super(1);
            }
        }
        this.reportViewedReaderList = (Function1) new ReportViewedReaderListAction();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.pairing_fragment_paired_readers, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Lazy<AnimatedVectorDrawableCompat> updateInProgressDrawable = this.updateInProgressDrawable;
        // Checking isInitialized first avoids creating the drawable only to stop it when no row
        // ever needed it.
        if (!updateInProgressDrawable.isInitialized()) {
            updateInProgressDrawable = null;
        }
        if (updateInProgressDrawable != null) {
            AnimatedVectorDrawableCompat value = (AnimatedVectorDrawableCompat) updateInProgressDrawable.getValue();
            if (value != null) {
                // Stops the shared animation once its view is gone; the same instance is reused if
                // a new view is created.
                value.stop();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Holds the enter transition for at most one second; onReaders starts it sooner, once the
        // first list arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS);
        View readerListView = view.findViewById(R.id.pairing_paired_reader_list);
        this.recyclerView = (RecyclerView) readerListView;
        View toolbarView = view.findViewById(R.id.toolbar);
        this.toolbar = (Toolbar) toolbarView;
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }
        toolbar.setNavigationOnClickListener((View.OnClickListener) new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                FragmentActivity activity = PairedReadersFragment.this.getActivity();
                if (activity != null) {
                    // Does nothing if the fragment is already detached.
                    activity.onBackPressed();
                }
            }
        });
        final class SelectReaderAction extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                selectReader((String) o);
                return Unit.INSTANCE;
            }

            /**
             * Forwards the row's tag, which toReaderInfo takes from CardReaderState.getTag, inside
             * a SelectReader intent.
             */
            public final void selectReader(String tag) {
                PairedReadersFragment.this.getViewModel().intent((ReadersSettingsViewModel.ViewIntent) new ReadersSettingsViewModel.ViewIntent.SelectReader(tag));
            }

            SelectReaderAction() {
                super(1);
            }
        }
        final class ConnectReaderAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                connectReader();
                return Unit.INSTANCE;
            }

            public final void connectReader() {
                // ConnectReader is a singleton intent with no payload.
                PairedReadersFragment.this.getViewModel().intent((ReadersSettingsViewModel.ViewIntent) ReadersSettingsViewModel.ViewIntent.ConnectReader.INSTANCE);
            }

            ConnectReaderAction() {
                super(0);
            }
        }
        this.adapter = new PairedReadersAdapter(getLayoutInflater(), (Function1) new SelectReaderAction(), (Function0) new ConnectReaderAction());
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        }
        // Orientation 1 is vertical; false means the layout is not reversed.
        recyclerView.setLayoutManager((RecyclerView.LayoutManager) new LinearLayoutManager(requireContext(), 1, false));
        RecyclerView listView = this.recyclerView;
        if (listView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        }
        PairedReadersAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        listView.setAdapter((RecyclerView.Adapter) adapter);
        // The state is converted to LiveData so that delivery follows getViewLifecycleOwner.
        StateExtKt.toLiveData(getViewModel().getState()).observe(getViewLifecycleOwner(), this.observer);
    }

    private final void onReaders(ReadersSettingsViewModel.State.Readers readers) {
        final class ReaderInfoMapper extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                return mapToReaderInfo((CardReaderState) o);
            }

            public final PairedReadersAdapter.ReaderInfo mapToReaderInfo(CardReaderState cardReaderState) {
                return PairedReadersFragment.this.toReaderInfo(cardReaderState);
            }

            ReaderInfoMapper() {
                super(1);
            }
        }
        // The list is sorted by model and then sorted stably by name, so name is the main key and
        // model only breaks ties. For example, A "Front" (Miura), B "Back" (DatecsV1) and C "Back"
        // (DatecsV2) end up in the order C, B, A.
        List readerInfos = SequencesKt.toList(SequencesKt.map(SequencesKt.sortedWith(SequencesKt.sortedWith(CollectionsKt.asSequence((Iterable) readers.getReaders()), (Comparator) new ReaderModelComparator()), (Comparator) new ReaderNameComparator()), (Function1) new ReaderInfoMapper()));
        PairedReadersAdapter adapter = this.adapter;
        // These fields are assigned in onViewCreated before the observer is registered, so they
        // are set whenever this runs from the observer.
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        adapter.setReaders(readerInfos);
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        }
        // Posting defers startPostponedEnterTransition until the main thread has finished handling
        // this state update.
        recyclerView.post(new Runnable() {
            @Override
            public final void run() {
                PairedReadersFragment.this.startPostponedEnterTransition();
            }
        });
        Function1 reportViewedReaderList = this.reportViewedReaderList;
        if (reportViewedReaderList != null) {
            reportViewedReaderList.invoke(readers.getReaders());
        }
    }

    private final PairedReadersAdapter.ReaderInfo toReaderInfo(CardReaderState cardReaderState) {
        int background;
        // Image and model-name text depend only on model and colour; the fields that depend on the
        // state come from the branches below.
        ReaderResources readerResources = ReaderResourcesKt.toReaderResources(cardReaderState.getInfo().getModel(), cardReaderState.getInfo().getColor());
        String tag = cardReaderState.getTag();
        int image = readerResources.getImage();
        String name = cardReaderState.getInfo().getName();
        int textModelName = readerResources.getTextModelName();
        // Background, status text and text colour each handle exactly Disconnected, Sleeping and
        // Connected; any other subclass throws NoWhenBranchMatchedException.
        if (cardReaderState instanceof CardReaderState.Disconnected) {
            background = R.drawable.pairing_bg_reader_disconnected;
        } else if (cardReaderState instanceof CardReaderState.Sleeping) {
            background = R.drawable.pairing_bg_reader_sleeping;
        } else if (cardReaderState instanceof CardReaderState.Connected) {
            background = R.drawable.pairing_bg_reader_connected;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        int statusText;
        if (cardReaderState instanceof CardReaderState.Disconnected) {
            statusText = R.string.pairing_reader_status_disconnected;
        } else if (cardReaderState instanceof CardReaderState.Sleeping) {
            statusText = R.string.pairing_reader_status_sleeping;
        } else if (cardReaderState instanceof CardReaderState.Connected) {
            statusText = R.string.pairing_reader_status_connected;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        int textColor;
        if (cardReaderState instanceof CardReaderState.Disconnected) {
            textColor = ContextCompat.getColor(requireContext(), R.color.textError);
        } else if (cardReaderState instanceof CardReaderState.Sleeping) {
            textColor = ContextCompat.getColor(requireContext(), R.color.textDisabled);
        } else if (cardReaderState instanceof CardReaderState.Connected) {
            textColor = ContextCompat.getColor(requireContext(), R.color.textInverted);
        } else {
            throw new NoWhenBranchMatchedException();
        }
        // Only Connected readers get an update drawable. Unknown and UpToDate leave it null, while
        // InProgress, Failed and Rebooting all receive the one lazy instance, so every such row
        // shows the same animation object.
        AnimatedVectorDrawableCompat drawable = null;
        if (cardReaderState instanceof CardReaderState.Connected) {
            ReaderSoftwareUpdateState state = ((CardReaderState.Connected) cardReaderState).getUpdateState();
            if (state instanceof ReaderSoftwareUpdateState.Unknown) {
                drawable = null;
            } else if (state instanceof ReaderSoftwareUpdateState.UpToDate) {
                drawable = null;
            } else if (state instanceof ReaderSoftwareUpdateState.InProgress) {
                drawable = updateInProgressDrawable.getValue();
            } else if (state instanceof ReaderSoftwareUpdateState.Failed) {
                drawable = updateInProgressDrawable.getValue();
            } else if (state instanceof ReaderSoftwareUpdateState.Rebooting) {
                drawable = updateInProgressDrawable.getValue();
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
        // The battery icon stays null for disconnected or sleeping readers and for an Unknown
        // battery state.
        Integer batteryIcon = null;
        if (cardReaderState instanceof CardReaderState.Connected) {
            ReaderBatteryState batteryState = ((CardReaderState.Connected) cardReaderState).getBatteryState();
            if (batteryState instanceof ReaderBatteryState.Charging) {
                batteryIcon = R.drawable.pairing_battery_charging;
            } else if (batteryState instanceof ReaderBatteryState.Unknown) {
                batteryIcon = null;
            } else if (batteryState instanceof ReaderBatteryState.NotCharging) {
                ReaderBatteryState.NotCharging notCharging = (ReaderBatteryState.NotCharging) batteryState;
                // The thresholds are strict: level 86 gives three bars, 85 down to 26 gives two,
                // 25 down to 11 gives one, 10 down to 1 gives critical, and 0 or below gives
                // empty.
                if (notCharging.getLevel() > 85) {
                    batteryIcon = R.drawable.pairing_battery_three_bars;
                } else if (notCharging.getLevel() > 25) {
                    batteryIcon = R.drawable.pairing_battery_two_bars;
                } else if (notCharging.getLevel() > 10) {
                    batteryIcon = R.drawable.pairing_battery_one_bar;
                } else if (notCharging.getLevel() > 0) {
                    batteryIcon = R.drawable.pairing_battery_critical;
                } else {
                    batteryIcon = R.drawable.pairing_battery_empty;
                }
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
        // batteryIcon and drawable may be null; every other field is always set.
        return new PairedReadersAdapter.ReaderInfo(tag, name, image, textModelName, textColor, background, statusText, batteryIcon, drawable);
    }

    /**
     * Returns the lazily created view model; the first call must happen while the fragment is
     * attached.
     */
    private final CardReadersViewModel getViewModel() {
        Lazy viewModelLazy = this.viewModel$delegate;
        KProperty property = delegatedProperties[0];
        return (CardReadersViewModel) viewModelLazy.getValue();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns a new instance with no arguments, since everything it needs is built in the
         * constructor and in onViewCreated.
         */
        public final Fragment newInstance() {
            return new PairedReadersFragment();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

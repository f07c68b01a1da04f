/*
 * Shows the card reader models offered for pairing, taking them from the readers view model it
 * shares with the hosting activity. On view creation it wires the toolbar and builds an adapter
 * that gets a bound reference to onBuyReaderClick. It then subscribes to the view model state.
 * Each SelectModel state is mapped through toReaderInfo into adapter rows, and tapping a row sends
 * a SelectModel intent back to the view model. The enter transition waits until the first list is
 * set, or at most one second. One animated bullet drawable is created per view and shared by every
 * row that has a powered-on detected reader.
 */
package com.zalsavel.payments.android.ui.readers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.core.resources.ReaderResources;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.readers.pairing.AvailableModel;
import com.zalsavel.payments.android.readers.pairing.Device;
import com.zalsavel.payments.android.sdk.InternalDependencyHolder;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.AnimatableRestarter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;

public final class AvailableModelsFragment extends Fragment {
    /**
     * Holds one entry, which describes the lazy viewModel property as returning
     * CardReadersViewModel.
     */
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(AvailableModelsFragment.class), "viewModel",
            "getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))};
    /**
     * Static holder of the newInstance factory; the constructor that takes a marker just forwards
     * to the private one.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * View references are assigned in onViewCreated and are null before it runs, and onSelectModel
     * and toReaderInfo both depend on them.
     */
    private AvailableModelsAdapter adapter;
    /**
     * Null if the animated drawable can't be created; toReaderInfo hands this one instance to
     * every row with detected readers, so those rows share one animation state.
     */
    private AnimatedVectorDrawableCompat detectedReadersDrawable;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Resolved on the first getViewModel call, not at construction, so the activity lookup only
     * happens once the fragment is attached.
     */
    private final Lazy viewModel$delegate;
    private final Observer<ReadersSettingsViewModel.State> observer;
    /**
     * Invoked after the buy-reader page is launched; the constructor sets it to the shared
     * analytics reporter.
     */
    private Function0<Unit> reportClickedBuyReader;

    public AvailableModelsFragment() {
        // The view model is shared with the hosting activity
        final class ActivityProducer extends Lambda<FragmentActivity> implements Function0<FragmentActivity> {
            ActivityProducer() {
                super(0);
            }

            @Override
            public FragmentActivity invoke() {
                return AvailableModelsFragment.this.requireActivity();
            }
        }
        Function0<FragmentActivity> activityProducer = new ActivityProducer();
        // With a null factory producer the fragment's default ViewModel factory is used, and
        // because the store is the activity's, this returns the same CardReadersViewModel that
        // BondStatusFragment gets in that activity.
        viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(CardReadersViewModel.class),
                new AvailableModelsViewModelStore(activityProducer), null);
        // Ignores every state other than SelectModel, so the list keeps its last items while the
        // pairing flow moves to other states.
        observer = new Observer<ReadersSettingsViewModel.State>() {
            @Override
            public void onChanged(ReadersSettingsViewModel.State state) {
                if (state instanceof ReadersSettingsViewModel.State.SelectModel) {
                    AvailableModelsFragment.this.onSelectModel((ReadersSettingsViewModel.State.SelectModel) state);
                }
            }
        };
        reportClickedBuyReader = ClickedBuyReaderReporter.INSTANCE;
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pairing_fragment_available_models, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds the enter transition until onSelectModel starts it; if no SelectModel state
        // arrives within one second, it starts anyway.
        postponeEnterTransition(1L, TimeUnit.SECONDS);

        recyclerView = view.findViewById(R.id.pairing_available_models_list);
        toolbar = view.findViewById(R.id.toolbar);
        // The navigation icon acts like the system back button and does nothing once the fragment
        // is detached from its activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = AvailableModelsFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        // Bound callable reference with this fragment as receiver; invoking it calls
        // onBuyReaderClick, and the name, owner and signature describe that target for Kotlin
        // reflection and reference equality.
        final class BuyReaderClickReference extends FunctionReference implements Function0 {
            BuyReaderClickReference(AvailableModelsFragment fragment) {
                super(0, fragment);
            }

            @Override
            public Object invoke() {
                ((AvailableModelsFragment) receiver).onBuyReaderClick();
                return Unit.INSTANCE;
            }

            @Override
            public String getName() {
                return "onBuyReaderClick";
            }

            @Override
            public KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(AvailableModelsFragment.class);
            }

            @Override
            public String getSignature() {
                return "onBuyReaderClick()V";
            }
        }
        Function0<Unit> onBuyReaderClick = new BuyReaderClickReference(this);
        // The adapter starts with only the callback and gets no items until the first SelectModel
        // state is observed.
        adapter = new AvailableModelsAdapter(getLayoutInflater(), onBuyReaderClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // create returns null if the resource can't be loaded, and then rows get a null detected
        // icon.
        AnimatedVectorDrawableCompat drawable =
                AnimatedVectorDrawableCompat.create(view.getContext(), R.drawable.pairing_reader_detected_bullet);
        if (drawable != null) {
            // Keeps the bullet animation running while the list is shown
            drawable.registerAnimationCallback(new AnimatableRestarter(recyclerView, drawable));
        }
        detectedReadersDrawable = drawable;

        recyclerView.setAdapter(adapter);

        // Registered after the views, adapter and drawable are set, because the observer uses all
        // of them; binding it to the view lifecycle stops delivery once this view is destroyed.
        StateExtKt.toLiveData(getViewModel().getState()).observe(getViewLifecycleOwner(), observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the callback registered in onViewCreated and stops the animation, because this
        // field keeps the drawable after the list view is gone.
        if (detectedReadersDrawable != null) {
            detectedReadersDrawable.clearAnimationCallbacks();
        }
        if (detectedReadersDrawable != null) {
            detectedReadersDrawable.stop();
        }
    }

    /**
     * The URL comes from the translations for the account locale with no format arguments. The
     * click is reported only after startActivity returns, so if startActivity throws, for example
     * when no app handles the view intent, nothing is reported.
     */
    private final void onBuyReaderClick() {
        String url = InternalDependencyHolder.Companion.getInstance().getTranslations()
                .translate(Translations.LocaleSource.Account, R.string.url_buy_card_reader, new Object[0]);

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        reportClickedBuyReader.invoke();
    }

    /**
     * Reached through each row's reference; whatever the view model does next comes back to this
     * screen only as a new state through the observer.
     */
    private final void onReaderInfoClick(ReaderModel model) {
        getViewModel().intent(new ReadersSettingsViewModel.ViewIntent.SelectModel(model));
    }

    private final void onSelectModel(ReadersSettingsViewModel.State.SelectModel state) {
        // Rebuilds the whole item list from each SelectModel state, in the state's order; the
        // initial capacity is the collection size when the iterable is a collection, else 10.
        Iterable<AvailableModel> availableModels = state.getAvailableModels();
        List<AvailableModelsAdapter.ReaderInfo> items =
                new ArrayList<>(CollectionsKt.collectionSizeOrDefault(availableModels, 10));
        for (AvailableModel availableModel : availableModels) {
            items.add(toReaderInfo(availableModel));
        }
        adapter.setItems(items);

        // Starting the transition is posted to the list's queue, so it runs on a later pass of the
        // main loop rather than during the adapter update.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                AvailableModelsFragment.this.startPostponedEnterTransition();
            }
        });
    }

    /**
     * Uses the unknown color for the model resources because no single device is chosen here, and
     * always labels the connection type as Bluetooth.
     */
    private final AvailableModelsAdapter.ReaderInfo toReaderInfo(AvailableModel availableModel) {
        ReaderResources resources =
                ReaderResourcesKt.toReaderResources(availableModel.getReaderModel(), ReaderColor.Unknown);

        // Powered-off devices are left out; with three detected and two powered on, the text is "2
        // " followed by the plural string chosen for 2.
        List<Device> detected = new ArrayList<>();
        for (Device device : availableModel.getDetected()) {
            if (device.isPowerOn()) {
                detected.add(device);
            }
        }
        ReaderModel model = availableModel.getReaderModel();

        // Bound reference to onReaderInfoClick; invoking it with a ReaderModel forwards that model
        // to this fragment.
        final class ReaderInfoClickReference extends FunctionReference implements Function1 {
            ReaderInfoClickReference(AvailableModelsFragment fragment) {
                super(1, fragment);
            }

            @Override
            public Object invoke(Object readerModel) {
                ((AvailableModelsFragment) receiver).onReaderInfoClick((ReaderModel) readerModel);
                return Unit.INSTANCE;
            }

            @Override
            public String getName() {
                return "onReaderInfoClick";
            }

            @Override
            public KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(AvailableModelsFragment.class);
            }

            @Override
            public String getSignature() {
                return "onReaderInfoClick(Lcom/zalsavel/payments/android/readers/core/ReaderModel;)V";
            }
        }
        Function1<ReaderModel, Unit> onReaderInfoClick = new ReaderInfoClickReference(this);

        int icon = resources.getImage();
        int modelNameText = resources.getTextModelName();
        int connectionTypeText = R.string.card_reader_connection_type_bt;
        // With no powered-on device, both the text and the icon are null; otherwise the count is
        // written as a plain number in front of the plural form chosen by the same count.
        String detectedText = !detected.isEmpty()
                ? detected.size() + " "
                        + getResources().getQuantityString(R.plurals.pairing_select_reader_detected, detected.size())
                : null;
        AnimatedVectorDrawableCompat detectedIcon = !detected.isEmpty() ? detectedReadersDrawable : null;

        return new AvailableModelsAdapter.ReaderInfo(model, onReaderInfoClick, icon, modelNameText,
                connectionTypeText, detectedText, detectedIcon);
    }

    /**
     * The first call creates or fetches the activity-scoped view model; calling it while the
     * fragment is detached makes requireActivity throw.
     */
    private final CardReadersViewModel getViewModel() {
        Lazy delegate = viewModel$delegate;
        KProperty property = $$delegatedProperties[0];
        return (CardReadersViewModel) delegate.getValue();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Takes no arguments, since the screen gets all its data later from the shared view model.
         */
        public final Fragment newInstance() {
            return new AvailableModelsFragment();
        }
    }
}

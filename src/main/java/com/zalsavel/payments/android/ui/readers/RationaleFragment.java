/*
 * Shows one screen that explains a single unmet reader requirement and lets the user act on it. It
 * observes the state of a view model kept in the hosting activity's store, and each
 * denied-requirements state may rebind the title, description, image or looping video, and the
 * action button. Views and the request dispatcher are bound in onViewCreated and must exist before
 * any state is handled or any permission result arrives. The enter transition is postponed until
 * the first binding, and button presses go to the dispatcher for the requirement shown at the
 * time.
 */
package com.zalsavel.payments.android.ui.readers;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Observer;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.RequirementRequestDispatcher;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * A {@link Fragment} that show a rationale to gain some given requirements.
 */
public final class RationaleFragment extends Fragment {

    /**
     * Describes the viewModel property that viewModelDelegate backs; getViewModel reads entry 0.
     */
    static final KProperty[] delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RationaleFragment.class), "viewModel", "getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))};

    public static final Companion Companion = new Companion(null);

    /**
     * The requirement the views are bound to, or null when nothing is bound yet; it decides
     * whether a new denied list forces a rebind.
     */
    private Requirement requirement;

    private RequirementRequestDispatcher requirementRequestDispatcher;

    private TextView title;

    private TextView description;

    private ImageView image;

    private ImageView background;

    private VideoView video;

    private Button button;

    /**
     * Supplies the hosting activity as the owner of the view model store.
     */
    private final class ActivityProducer extends Lambda<FragmentActivity> implements Function0<FragmentActivity> {
        /**
         * Resolved on each call, so it throws IllegalStateException if the fragment is not
         * attached to an activity when the view model is first requested.
         */
        public final FragmentActivity activity() {
            return RationaleFragment.this.requireActivity();
        }

        @Override
        public FragmentActivity invoke() {
            return activity();
        }

        ActivityProducer() {
            super(0);
        }
    }

    /**
     * The store comes from the hosting activity rather than this fragment, so every fragment in
     * that activity that asks for CardReadersViewModel gets the same instance and state outlives
     * this fragment. The null factory producer leaves the default factory in use.
     */
    private final Lazy viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(CardReadersViewModel.class), (Function0) new RationaleViewModelStoreProvider(new ActivityProducer()), (Function0) null);


    private final Observer<ReadersSettingsViewModel.State> stateObserver = (Observer<ReadersSettingsViewModel.State>) new Observer() {

        // Only RequirementsDenied changes the screen; every other state is ignored here.
        public final void handleState(ReadersSettingsViewModel.State state) {
            if (state instanceof ReadersSettingsViewModel.State.RequirementsDenied) {
                onRequirementsDenied(((ReadersSettingsViewModel.State.RequirementsDenied) state).getRequirements());
            }
        }

        @Override
        public void onChanged(Object o) {
            handleState((ReadersSettingsViewModel.State) o);
        }

    };

    /**
     * Throws UninitializedPropertyAccessException if called before onViewCreated has created the
     * dispatcher.
     */
    public static final RequirementRequestDispatcher access$getRequirementRequestDispatcher$p(RationaleFragment fragment) {
        RequirementRequestDispatcher dispatcher = fragment.requirementRequestDispatcher;
        if (dispatcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("requirementRequestDispatcher");
        }
        return dispatcher;
    }

    public static final void access$setRequirementRequestDispatcher$p(RationaleFragment fragment,
            RequirementRequestDispatcher dispatcher) {
        fragment.requirementRequestDispatcher = dispatcher;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Waits at most one second; onRequirementsDenied starts it sooner once content is bound,
        // otherwise it starts on timeout with the views still empty.
        postponeEnterTransition(1L, TimeUnit.SECONDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pairing_fragment_rationale, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view has nothing bound yet, so the next denied state must bind it again.
        this.requirement = null;
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed and
        // added again for each new view. LiveData delivers only once that lifecycle is started,
        // which is after the view fields below are assigned.
        StateExtKt.toLiveData(getViewModel().getState()).observe(getViewLifecycleOwner(), this.stateObserver);
        // Built from the application context, so the dispatcher keeps no reference to the
        // activity.
        this.requirementRequestDispatcher = new RequirementRequestDispatcher(this.requireContext().getApplicationContext());
        this.title = (TextView) view.findViewById(R.id.pairing_rationale_title);
        this.description = (TextView) view.findViewById(R.id.pairing_rationale_sub_title);
        this.image = (ImageView) view.findViewById(R.id.pairing_rationale_reader_image);
        this.button = (Button) view.findViewById(R.id.pairing_rationale_button);
        this.video = (VideoView) view.findViewById(R.id.pairing_rationale_reader_video);
        this.background = (ImageView) view.findViewById(R.id.pairing_rationale_reader_background);
        VideoView videoView = this.video;
        if (videoView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
        }
        videoView.setVideoURI(Uri.parse(("android.resource://" + this.requireContext().getPackageName()) + "/" + R.raw.zalsavel_login_quick_payment));
        VideoView videoView1 = this.video;
        if (videoView1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
        }
        // Places the video surface above the window so it is not hidden behind the other views.
        videoView1.setZOrderOnTop(true);

        VideoView videoView2 = this.video;
        if (videoView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
        }
        // The clip restarts on its own and begins as soon as it is prepared, with no further call
        // from this class.
        videoView2.setOnPreparedListener((MediaPlayer.OnPreparedListener) mediaPlayer -> {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        });

        view.findViewById(R.id.back_button)
                .setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        getViewModel().intent(ReadersSettingsViewModel.ViewIntent.Return.INSTANCE);
                    }
                });
    }

    /**
     * Keeps the current binding when its requirement is still denied and otherwise binds the first
     * one in the list. With LocationEnabled bound, a list of [BluetoothEnabled, LocationEnabled]
     * changes nothing, while [BluetoothEnabled] rebinds to Bluetooth. An empty list makes first
     * throw NoSuchElementException.
     */
    private final void onRequirementsDenied(List<? extends Requirement> requirements) {

        Requirement requirement = this.requirement;
        if (!(requirement != null ? requirements.contains(requirement) : false)) {
            Requirement selected = CollectionsKt.first(requirements);
            this.requirement = selected;
            int button;
            // The three system requirements share the platform OK label; only Authentication uses
            // the login label. Any other enum value throws.
            switch (selected) {
                case BluetoothEnabled:
                    button = android.R.string.ok;
                    break;
                case LocationEnabled:
                    button = android.R.string.ok;
                    break;
                case FineLocationPermission:
                    button = android.R.string.ok;
                    break;
                case Authentication:
                    button = R.string.login_button;
                    break;
                default: throw new NoWhenBranchMatchedException();
            }

            // Null marks the case with no icon; the image is then hidden further down.
            Integer icon;
            switch (selected) {
                case BluetoothEnabled:
                    icon = R.drawable.requirement_bluetooth_icon;
                    break;
                case LocationEnabled:
                    icon = R.drawable.requirement_location_icon;
                    break;
                case FineLocationPermission:
                    icon = R.drawable.requirement_location_icon;
                    break;
                case Authentication:
                    icon = null;
                    break;
                default: throw new NoWhenBranchMatchedException();
            }

            int title;
            switch (selected) {
                case BluetoothEnabled:
                    title = R.string.permission_bluetooth_rationale_title;
                    break;
                case LocationEnabled:
                    title = R.string.permission_location_rationale_title;
                    break;
                case FineLocationPermission:
                    title = R.string.permission_location_rationale_title;
                    break;
                case Authentication:
                    title = R.string.login_title;
                    break;
                default: throw new NoWhenBranchMatchedException();
            }

            int description;
            switch (selected) {
                case BluetoothEnabled:
                    description = R.string.permission_bluetooth_rationale_description;
                    break;
                case LocationEnabled:
                    description = R.string.permission_location_rationale_description;
                    break;
                case FineLocationPermission:
                    description = R.string.permission_location_rationale_description;
                    break;
                case Authentication:
                    description = R.string.login_subtitle;
                    break;
                default: throw new NoWhenBranchMatchedException();
            }

            // Authentication shows the looping video in place of the background; all others show
            // the background and hide the video. INVISIBLE keeps the layout space of the hidden
            // view.
            if (selected == Requirement.Authentication) {
                VideoView videoView = this.video;
                if (videoView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("video");
                }
                videoView.setVisibility(View.VISIBLE);
                ImageView backgroundView = this.background;
                if (backgroundView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("background");
                }
                backgroundView.setVisibility(View.INVISIBLE);
            }
            else {
                VideoView videoView = this.video;
                if (videoView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("video");
                }
                videoView.setVisibility(View.INVISIBLE);
                ImageView backgroundView = this.background;
                if (backgroundView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("background");
                }
                backgroundView.setVisibility(View.VISIBLE);
            }
            if (icon != null) {
                ImageView imageView = this.image;
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("image");
                }
                imageView.setVisibility(View.VISIBLE);
                ImageView imageView1 = this.image;
                if (imageView1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("image");
                }
                imageView1.setImageResource(icon.intValue());
            }
            else {
                ImageView imageView = this.image;
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("image");
                }
                imageView.setVisibility(View.INVISIBLE);
            }
            TextView titleView = this.title;
            if (titleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("title");
            }
            titleView.setText(title);

            TextView descriptionView = this.description;
            if (descriptionView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("description");
            }
            descriptionView.setText(description);

            Button buttonView = this.button;
            if (buttonView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("button");
            }
            buttonView.setText(button);

            Button buttonView1 = this.button;
            if (buttonView1 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("button");
            }
            // Replaced on each rebind and captures the selected requirement, so a tap requests
            // whatever is shown at that time. The dispatcher is read when the tap happens, not
            // when the listener is set.
            buttonView1.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    RequirementRequestDispatcher dispatcher = access$getRequirementRequestDispatcher$p(RationaleFragment.this);
                    RationaleFragment fragment = RationaleFragment.this;
                    Fragment target = fragment;
                    Requirement requested = selected;
                    dispatcher.request(target, requested);
                }
            });

            // Reached only when a rebind happens, so a repeated state for the same requirement
            // does not start the transition again.
            this.startPostponedEnterTransition();
        }
    }

    /**
     * Permission results must reach the dispatcher because it sent the request through this
     * fragment. It throws if no view was ever created.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RequirementRequestDispatcher dispatcher = this.requirementRequestDispatcher;
        if (dispatcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("requirementRequestDispatcher");
        }

        dispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The first call creates or fetches the view model from the activity's store; later calls
     * return the same instance.
     */
    private final CardReadersViewModel getViewModel() {
        Lazy lazy = this.viewModelDelegate;
        KProperty property = delegatedProperties[0];
        return (CardReadersViewModel) lazy.getValue();
    }

    public static final class Companion {
        /**
         * Takes no arguments; the content comes entirely from the shared view model state.
         */
        public final Fragment newInstance() {
            return new RationaleFragment();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}

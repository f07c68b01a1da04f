/*
 * Explains a requirement the payment still lacks (Bluetooth, location or a login) and offers a
 * button to request it. onViewCreated sets up the views, a looping video and a
 * RequirementRequestDispatcher. Each RequirementsDenied state then picks the requirement to show,
 * fills the title, description, icon and button text, and switches between the video and the
 * background image. The requirement field links successive states, so the screen stays on one
 * requirement until a state no longer lists it. The button and onRequestPermissionsResult both go
 * through the same dispatcher: one sends the request, the other hands back the permission results.
 */
package com.zalsavel.payments.android.ui.payment;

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

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.RequirementRequestDispatcher;

import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class RationaleFragment extends PaymentFragment {
    private TextView title;
    private TextView description;
    private ImageView image;
    private Button button;
    private VideoView video;
    /**
     * Requirement currently on screen; it is null until the first RequirementsDenied state.
     */
    private Requirement requirement;
    private ImageView background;
    /**
     * Created per view in onViewCreated and shared by the button listener and
     * onRequestPermissionsResult.
     */
    private RequirementRequestDispatcher requirementRequestDispatcher;
    public static final Factory Factory = new Factory(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.postponeEnterTransition(1, TimeUnit.SECONDS);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_rationale, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built on the application context rather than on the fragment's own context.
        this.requirementRequestDispatcher = new RequirementRequestDispatcher(this.requireContext().getApplicationContext());
        this.title = (TextView)view.findViewById(R.id.payment_rationale_title);
        this.description = (TextView)view.findViewById(R.id.payment_rationale_sub_title);
        this.image = (ImageView)view.findViewById(R.id.payment_rationale_reader_image);
        this.button = (Button)view.findViewById(R.id.payment_rationale_button);
        this.video = (VideoView)view.findViewById(R.id.payment_rationale_reader_video);
        this.background = (ImageView)view.findViewById(R.id.payment_rationale_reader_background);
        VideoView videoView = this.video;
        if (videoView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
        }

        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video is read from the app's own resources.
        videoView.setVideoURI(Uri.parse("android.resource://" + this.requireContext().getPackageName() + "/" + R.raw.zalsavel_login_quick_payment));
        videoView = this.video;
        if (videoView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
        }

        // VideoView draws on a separate surface, and placing that surface on top keeps the video
        // visible above the window content.
        videoView.setZOrderOnTop(true);
        videoView = this.video;
        if (videoView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
        }

        // Looping is set on the player once it is prepared, so the video repeats for as long as it
        // plays.
        videoView.setOnPreparedListener((MediaPlayer mediaPlayer) -> mediaPlayer.setLooping(true));
        View backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                RationaleFragment.this.viewIntent((PaymentViewModel.ViewIntent)PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        VideoView videoView = this.video;
        if (videoView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("video");
        }

        // Stops the video and releases its player together with the view.
        videoView.stopPlayback();
    }

    @Override
    protected void onRequirementsDenied(final PaymentViewModel.State.RequirementsDenied state) {

        // Keep the current rationale while its requirement is still denied
        Requirement oldRequirement = this.requirement;
        if (oldRequirement != null && state.getRequirements().contains(oldRequirement)) {
            return;
        }
        // Otherwise the first listed requirement is shown; CollectionsKt.first throws
        // NoSuchElementException for an empty list. Example: with nothing on screen and
        // [BluetoothEnabled, FineLocationPermission] denied, BluetoothEnabled is chosen. A later
        // state of [FineLocationPermission] no longer contains it, so the screen moves to
        // FineLocationPermission.
        final Requirement newRequirement = this.requirement = CollectionsKt.first(state.getRequirements());
        int buttonText;
        // Only Authentication gets the login label; every other requirement uses the platform OK
        // string.
        switch (newRequirement) {
            case Authentication:
                buttonText = R.string.login_button;
                break;
            default:
                buttonText = android.R.string.ok;
        }

        Integer icon;
        // Both location requirements share one icon, title and description, and Authentication has
        // no icon. Any requirement outside these four throws NoWhenBranchMatchedException in this
        // switch and the next two.
        switch (newRequirement ) {
            case LocationEnabled:
                icon = R.drawable.requirement_location_icon;
                break;
            case FineLocationPermission:
                icon = R.drawable.requirement_location_icon;
                break;
            case BluetoothEnabled:
                icon = R.drawable.requirement_bluetooth_icon;
                break;
            case Authentication:
                icon = null;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        int title;
        switch (newRequirement ) {
            case LocationEnabled:
                title = R.string.permission_location_rationale_title;
                break;
            case FineLocationPermission:
                title = R.string.permission_location_rationale_title;
                break;
            case BluetoothEnabled:
                title = R.string.permission_bluetooth_rationale_title;
                break;
            case Authentication:
                title = R.string.login_title;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        int description;
        switch (newRequirement ) {
            case LocationEnabled:
                description = R.string.permission_location_rationale_description;
                break;
            case FineLocationPermission:
                description = R.string.permission_location_rationale_description;
                break;
            case BluetoothEnabled:
                description = R.string.permission_bluetooth_rationale_description;
                break;
            case Authentication:
                description = R.string.login_subtitle;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // For Authentication, the looping video is shown and started in place of the background
        // image. For the other requirements, the video is hidden and the background is shown.
        if (newRequirement == Requirement.Authentication) {
            VideoView videoView = this.video;
            if (videoView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("video");
            }

            videoView.setVisibility(View.VISIBLE);
            videoView.start();
            ImageView backgroundView = this.background;
            if (backgroundView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("background");
            }

            backgroundView.setVisibility(View.INVISIBLE);
        } else {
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

        // With no icon, the image is made INVISIBLE, so it still keeps its space in the layout.
        if (icon != null) {
            ImageView imageView = this.image;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("image");
            }

            imageView.setVisibility(View.VISIBLE);
            imageView = this.image;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("image");
            }

            imageView.setImageResource(icon.intValue());
        } else {
            ImageView imageView = this.image;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("image");
            }

            imageView.setVisibility(View.INVISIBLE);
        }

        TextView textView = this.title;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
        }

        textView.setText(title);
        textView = this.description;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("description");
        }

        textView.setText(description);
        Button buttonView = this.button;
        if (buttonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("button");
        }

        buttonView.setText(buttonText);
        buttonView = this.button;
        if (buttonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("button");
        }

        // The listener captures newRequirement, so a click requests the requirement that was on
        // screen when the listener was set. The next new requirement replaces the listener.
        buttonView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                RationaleFragment.this.requirementRequestDispatcher.request((Fragment)RationaleFragment.this, newRequirement);
            }
        });
        // Reached only when a new requirement is shown; the early return above skips it.
        this.startPostponedEnterTransition();
    }

    /**
     * Permission results are passed on to the dispatcher, which made its requests through this
     * fragment.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RequirementRequestDispatcher dispatcher = this.requirementRequestDispatcher;
        if (dispatcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("requirementRequestDispatcher");
        }

        dispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Creates a new RationaleFragment on each invoke.
     */
    public static final class Factory implements Function0<RationaleFragment> {
        public RationaleFragment invoke() {
            return new RationaleFragment();
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

    }


}

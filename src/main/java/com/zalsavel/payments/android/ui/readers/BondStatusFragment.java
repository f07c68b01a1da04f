/*
 * Shows the result of bonding a card reader, either success or one of three failure titles, taken
 * from the view model it shares with the hosting activity. The state observer renders BondSuccess
 * or BondFailed into the toolbar, image and title, starts the postponed enter transition, and arms
 * a delayed HIDE_DELAY message on a Handler. When that message arrives, onMessage backs out of the
 * screen. Any other state cancels the pending message, and so does destroying the view, so the
 * screen only closes itself while a result is still on display.
 */
package com.zalsavel.payments.android.ui.readers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Observer;
import androidx.transition.TransitionInflater;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.readers.core.resources.ReaderResources;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;

public final class BondStatusFragment extends Fragment {
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(BondStatusFragment.class), "viewModel",
            "getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))};
    public static final Companion Companion = new Companion(null);
    // Message that closes the screen once the bonding status has been shown
    private static final int HIDE_DELAY = 101010;
    /**
     * Assigned in onViewCreated; the observer writes into these views, so they must be set before
     * it delivers.
     */
    private ImageView statusImage;
    private TextView titleText;
    private Toolbar toolbar;
    private final Lazy viewModel$delegate;
    /**
     * Created in the constructor without a Looper, so it uses the looper of the thread that
     * constructs the fragment; in this class it only carries HIDE_DELAY messages.
     */
    private final Handler handler;
    private final Observer<ReadersSettingsViewModel.State> observer;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Fragment newInstance() {
            return new BondStatusFragment();
        }
    }

    public BondStatusFragment() {
        // The view model is shared with the hosting activity
        final class ActivityProducer extends Lambda<FragmentActivity> implements Function0<FragmentActivity> {
            ActivityProducer() {
                super(0);
            }

            @Override
            public FragmentActivity invoke() {
                return BondStatusFragment.this.requireActivity();
            }
        }
        Function0<FragmentActivity> activityProducer = new ActivityProducer();
        this.viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this,
                Reflection.getOrCreateKotlinClass(CardReadersViewModel.class),
                new BondStatusViewModelStore(activityProducer), null);

        // Bound reference to onMessage with this fragment as receiver, wrapped by
        // MessageCallbackAdapter and given to the Handler, so the Handler's messages reach
        // onMessage.
        final class MessageReference extends FunctionReference implements kotlin.jvm.functions.Function1 {
            MessageReference(BondStatusFragment fragment) {
                super(1, fragment);
            }

            @Override
            public Object invoke(Object message) {
                return ((BondStatusFragment) receiver).onMessage((Message) message);
            }

            @Override
            public String getName() {
                return "onMessage";
            }

            @Override
            public KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(BondStatusFragment.class);
            }

            @Override
            public String getSignature() {
                return "onMessage(Landroid/os/Message;)Z";
            }
        }
        this.handler = new Handler(new MessageCallbackAdapter(new MessageReference(this)));

        // Every state other than the two results, SelectModel included, counts as not ready and
        // cancels the pending close.
        this.observer = new Observer<ReadersSettingsViewModel.State>() {
            @Override
            public void onChanged(ReadersSettingsViewModel.State state) {
                if (state instanceof ReadersSettingsViewModel.State.BondSuccess) {
                    BondStatusFragment.this.onBondSuccess((ReadersSettingsViewModel.State.BondSuccess) state);
                } else if (state instanceof ReadersSettingsViewModel.State.BondFailed) {
                    BondStatusFragment.this.onBondFailed((ReadersSettingsViewModel.State.BondFailed) state);
                } else {
                    BondStatusFragment.this.onNotReady();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the transition exists before the view is created; onViewCreated then
        // postpones it.
        setEnterTransition(TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.pairing_bonding_status_enter_animation));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pairing_fragment_bonding_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds the enter transition until a result is rendered; if neither result state arrives,
        // it starts after one second anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS);
        this.titleText = (TextView) view.findViewById(R.id.pairing_bonding_status_title);
        this.statusImage = (ImageView) view.findViewById(R.id.pairing_bonding_status_image);
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        Toolbar toolbar = this.toolbar;
        // The navigation icon acts like the system back button and does nothing once the fragment
        // is detached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = BondStatusFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        // Registered after the views are found because the observer writes to them; binding it to
        // the view lifecycle stops delivery after onDestroyView.
        StateExtKt.toLiveData(getViewModel().getState()).observe(getViewLifecycleOwner(), this.observer);
    }

    private final void onBondSuccess(ReadersSettingsViewModel.State.BondSuccess bondSuccess) {
        // Resources come from the bonded reader's own model and color in the success info.
        ReaderResources readerResources = ReaderResourcesKt.toReaderResources(bondSuccess.getInfo().getModel(), bondSuccess.getInfo().getColor());
        Toolbar toolbar = this.toolbar;
        toolbar.setTitle(readerResources.getTextModelName());
        ImageView imageView = this.statusImage;
        imageView.setImageResource(R.drawable.pairing_bonding_success_check);
        TextView textView = this.titleText;
        textView.setText(R.string.pairing_bonding_success_title);
        TextView textView2 = this.titleText;
        // Posted to the title view, so the transition starts on a later pass of the main loop
        // after the new title and image are set.
        textView2.post(new Runnable() {
            @Override
            public void run() {
                BondStatusFragment.this.startPostponedEnterTransition();
            }
        });
        // Only the first result arms the close, and a repeated or changed result keeps the
        // original deadline instead of pushing it back; the delay in milliseconds comes from an
        // integer resource.
        if (!this.handler.hasMessages(HIDE_DELAY)) {
            long delay = (long) getResources().getInteger(R.integer.pairing_bonding_status_timeout_duration);
            Handler handler = this.handler;
            handler.sendMessageDelayed(handler.obtainMessage(HIDE_DELAY), delay);
        }
    }

    private final void onBondFailed(ReadersSettingsViewModel.State.BondFailed bondFailed) {
        int titleRes;
        // Two errors get their own titles, and every other error value falls back to the
        // connection-problem title.
        switch (bondFailed.getError()) {
            case CodeRejected:
                titleRes = R.string.pairing_bonding_failed_code_rejected;
                break;
            case ConfirmCodeTimeout:
                titleRes = R.string.pairing_bonding_failed_session_timeout;
                break;
            default:
                titleRes = R.string.pairing_bonding_failed_connection_problem;
                break;
        }
        // Uses the model from the state but the color of the device that failed.
        ReaderResources readerResources = ReaderResourcesKt.toReaderResources(bondFailed.getModel(), bondFailed.getDevice().getColor());
        Toolbar toolbar = this.toolbar;
        toolbar.setTitle(readerResources.getTextModelName());
        ImageView imageView = this.statusImage;
        imageView.setImageResource(R.drawable.pairing_bonding_failed_cross);
        TextView textView = this.titleText;
        textView.setText(titleRes);
        TextView textView2 = this.titleText;
        textView2.post(new Runnable() {
            @Override
            public void run() {
                BondStatusFragment.this.startPostponedEnterTransition();
            }
        });
        // Same rule as on success: a close that is already pending is kept and not rescheduled.
        if (!this.handler.hasMessages(HIDE_DELAY)) {
            long delay = (long) getResources().getInteger(R.integer.pairing_bonding_status_timeout_duration);
            Handler handler = this.handler;
            handler.sendMessageDelayed(handler.obtainMessage(HIDE_DELAY), delay);
        }
    }

    private final void onNotReady() {
        // Cancels any pending close, so the screen does not back out after the view model has left
        // the result state.
        this.handler.removeMessages(HIDE_DELAY);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the delayed message from pressing back after the view is gone, since the Handler
        // lives as long as the fragment.
        this.handler.removeMessages(HIDE_DELAY);
    }

    /**
     * Returns true for every message, so the Handler treats each one as handled; only HIDE_DELAY
     * navigates back, and not when the fragment has no activity.
     */
    private final boolean onMessage(Message message) {
        if (message.what == HIDE_DELAY) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
        return true;
    }

    /**
     * Creates or fetches the activity-scoped view model on first use; requireActivity throws if
     * the fragment is detached at that moment.
     */
    private final CardReadersViewModel getViewModel() {
        Lazy delegate = this.viewModel$delegate;
        KProperty property = $$delegatedProperties[0];
        return (CardReadersViewModel) delegate.getValue();
    }
}

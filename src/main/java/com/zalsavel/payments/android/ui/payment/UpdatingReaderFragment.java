/*
 * Shows a payment screen while a card reader updates, with the reader image, a progress bar, a
 * status line and optional alternate-payment controls. Each of the three state hooks inherited
 * from PaymentFragment (updating, update failed, rebooting) rewrites every one of these views, so
 * the screen is fully defined by the last state applied. The alternate-payment flag is read from
 * the hosting activity's intent in onViewCreated, before any state hook runs. Every hook ends by
 * starting the enter transition that onCreate postponed. Both the back button and the
 * alternate-payments button send the same Cancel intent to the view model.
 */
package com.zalsavel.payments.android.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UpdatingReaderFragment extends PaymentFragment {
    /**
     * Stateless creator; it is built through the marker constructor with a null argument, and each
     * invoke returns a new fragment.
     */
    public static final Factory Factory = new Factory(null);
    private TextView progressText;
    private ProgressBar progressBar;
    private ImageView readerImage;
    private TextView statusText;
    private View alternatePaymentsButton;
    private View alternatePaymentsLabel;
    /**
     * Defaults to false when the intent has no such extra; it decides, in each state hook, whether
     * the alternate-payments button and its label are shown.
     */
    private boolean hasAlternatePaymentMethods;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from animating in until a state hook has filled the views; after one
        // second the transition starts anyway, even if no state has arrived.
        postponeEnterTransition(1L, TimeUnit.SECONDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_updating_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readerImage = view.findViewById(R.id.payment_updating_reader_image);
        progressBar = view.findViewById(R.id.payment_updating_progress);
        progressText = view.findViewById(R.id.payment_updating_progress_value);
        statusText = view.findViewById(R.id.payment_updating_status_text);
        alternatePaymentsLabel = view.findViewById(R.id.payment_updating_hint);
        alternatePaymentsButton = view.findViewById(R.id.payment_updating_alternate_payments);
        // Choosing an alternate payment cancels this flow, exactly like the back button below.
        alternatePaymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                viewIntent(PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                viewIntent(PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });
        // The fragment is attached by this point, so requireActivity returns the host instead of
        // throwing.
        android.content.Intent intent = requireActivity().getIntent();
        hasAlternatePaymentMethods = intent.getBooleanExtra("CardPaymentActivity::Request::HasAlternatePaymentMethods", false);
    }

    @Override
    protected void onReaderUpdating(PaymentViewModel.State.ReaderUpdating state) {
        // The image depends on both the model and the color of the reader being updated.
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(),
                state.getCardReaderInfo().getColor()).getImage());
        // The bar must be switched back to determinate mode, because the failed or rebooting state
        // may have left it indeterminate and a progress value would then not be shown.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(state.getProgress());
        setTint(progressBar, R.color.brandLilac);
        // The percentage string resource is filled with the same value the bar shows, so the label
        // and the bar always agree.
        progressText.setText(getString(R.string.percentage, state.getProgress()));
        progressText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.reader_update_payment_description);
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary));
        if (hasAlternatePaymentMethods) {
            alternatePaymentsButton.setVisibility(View.VISIBLE);
            alternatePaymentsLabel.setVisibility(View.VISIBLE);
        } else {
            alternatePaymentsButton.setVisibility(View.GONE);
            alternatePaymentsLabel.setVisibility(View.GONE);
        }
        // Ends the postponement begun in onCreate, now that the views hold real state.
        startPostponedEnterTransition();
    }

    @Override
    protected void onUpdateFailed(PaymentViewModel.State.UpdateFailed state) {
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(),
                state.getCardReaderInfo().getColor()).getImage());
        // An indeterminate bar tinted with a background color, next to error-colored text, marks
        // the failure. The progress value is reset so no percentage is kept.
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        setTint(progressBar, R.color.backgroundGroupedSecondary);
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift between
        // states.
        progressText.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.reader_update_fail_subtitle_network);
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textError));
        if (hasAlternatePaymentMethods) {
            alternatePaymentsButton.setVisibility(View.VISIBLE);
            alternatePaymentsLabel.setVisibility(View.VISIBLE);
        } else {
            alternatePaymentsButton.setVisibility(View.GONE);
            alternatePaymentsLabel.setVisibility(View.GONE);
        }
        startPostponedEnterTransition();
    }

    @Override
    protected void onReaderRebooting(PaymentViewModel.State.ReaderRebooting state) {
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(),
                state.getCardReaderInfo().getColor()).getImage());
        // Rebooting has no measurable progress, so the bar spins indeterminately in the brand tint
        // and the percentage is hidden.
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        setTint(progressBar, R.color.brandLilac);
        progressText.setVisibility(View.INVISIBLE);
        statusText.setText(R.string.reader_update_reader_restarting);
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.textSecondary));
        if (hasAlternatePaymentMethods) {
            alternatePaymentsButton.setVisibility(View.VISIBLE);
            alternatePaymentsLabel.setVisibility(View.VISIBLE);
        } else {
            alternatePaymentsButton.setVisibility(View.GONE);
            alternatePaymentsLabel.setVisibility(View.GONE);
        }
        startPostponedEnterTransition();
    }

    /**
     * Tints both the determinate and indeterminate drawables of the bar with a color resource, and
     * skips the work when the stored tag already holds that resource id. For example, the first
     * call with brandLilac finds a null tag and tints; a second call with brandLilac returns
     * early, because the boxed tag equals the boxed int.
     */
    private final void setTint(ProgressBar bar, int
            tint) {
        // The applied color resource is kept as a tag so the same tint is not applied twice
        if (Intrinsics.areEqual(bar.getTag(R.id.progress_bar_tint_color), tint)) {
            return;
        }
        android.content.Context context = bar.getContext();
        // The resource is resolved against the bar's own context, so its theme applies.
        int color = ContextCompat.getColor(context, tint);
        android.graphics.drawable.Drawable progressDrawable = DrawableCompat
                .wrap(
                        bar
                                .getProgressDrawable());
        android.graphics.drawable.Drawable indeterminateDrawable = DrawableCompat
                .wrap(
                        bar
                                .getIndeterminateDrawable());
        // Both drawables are tinted, so the color holds whichever mode the bar is in when it is
        // drawn.
        DrawableCompat.setTint(progressDrawable, color);
        DrawableCompat.setTint(indeterminateDrawable, color);
        bar.setTag(
                R.id.progress_bar_tint_color,
                tint);
    }

    /**
     * A Kotlin Function0 that supplies a new fragment on each invoke. The public marker
     * constructor only forwards to the private one.
     */
    public static final class Factory implements Function0<UpdatingReaderFragment> {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public UpdatingReaderFragment invoke() {
            return new UpdatingReaderFragment();
        }
    }
}

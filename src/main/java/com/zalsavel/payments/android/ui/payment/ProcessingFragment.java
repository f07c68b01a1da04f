/*
 * Shows the authorizing step of a payment: the reader picture, the formatted amount, an optional
 * installments line and a spinning progress indicator. onCreate postpones the enter transition for
 * up to one second. onViewCreated finds the views and builds the progress drawable. Each
 * Authorizing state then fills the views, starts the spinner and releases the transition. The
 * spinner is stopped in both onDestroyView and onDetaching, so it does not keep animating once the
 * screen goes away.
 */
package com.zalsavel.payments.android.ui.payment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class ProcessingFragment extends PaymentFragment {

    public static final Factory Factory = new Factory(null);

    private ImageView readerImage;

    private TextView viewAmount;

    private TextView installmentsOptionView;

    /**
     * Built in onViewCreated; started only by onAuthorizing, and stopped by onDestroyView and
     * onDetaching.
     */
    private CircularProgressDrawable progressDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.postponeEnterTransition(1, TimeUnit.SECONDS);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_processing, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.readerImage = (ImageView)view.findViewById(R.id.payment_processing_reader_image);
        this.viewAmount = (TextView)view.findViewById(R.id.payment_processing_amount);
        this.installmentsOptionView = (TextView)view.findViewById(R.id.payment_processing_installment_option);
        // The spinner is built once per view, with its stroke width taken from resources and a
        // single colour, so every turn uses that same colour. It stays idle until onAuthorizing
        // starts it.
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(this.requireContext());
        progressDrawable.setStrokeWidth(this.getResources().getDimension(R.dimen.card_reading_progress_stroke));
        progressDrawable.setColorSchemeColors(new int[]{ResourcesCompat.getColor(this.getResources(), R.color.actionPrimaryBackgroundDefault, null)});
        this.progressDrawable = progressDrawable;
        // The progress image only displays the drawable; starting and stopping are always done
        // through the field.
        ImageView progressImage = view.findViewById(R.id.payment_processing_progress);
        CircularProgressDrawable currentDrawable = this.progressDrawable;
        if (currentDrawable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressDrawable");
        }

        progressImage.setImageDrawable((Drawable)currentDrawable);

    }


    /**
     * Stops the spinner when the view is torn down. The field keeps pointing at this drawable
     * until the next onViewCreated builds a new one.
     */
    public void onDestroyView() {
        super.onDestroyView();
        CircularProgressDrawable progressDrawable = this.progressDrawable;
        if (progressDrawable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressDrawable");
        }

        progressDrawable.stop();
    }

    @Override
    protected void onAuthorizing(PaymentViewModel.State.Authorizing state) {

        ImageView readerImage = this.readerImage;
        if (readerImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(), state.getCardReaderInfo().getColor()).getImage());
        TextView amountView = this.viewAmount;
        if (amountView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewAmount");
        }

        // The amount text is built from the currency and the amount of the state's payment info
        // together.
        amountView.setText(FormatterKt.formatCurrency(state.getInfo().getCurrency(), state.getInfo().getAmount()));
        CircularProgressDrawable progressDrawable = this.progressDrawable;
        if (progressDrawable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressDrawable");
        }

        progressDrawable.start();

        // A null result hides the option view with GONE, so it takes no layout space. Any other
        // result is shown as the view's text and made visible.
        String formatInstallments = formatInstallments(state.getInfo());
        if (formatInstallments != null) {
            TextView optionView = this.installmentsOptionView;
            if (optionView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("installmentsOptionView");
            }

            optionView.setText(formatInstallments);
            optionView = this.installmentsOptionView;
            if (optionView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("installmentsOptionView");
            }

            optionView.setVisibility(View.VISIBLE);
        } else {
            TextView optionView = this.installmentsOptionView;
            if (optionView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("installmentsOptionView");
            }

            optionView.setVisibility(View.GONE);
        }

        // Called last, so the postponed transition runs with the amount, installments line and
        // spinner already set.
        this.startPostponedEnterTransition();
    }

    @Override
    public void onDetaching() {
        // Stops the spinner at this point as well as in onDestroyView.
        super.onDetaching();
        CircularProgressDrawable progressDrawable = this.progressDrawable;
        if (progressDrawable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressDrawable");
        }

        progressDrawable.stop();
    }

    public int currentReaderBackground() {
        return 5;
    }

    /**
     * Creates a new ProcessingFragment on each invoke.
     */
    public static final class Factory implements Function0<ProcessingFragment> {
        public ProcessingFragment invoke() {
            return new ProcessingFragment();
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

    }
}

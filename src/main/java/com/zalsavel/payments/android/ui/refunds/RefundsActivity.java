/*
 * Shows a pending card refund (refund amount against the original payment, optional tax, date,
 * masked card, receipt number), lets the user confirm it, and reports the outcome to the caller as
 * an activity result. Callers build the launching Intent with IntentBuilder, and the private
 * getters read those extras back, treating -1 and Integer.MIN_VALUE as "absent". Lifecycle events
 * and confirm clicks go to RefundsViewModel as view intents. Its State LiveData drives the
 * observer, which toggles the confirm button, blocks back while refunding, and on failure or
 * completion stores a result and finishes. A Canceled result is stored first in onCreate, so
 * leaving any other way still returns a payload.
 */
package com.zalsavel.payments.android.ui.refunds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zalsavel.payments.android.models.refunds.PaymentRefundsViewModel;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.payment.refunds.CardPaymentPayload;
import com.zalsavel.payments.android.payment.refunds.RefundInfo;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.DingbatzUtilsKt;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import java.text.DateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.regex.Matcher;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;

public final class RefundsActivity extends AppCompatActivity {
    /**
     * Both IntentBuilder.build and the private getters below use these keys, so a key and its
     * reader must change together.
     */
    public final static String REQUEST_EXTRA_RECEIPT_NUMBER = "RefundsActivity::Request::ReceiptNumber";
    public final static String REQUEST_EXTRA_REFUND_INFO = "RefundsActivity::Request::CardPayment";
    public final static String REQUEST_EXTRA_TAX_AMOUNT = "RefundsActivity::Request::TaxAmount";
    public final static String REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR = "RefundsActivity::Request::VerifyToolbarColor";

    public final static String RESULT_EXTRA_REQUEST = "RefundsActivity::Result::Request";
    public final static String RESULT_EXTRA_PAYLOAD = "RefundsActivity::Result::Payload";

    private RefundInfo getRefundInfo() {
        // Each call reads the extra from the launching intent again; nothing is cached. A launch
        // without this extra throws here during onCreate.
        RefundInfo cardPayment = getIntent().getParcelableExtra(REQUEST_EXTRA_REFUND_INFO);

        if (cardPayment == null) {
            throw new IllegalArgumentException("Card payment must be specified");
        }

        return cardPayment;
    }

    private Long getTaxAmount() {
        // -1 is the "no tax" marker written by build(), so a real tax of -1 cannot be passed and
        // would hide the tax rows.
        long amount = getIntent().getLongExtra(REQUEST_EXTRA_TAX_AMOUNT, -1);
        return ((amount == -1) ? null : amount);
    }

    private String getReceiptNumber() {
        return getIntent().getStringExtra(REQUEST_EXTRA_RECEIPT_NUMBER);
    }

    private Integer getVerifyToolbarColor() {
        // Integer.MIN_VALUE matches the builder's default, so an unset color reaches the Confirm
        // intent as null.
        int colorValue = getIntent().getIntExtra(REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR, Integer.MIN_VALUE);
        return ((colorValue == Integer.MIN_VALUE) ? null : colorValue);
    }

    /**
     * Fluent builder: each setter stores a value and returns this, and build() validates the
     * values and packs them into a RefundsActivity intent.
     */
    public final static class IntentBuilder {
        private final Context context;

        private CardPaymentPayload cardPayment;
        private TransactionReference reference;
        /**
         * Boxed so that "not set" is distinct from zero; build() then falls back to the full
         * payment amount.
         */
        private Long refundAmount;
        private Long taxAmount;
        private String receiptNumber;
        private int verifyToolbarColor = Integer.MIN_VALUE; // Integer.MIN_VALUE marks that no color was set


        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder cardPayment(CardPaymentPayload cardPayment) {
            this.cardPayment = cardPayment;
            return this;
        }

        public IntentBuilder reference(TransactionReference reference) {
            this.reference = reference;
            return this;
        }

        public IntentBuilder refundAmount(long refundAmount) {
            this.refundAmount = refundAmount;
            return this;
        }

        public IntentBuilder taxAmount(long taxAmount) {
            this.taxAmount = taxAmount;
            return this;
        }

        public IntentBuilder receiptNumber(String receiptNumber) {
            this.receiptNumber = receiptNumber;
            return this;
        }

        public IntentBuilder toolbarColor(int toolbarColor) {
            this.verifyToolbarColor = toolbarColor;
            return this;
        }

        /**
         * Requires cardPayment and reference and throws otherwise. Example: a payment of 2500 with
         * no refundAmount gives a RefundInfo amount of 2500, while refundAmount(1000) gives 1000.
         * A null receiptNumber is still written; getStringExtra then returns null and the receipt
         * row is hidden.
         */
        public Intent build() {
            if (cardPayment == null) {
                throw new IllegalArgumentException("Card payment must be specified");
            }

            if (reference == null) {
                throw new IllegalArgumentException("Reference must be specified");
            }

            RefundInfo refundInfo = new RefundInfo.Builder(cardPayment)
                    .reference(reference)
                    .amount(((refundAmount != null) ? refundAmount : cardPayment.getAmount()))
                    .build();

            Intent intent = new Intent(context, RefundsActivity.class);
            intent.putExtra(REQUEST_EXTRA_REFUND_INFO, refundInfo);
            // Mixing Long and int in the ternary unboxes to long, so the long overload of putExtra
            // is chosen, which is what getLongExtra reads back.
            intent.putExtra(REQUEST_EXTRA_TAX_AMOUNT, (taxAmount != null) ? taxAmount : -1);
            intent.putExtra(REQUEST_EXTRA_RECEIPT_NUMBER, receiptNumber);
            intent.putExtra(REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR, verifyToolbarColor);
            return intent;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();

    // region - Observer

    private boolean isBackButtonEnabled;

    /**
     * Forwards every State emission from the view model to the screen handlers below.
     */
    private final Observer<PaymentRefundsViewModel.State> observer = new Observer<PaymentRefundsViewModel.State>() {
        @Override
        public void onChanged(PaymentRefundsViewModel.State state) {
            onStateChanged(state);
        }

        // A state matching none of the four branches leaves the button as it is, but it still
        // updates the back flag.
        private void onStateChanged(PaymentRefundsViewModel.State state) {
            if (state instanceof PaymentRefundsViewModel.State.WaitingConfirmation) {
                onWaitingConfirmation();
            } else if (state instanceof PaymentRefundsViewModel.State.Refunding) {
                onRefunding();
            } else if (state instanceof PaymentRefundsViewModel.State.Failed) {
                onFailed((PaymentRefundsViewModel.State.Failed) state);
            } else if (state instanceof PaymentRefundsViewModel.State.Completed) {
                onCompleted((PaymentRefundsViewModel.State.Completed) state);
            }

            // Only Refunding blocks back. The flag defaults to false, so back presses are also
            // ignored until the first state is delivered.
            isBackButtonEnabled = !(state instanceof PaymentRefundsViewModel.State.Refunding);
        }
    };

    // endregion

    // region - Lifecycle

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait lock comes from a boolean resource, so it can differ by resource qualifier,
        // such as screen size.
        if (getResources().getBoolean(R.bool.payment_is_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stored before anything else so that back or a system finish returns Canceled. Later
        // prepareResult calls replace it.
        prepareResult(new RefundResult.Canceled());
        setContentView(R.layout.refunds_activity);

        // These lookups must run before prepareHeader, prepareFooter and the observer, because all
        // of them dereference these fields.
        taxDescTextView = findViewById(R.id.refunds_tax);
        taxAmountTextView = findViewById(R.id.refunds_tax_amount);
        amountTextView = findViewById(R.id.refunds_amount);
        amountDescTextView = findViewById(R.id.refunds_amount_description);
        confirmRefundButton = findViewById(R.id.refunds_button_confirm);
        dateInfoContainer = findViewById(R.id.refunds_info_container_date);
        cardInfoContainer = findViewById(R.id.refunds_info_container_card);
        receiptInfoContainer = findViewById(R.id.refunds_info_container_receipt);
        toolbar = findViewById(R.id.toolbar);

        // Passes the refund amount and the original payment amount separately, so a partial refund
        // shows both.
        prepareHeader(getRefundInfo().getCardPayment().getCurrency(), getRefundInfo().getAmount(), getRefundInfo().getCardPayment().getAmount(), getTaxAmount());
        prepareFooter(getRefundInfo().getCardPayment().getDate(), getRefundInfo().getCardPayment().getCardLastDigits(), getRefundInfo().getCardPayment().getCardType(), getReceiptNumber());
        // The button stays disabled until the view model reports WaitingConfirmation.
        confirmRefundButton.setEnabled(false);

        confirmRefundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the activity and the optional toolbar color (null when no color was set)
                // along with the confirm request.
                getViewModel().viewIntent(new PaymentRefundsViewModel.ViewIntent.Confirm(RefundsActivity.this, getVerifyToolbarColor()));
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so the refunding guard also applies to the toolbar
                // arrow.
                onBackPressed();
            }
        });

        // Bound to this activity's lifecycle, so states are delivered only while it is started.
        getViewModel().getState().observe(this, observer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every onStart and paired with Stop in onStop, so the view model restarts after
        // each return from the background.
        getViewModel().viewIntent(new PaymentRefundsViewModel.ViewIntent.Start(getRefundInfo()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        getViewModel().viewIntent(PaymentRefundsViewModel.ViewIntent.Stop.INSTANCE);
    }

    @Override
    public void onBackPressed() {
        // Back presses are dropped while refunding or before any state arrives.
        if (isBackButtonEnabled) {
            super.onBackPressed();
        }
    }

    // endregion

    // region - Views

    private TextView taxDescTextView;
    private TextView taxAmountTextView;
    private TextView amountTextView;
    private TextView amountDescTextView;
    private Button confirmRefundButton;
    private View dateInfoContainer;
    private View cardInfoContainer;
    private View receiptInfoContainer;
    private Toolbar toolbar;

    /**
     * The description string holds %@ placeholders. replaceFirst fills the first with the bold
     * refund amount. Matcher.quoteReplacement is needed because replaceFirst treats $ and
     * backslash in the replacement specially, and currency text may contain $. replace then fills
     * every remaining %@ literally with the payment amount. Example: "Refund %@ of %@" with 10.00
     * and 25.00 becomes "Refund <b>10.00</b> of <b>25.00</b>", which HtmlCompat renders in bold.
     */
    private void prepareHeader(Currency currency, long amount, long paymentAmount, Long taxAmount) {
        CharSequence formattedAmount = FormatterKt.formatCurrency(currency, amount);
        CharSequence paymentFormattedAmount = FormatterKt.formatCurrency(currency, paymentAmount);

        amountTextView.setText(formattedAmount);
        amountDescTextView.setText(HtmlCompat.fromHtml(getString(R.string.refunds_amount_description).replaceFirst("%@", Matcher.quoteReplacement("<b>" + formattedAmount + "</b>")).replace("%@", "<b>" + paymentFormattedAmount + "</b>"), HtmlCompat.FROM_HTML_MODE_COMPACT));

        // Only null hides the tax rows; a tax of zero is still shown.
        if (taxAmount != null) {
            taxAmountTextView.setText(FormatterKt.formatCurrency(currency, taxAmount));
            taxAmountTextView.setVisibility(View.VISIBLE);
            taxDescTextView.setVisibility(View.VISIBLE);
        } else {
            taxAmountTextView.setVisibility(View.GONE);
            taxDescTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each of the three rows is shown only when its value is non-null. Example: with no date but
     * with card and receipt, the card row gets no divider and the receipt row does.
     */
    private void prepareFooter(Date refundDate, String cardLastDigits, String cardType, String receiptNumber) {
        // the first visible item hides its top divider
        boolean topDividerVisible = false;

        if (refundDate != null) {
            // Long date with short time, in the device's default locale and time zone.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            VectorDrawableCompat dateIcon = VectorDrawableCompat.create(getResources(), R.drawable.refunds_calendar, getTheme());
            String dateDesc = getString(R.string.refunds_date);
            String dateContent = dateFormat.format(refundDate);
            addInfoItem(dateInfoContainer, dateIcon, null, dateDesc, dateContent, topDividerVisible);

            topDividerVisible = true;
        } else {
            dateInfoContainer.setVisibility(View.GONE);
        }

        if (cardLastDigits != null) {
            VectorDrawableCompat cardNumberIcon = VectorDrawableCompat.create(getResources(), R.drawable.dingbatz_card_black_24dp, getTheme());
            // The card type maps to a drawable through getDingbatForCardType and appears as the
            // trailing icon.
            VectorDrawableCompat cardTypeIcon = VectorDrawableCompat.create(getResources(), DingbatzUtilsKt.getDingbatForCardType(cardType), getTheme());
            String cardDesc = getString(R.string.refunds_card);
            // Four bullet characters, a space and the digits, such as "•••• 4242".
            String cardContent = "\u2022\u2022\u2022\u2022 " + cardLastDigits;
            addInfoItem(cardInfoContainer, cardNumberIcon, cardTypeIcon, cardDesc, cardContent, topDividerVisible);

            topDividerVisible = true;
        } else {
            cardInfoContainer.setVisibility(View.GONE);
        }

        if (receiptNumber != null) {
            VectorDrawableCompat receiptIcon = VectorDrawableCompat.create(getResources(), R.drawable.dingbatz_receipt_black_24dp, getTheme());
            String receiptDesc = getString(R.string.refunds_receipt_number);
            String receiptContent = receiptNumber;
            // The receipt is the last row, so the divider flag is not updated afterwards.
            addInfoItem(receiptInfoContainer, receiptIcon, null, receiptDesc, receiptContent, topDividerVisible);
        } else {
            receiptInfoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The container must hold the item subviews with these ids. The end icon is hidden when null.
     * The divider uses INVISIBLE rather than GONE, so row height stays the same whether or not it
     * shows.
     */
    private void addInfoItem(View container, Drawable iconStart, Drawable iconEnd, String description, String content, boolean topDividerVisible) {
        ImageView start = container.findViewById(R.id.refunds_info_item_icon_start);
        ImageView end = container.findViewById(R.id.refunds_info_item_icon_end);
        TextView desc = container.findViewById(R.id.refunds_info_item_title);
        TextView text = container.findViewById(R.id.refunds_info_item_content);
        View topDivider = container.findViewById(R.id.refunds_info_item_top_divider);
        container.setVisibility(View.VISIBLE);
        desc.setText(description);
        text.setText(content);
        start.setImageDrawable(iconStart);
        end.setImageDrawable(iconEnd);
        end.setVisibility(iconEnd == null ? View.GONE : View.VISIBLE);
        topDivider.setVisibility(topDividerVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The result code is always RESULT_OK; the RefundResult payload carries the outcome. The
     * original request extras are echoed back so the caller can match the result to its request.
     */
    private void prepareResult(RefundResult result) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_REQUEST, getIntent().getExtras());
        intent.putExtra(RESULT_EXTRA_PAYLOAD, result);
        setResult(Activity.RESULT_OK, intent);
    }

    private void onCompleted(PaymentRefundsViewModel.State.Completed completed) {
        // The result is set before finish() so the caller receives Completed and not the earlier
        // Canceled.
        prepareResult(new RefundResult.Completed(completed.getPayload()));
        finish();
    }

    private void onFailed(PaymentRefundsViewModel.State.Failed failed) {
        // As with Completed, the Failed result replaces Canceled before the activity finishes.
        prepareResult(new RefundResult.Failed(failed.getReason()));
        finish();
    }

    private void onRefunding() {
        // Disabling the button during the refund stops repeated confirms.
        confirmRefundButton.setText(R.string.refunds_confirm_button_please_wait);
        confirmRefundButton.setEnabled(false);
    }

    private void onWaitingConfirmation() {
        confirmRefundButton.setText(R.string.refunds_confirm_button);
        confirmRefundButton.setEnabled(true);
    }

    // endregion

    // region - ViewModel

    private RefundsViewModel getViewModel() {
        // Resolved through the lazy delegate on first use, then the cached instance is returned.
        return viewModelDelegate.getValue();
    }

    /**
     * The supplier functions run only on the first getValue. The store is this activity's
     * ViewModelStore, so the view model outlives configuration changes. The factory needs the
     * Application and throws if it is accessed before the activity is attached.
     */
    private final Lazy<RefundsViewModel> viewModelDelegate = new ViewModelLazy<>(
            Reflection.getOrCreateKotlinClass(RefundsViewModel.class),
            new Function0<ViewModelStore>() {
                @Override
                public ViewModelStore invoke() {
                    ViewModelStore viewModelStore = getViewModelStore();

                    return viewModelStore;
                }
            },
            new Function0<ViewModelProvider.AndroidViewModelFactory>() {
                @Override
                public ViewModelProvider.AndroidViewModelFactory invoke() {
                    Application application = getApplication();

                    if (application != null) {
                        return ViewModelProvider.AndroidViewModelFactory.getInstance(application);
                    } else {
                        throw new IllegalArgumentException("ViewModel can be accessed only when Activity is attached");
                    }
                }
            });

    // endregion
}

/*
 * Runs one card payment as a floating activity. The caller builds the launch Intent with
 * IntentBuilder, and on each start the activity sends the amount, reference and feature bits to a
 * CardPaymentViewModel. It then renders that model's two LiveData streams. Transaction states are
 * mapped to PaymentFragment screens by onCreateFragmentContainer and swapped with paired enter and
 * exit transitions. Prompt states show or dismiss a cancel confirmation dialog, or finish the
 * activity. A Canceled result is recorded first and replaced when the transaction completes or
 * fails, and back presses and dialog buttons are forwarded to the view model as intents.
 */
package com.zalsavel.payments.android.ui.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.payment.Transaction;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.AlertDialogUtilsKt;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * The fields lastTag and dialog live only in this instance and are not written to saved state, so
 * a recreated activity starts with both null and rebuilds them as its observers receive states.
 */
public class CardPaymentActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion(null);

    /**
     * Keys of the launch Intent extras: IntentBuilder.build writes all four, and getAmount,
     * getReference and getFeatures read three of them back.
     */
    public static final String REQUEST_EXTRA_AMOUNT = "CardPaymentActivity::Request::Amount";
    public static final String REQUEST_EXTRA_REFERENCE = "CardPaymentActivity::Request::Reference";
    public static final String REQUEST_EXTRA_FEATURES = "CardPaymentActivity::Request::Features";
    public static final String REQUEST_HAS_ALTERNATE_PAYMENT_METHODS =
            "CardPaymentActivity::Request::HasAlternatePaymentMethods";

    /**
     * Keys of the result Intent built in prepareResult: the first echoes the whole launch extras
     * Bundle back to the caller, and the second carries the CardPaymentResult.
     */
    public static final String RESULT_EXTRA_REQUEST = "CardPaymentActivity::Result::Request";
    public static final String RESULT_EXTRA_PAYLOAD = "CardPaymentActivity::Result::Payload";

    /**
     * Class of the fragment shown last. navigateTo compares against it to skip replacing a screen
     * with the same class, and passes it as the source when choosing transitions; null means
     * nothing has been shown yet.
     */
    private Class<? extends PaymentFragment> lastTag;

    /**
     * Cancel confirmation dialog, created on the first PromptVisible state and kept until any
     * other prompt state dismisses it and resets this to null.
     */
    private AlertDialog dialog;

    /**
     * Lazy holder for the CardPaymentViewModel, built in the constructor but resolved only on the
     * first getViewModel call.
     */
    private final Lazy viewModelDelegate$delegate;

    /**
     * Reads the required amount, using -1 as the sentinel for a missing extra, so an Intent
     * without it (or carrying -1 itself) throws here during onStart. IntentBuilder rejects every
     * negative amount, so Intents built there give 0 or more.
     */
    private long getAmount() {
        long amount = getIntent().getLongExtra(REQUEST_EXTRA_AMOUNT, -1L);
        if (amount == -1L)
            throw new IllegalArgumentException(
                  "Mandatory argument CardPaymentActivity.REQUEST_EXTRA_AMOUNT is not provided");
        return amount;
    }

    /**
     * Feature bits set by IntentBuilder.build; a missing extra yields 0, with no bits set.
     */
    private long getFeatures() {
        return getIntent().getLongExtra(REQUEST_EXTRA_FEATURES, 0L);
    }

    /**
     * Relies on the extras class loader set in onCreate to unparcel the reference; a null result
     * means the extra was absent, and it fails at once with an exception.
     */
    private TransactionReference getReference() {
        TransactionReference reference =
                getIntent().getParcelableExtra(REQUEST_EXTRA_REFERENCE);
        if (reference == null)
            throw new IllegalArgumentException(
                  "Mandatory argument CardPaymentActivity.REQUEST_EXTRA_REFERENCE is not provided");
        return reference;
    }

    /**
     * Both observers are created once per activity instance in the constructor and registered in
     * onCreate with this activity as the lifecycle owner.
     */
    private final Observer<PaymentViewModel.State> transactionStateObserver;
    private final Observer<CardPaymentViewModel.State> promptStateObserver;

    /**
     * Only wires objects together and never touches the view model, because the factory provider
     * needs the Application, which an Activity does not yet have while it is being constructed.
     */
    public CardPaymentActivity() {
        Function0<ViewModelProvider.AndroidViewModelFactory> factoryProducer = new ViewModelFactoryProvider(this);
        viewModelDelegate$delegate = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(CardPaymentViewModel.class),
                new ViewModelStoreProvider(this), factoryProducer);
        // Routes every transaction state: Failed and Completed set the activity result, and every
        // other state only changes the visible screen.
        transactionStateObserver = new Observer<PaymentViewModel.State>() {
            @Override
            public void onChanged(PaymentViewModel.State state) {
                if (state instanceof PaymentViewModel.State.Failed) {
                    CardPaymentActivity.this.onFailed((PaymentViewModel.State.Failed) state);
                } else if (state instanceof PaymentViewModel.State.Completed) {
                    CardPaymentActivity.this.onCompleted((PaymentViewModel.State.Completed) state);
                } else {
                    CardPaymentActivity.this.navigate(state);
                }
            }
        };
        // Drives the cancel prompt and the end of the activity. Finished closes the activity
        // without touching the result, so the caller receives whatever prepareResult stored last.
        promptStateObserver = new Observer<CardPaymentViewModel.State>() {
            @Override
            public void onChanged(CardPaymentViewModel.State state) {
                if (state instanceof CardPaymentViewModel.State.Finished) {
                    CardPaymentActivity.this.finish();
                } else if (state instanceof CardPaymentViewModel.State.PromptVisible) {
                    // The cancel prompt is created lazily and reused while it stays visible
                    if (CardPaymentActivity.this.dialog == null) {
                        CardPaymentActivity.this.dialog = CardPaymentActivityKt.cancelPaymentPrompt(
                                new AlertDialog.Builder(CardPaymentActivity.this, R.style.ZalsaVel_Theme_Dialog),
                                new PositiveButtonAction(CardPaymentActivity.this),
                                new NegativeButtonAction(CardPaymentActivity.this)).create();
                    }
                    // The dialog is shown through the shared helper, which takes this activity, on
                    // every PromptVisible delivery.
                    AlertDialog current = CardPaymentActivity.this.dialog;
                    if (current != null) {
                        AlertDialogUtilsKt.show(current, CardPaymentActivity.this);
                    }
                } else {
                    // Any other prompt state hides the dialog and drops the reference, so the next
                    // PromptVisible builds a fresh one.
                    AlertDialog current = CardPaymentActivity.this.dialog;
                    if (current != null) {
                        current.dismiss();
                    }
                    CardPaymentActivity.this.dialog = null;
                }
            }
        };
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting the class loader before any extra is read lets the Parcelable reference, and the
        // request Bundle copied in prepareResult, be unparceled with the loader that loaded
        // Transaction.
        Intent intent = getIntent();
        if (intent != null) {
            intent.setExtrasClassLoader(Transaction.class.getClassLoader());
        }
        // Records a Canceled result before anything can finish the activity. Leaving through a
        // Finished state, or by any route that never reaches onCompleted or onFailed, therefore
        // reports a cancellation.
        prepareResult(new CardPaymentResult.Canceled());
        // The theme is applied before super.onCreate and setContentView so the floating style is
        // in place when the window and layout are created.
        setTheme(R.style.AppTheme_FloatingStyle_Light_NoAnimation);
        super.onCreate(savedInstanceState);
        // Portrait lock comes from a boolean resource, so it can differ by resource qualifier.
        if (getResources().getBoolean(R.bool.payment_is_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.payment_activity);

        // Both streams deliver only while this activity is at least started. An owner that starts
        // observing receives the latest value, which is how a recreated activity picks its screen
        // and prompt back up from the retained view model.
        getViewModel().getTransactionState().observe(this, transactionStateObserver);
        getViewModel().getState().observe(this, promptStateObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the transaction observer is removed here explicitly; LiveData also drops the
        // observers of a destroyed owner by itself.
        getViewModel().getTransactionState().removeObservers(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so coming back to the foreground sends Start again with the same
        // amount, reference and features. A missing amount or reference throws at this point.
        getViewModel().intent(new PaymentViewModel.ViewIntent.Start(getAmount(), getReference(), getFeatures()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Counterpart of the Start intent sent in onStart.
        getViewModel().intent(PaymentViewModel.ViewIntent.Stop.INSTANCE);
    }

    /**
     * Does not call super, so back never closes the activity directly. It only asks the view model
     * to cancel, and the resulting prompt or Finished state decides what the user sees.
     */
    @Override
    public void onBackPressed() {
        getViewModel().intent(CardPaymentViewModel.ViewIntent.Cancel.INSTANCE);
    }

    /**
     * Invoked through PositiveButtonAction, which the constructor passes to the cancel dialog
     * builder; it asks the view model to confirm cancelling the transaction.
     */
    final void onPositiveButton() {
        getViewModel().intent(CardPaymentViewModel.ViewIntent.ConfirmTransactionCancel.INSTANCE);
    }

    /**
     * Invoked through NegativeButtonAction; it asks the view model to dismiss the cancel request.
     */
    final void onNegativeButton() {
        getViewModel().intent(CardPaymentViewModel.ViewIntent.DismissTransactionCancel.INSTANCE);
    }

    /**
     * Each call replaces the pending result, so the last call before finish wins: first Canceled
     * from onCreate, then Completed or a failure result. RESULT_OK is used in every case, so the
     * outcome is carried only by the payload, next to the copy of the launch extras.
     */
    private final void prepareResult(CardPaymentResult payload) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_REQUEST, getIntent().getExtras());
        intent.putExtra(RESULT_EXTRA_PAYLOAD, (Parcelable) payload);
        setResult(RESULT_OK, intent);
    }

    /**
     * Collects launch parameters and checks them in build; the setters may be called in any order
     * and return the builder for chaining.
     */
    public static final class IntentBuilder {
        private final Context context;

        /**
         * Starts at -1 so that build rejects an amount that was never set.
         */
        private long amount;
        private TransactionReference reference;
        /**
         * Defaults: installments on, tipping and alternatives off.
         */
        private boolean enableInstallments;
        private boolean enableTipping;
        private boolean hasAlternatives;
        /**
         * Boxed so that "never set" (null) differs from false, which makes build require an
         * explicit enableLogin call.
         */
        private Boolean enableLogin;

        public IntentBuilder(Context context) {
            this.context = context;
            this.amount = -1L;
            this.enableInstallments = true;
        }

        public final IntentBuilder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public final IntentBuilder reference(TransactionReference reference) {
            this.reference = reference;
            return this;
        }

        public final IntentBuilder enableInstalments(boolean value) {
            this.enableInstallments = value;
            return this;
        }

        public final IntentBuilder enableTipping(boolean value) {
            this.enableTipping = value;
            return this;
        }

        public final IntentBuilder hasAlternatives(boolean value) {
            this.hasAlternatives = value;
            return this;
        }

        public final IntentBuilder enableLogin(boolean value) {
            this.enableLogin = value;
            return this;
        }

        /**
         * Validates the builder, folds the three flags into one long, and writes the extras that
         * the activity reads in onStart.
         */
        public final Intent build() {
            if (amount < 0L)
                throw new IllegalArgumentException("Invalid amount " + amount);
            if (reference == null)
                throw new IllegalArgumentException("Transaction reference must be specified");
            if (enableLogin == null)
                throw new IllegalArgumentException("Flag enableLogin must be set");
            // Feature bit flags passed to the payment view model
            long features = 0L;
            if (enableInstallments) {
                features |= 256L;
            }
            if (enableTipping) {
                features |= 1L;
            }
            // enableLogin is non-null by now, so this is true only for an explicit true.
            if (Intrinsics.areEqual(this.enableLogin, true)) {
                features |= 0x10000L;
            }

            Intent intent = new Intent(this.context, CardPaymentActivity.class);

            intent.putExtra(REQUEST_EXTRA_AMOUNT, this.amount);
            intent.putExtra(REQUEST_EXTRA_REFERENCE, (Parcelable) this.reference);
            intent.putExtra(REQUEST_EXTRA_FEATURES, features);
            // Written as its own boolean extra rather than as a feature bit.
            intent.putExtra(REQUEST_HAS_ALTERNATE_PAYMENT_METHODS, this.hasAlternatives);

            return intent;
        }
    }

    /**
     * Pairs a fragment class, used as the navigation tag, with a factory for that screen.
     * navigateTo invokes the factory only when the class differs from the screen already shown, so
     * a repeated screen never builds a new instance.
     */
    public static final class FragmentContainer {

        private final Class<? extends PaymentFragment> tag;

        private final Function0<PaymentFragment> factory;

        public FragmentContainer(Class<? extends PaymentFragment> tag,
                                 Function0<? extends PaymentFragment> factory) {
            this.tag = tag;
            // Narrowing the declared type to a factory of PaymentFragment only affects what invoke
            // returns, and every value the factory produces is a PaymentFragment.
            this.factory = (Function0<PaymentFragment>) factory;
        }

        public final Function0<PaymentFragment> getFactory() {
            return this.factory;
        }

        public final Class<? extends PaymentFragment> getTag() {
            return this.tag;
        }
    }

    /**
     * Maps a transaction state to the screen that shows it, and subclasses may override it.
     * Several states share a class, for example ConnectingToReader, WaitingForReader and
     * WakingUpReader. Because navigateTo skips an unchanged class, moving among those states
     * leaves the current fragment in place.
     */
    protected FragmentContainer onCreateFragmentContainer(PaymentViewModel.State state) {
        if (state instanceof PaymentViewModel.State.ConnectingToReader) {
            return new FragmentContainer(ConnectingToReaderFragment.class,
                                         ConnectingToReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.WaitingForReader) {
            return new FragmentContainer(ConnectingToReaderFragment.class,
                                         ConnectingToReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.WakingUpReader) {
            return new FragmentContainer(ConnectingToReaderFragment.class,
                                         ConnectingToReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.ReaderIsSwitchedOff) {
            return new FragmentContainer(PowerOnReaderFragment.class,
                                         PowerOnReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.ConnectReader) {
            return new FragmentContainer(ConnectReaderFragment.class,
                                         ConnectReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.WaitingForGratuity) {
            return new FragmentContainer(TippingFragment.class,
                                         TippingFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.WrongGratuityValue) {
            return new FragmentContainer(TippingFragment.class,
                                         TippingFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.SelectInstallment) {
            return new FragmentContainer(InstallmentsFragment.class,
                                         InstallmentsFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.ReaderUpdating) {
            return new FragmentContainer(UpdatingReaderFragment.class,
                                         UpdatingReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.UpdateFailed) {
            return new FragmentContainer(UpdatingReaderFragment.class,
                                         UpdatingReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.ReaderRebooting) {
            return new FragmentContainer(UpdatingReaderFragment.class,
                                         UpdatingReaderFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.PresentCard) {
            return new FragmentContainer(PresentCardFragment.class,
                                         PresentCardFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.CardPresented) {
            return new FragmentContainer(PresentCardFragment.class,
                                         PresentCardFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.PaymentAppsList) {
            return new FragmentContainer(PresentCardFragment.class,
                                         PresentCardFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.Authorizing) {
            return new FragmentContainer(ProcessingFragment.class,
                                         ProcessingFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.PinEntrance) {
            return new FragmentContainer(PinFragment.class,
                                         PinFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.RequireSignature) {
            return new FragmentContainer(SignatureFragment.class,
                                         SignatureFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.WaitingCardRemoval) {
            return new FragmentContainer(RemoveCardFragment.class,
                                         RemoveCardFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.RequirementsDenied) {
            return new FragmentContainer(RationaleFragment.class,
                                         RationaleFragment.Factory);
        } else if (state instanceof PaymentViewModel.State.Failed) {
            return new FragmentContainer(PaymentFailedFragment.class,
                                         PaymentFailedFragment.Factory);
        } else {
            return null;
        }
    }

    private final void navigate(PaymentViewModel.State state) {
        FragmentContainer container = onCreateFragmentContainer(state);
        // A null mapping, which any unlisted state produces, leaves the current screen as it is.
        if (container != null) {
            navigateTo(container.getTag(), container.getFactory());
        }
    }

    /**
     * Replaces the fragment in R.id.container with a new instance for tag, unless tag equals
     * lastTag. Transitions are chosen from the previous tag to the new one, and the outgoing
     * fragment hands data to the incoming one through arguments before it is replaced.
     */
    private <F extends PaymentFragment> void navigateTo(Class<? extends F> tag, Function0<? extends F> factory) {
        if (Intrinsics.areEqual(lastTag, tag))
            return;
        PaymentFragment target = factory.invoke();
        // The fragment currently in the container, when it is a PaymentFragment, is the one
        // leaving; on the first navigation it is null.
        PaymentFragment current = getSupportFragmentManager().findFragmentById(R.id.container) instanceof PaymentFragment ? (PaymentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container) : null;

        // With lastTag null, onCreateEnterTransition returns the from-empty transition and no exit
        // transition is built, since no previous screen is known.
        Transition enterTransition = onCreateEnterTransition(lastTag, tag);
        Transition exitTransition = lastTag != null ? onCreateExitTransition(lastTag, tag) : null;

        // Delay the entering fragment until the leaving one has animated out
        if (exitTransition != null && current != null) {
            // Example: going from PresentCardFragment to PinFragment, the old screen exits with
            // payment_present_card_exit. payment_pin_enter then waits for the
            // payment_exit_animation_duration integer before starting, so the two animations run
            // one after the other.
            enterTransition.setStartDelay(getResources().getInteger(R.integer.payment_exit_animation_duration));
        }

        target.setEnterTransition(enterTransition);
        if (current != null) {
            current.setExitTransition(exitTransition);
        }

        // A fresh Bundle is used each time, and prepareArguments lets the leaving fragment write
        // into it. The incoming fragment therefore sees only what its predecessor put there, or an
        // empty Bundle on the first screen.
        Bundle args = new Bundle();
        if (current != null) {
            current.prepareArguments(args);
        }
        target.setArguments(args);
        // onDetaching runs after the arguments are filled and before the replace transaction is
        // committed.
        if (current != null) {
            current.onDetaching();
        }

        // No back stack entry is added, so the back key never returns to an earlier payment screen
        // and is left to onBackPressed. commit is asynchronous, so the swap itself happens after
        // this method returns.
        getSupportFragmentManager().beginTransaction().disallowAddToBackStack().setReorderingAllowed(true).replace(R.id.container, (Fragment) target).commit();

        // Updated right after committing, so a state arriving before the transaction executes is
        // compared with the new tag.
        lastTag = tag;
    }

    /**
     * Stores a Completed result holding the state's transaction result, then closes at once; no
     * screen is shown for completion.
     */
    private final void onCompleted(PaymentViewModel.State.Completed state) {
        prepareResult(new CardPaymentResult.Completed(state.getResult()));
        finish();
    }

    /**
     * The failure result is stored first in every case, so the caller receives it whether the
     * activity closes now or later from the failure screen.
     */
    private final void onFailed(PaymentViewModel.State.Failed state) {
        prepareResult(CardPaymentResultKt.toPaymentResult(state.getReason()));

        TransactionFailureReason reason = state.getReason();
        // These three reasons close the activity at once. Any other reason shows
        // PaymentFailedFragment through the Failed mapping and leaves the activity open.
        if (reason instanceof TransactionFailureReason.CanceledByUser
                || reason instanceof TransactionFailureReason.GratuityCanceledByReader
                || reason instanceof TransactionFailureReason.GratuityTimeout) {
            this.finish();
        } else {
            this.navigate((PaymentViewModel.State) state);
        }
    }

    // Kotlin reflection data for the delegated viewModel property
    static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(CardPaymentActivity.class), "viewModel", "getViewModel()Lcom/zalsavel/payments/android/ui/payment/CardPaymentViewModel;"))};

    /**
     * Returns the shared CardPaymentViewModel. The first call creates or fetches it from this
     * activity's ViewModelStore using the AndroidViewModelFactory, and later calls return the same
     * instance; calling it before the activity is attached throws.
     */
    private final CardPaymentViewModel getViewModel() {
        Lazy lazy = this.viewModelDelegate$delegate;
        KProperty property = delegatedProperties[0];
        return (CardPaymentViewModel) lazy.getValue();
    }

    /**
     * Chooses the incoming screen's animation by target class first, then by source class, and
     * falls back to payment_default_enter for any pair not listed. Example: TippingFragment to
     * PresentCardFragment gives payment_present_card_enter_from_tipping, while SignatureFragment
     * to PresentCardFragment gives the default.
     */
    protected Transition onCreateEnterTransition(Class<? extends PaymentFragment> from, Class<? extends PaymentFragment> to) {
        // A null source means nothing was shown yet, and this check comes before every
        // target-specific choice.
        if (from == null) {
            return TransitionInflater.from(this).inflateTransition(R.transition.payment_enter_from_empty);
        } else {
            int transition;
            // RationaleFragment, UpdatingReaderFragment and PaymentFailedFragment targets get the
            // same enter transition whatever the source.
            if (Intrinsics.areEqual(to, RationaleFragment.class)) {
                transition = R.transition.payment_rationale_enter;
            } else if (Intrinsics.areEqual(to, ConnectingToReaderFragment.class)) {
                if (Intrinsics.areEqual(from, RationaleFragment.class)) {
                    transition = R.transition.payment_reconnect_enter;
                } else if (Intrinsics.areEqual(from, PowerOnReaderFragment.class)) {
                    transition = R.transition.payment_reconnect_enter;
                } else if (Intrinsics.areEqual(from, UpdatingReaderFragment.class)) {
                    transition = R.transition.payment_reconnect_enter_full_screen;
                } else if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_reconnect_enter_from_connect_reader;
                } else if (Intrinsics.areEqual(from, TippingFragment.class)) {
                    transition = R.transition.payment_reconnect_enter_from_tipping;
                } else if (Intrinsics.areEqual(from, PresentCardFragment.class)) {
                    transition = R.transition.payment_reconnect_enter_from_present_card;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, PowerOnReaderFragment.class)) {
                if (Intrinsics.areEqual(from, RationaleFragment.class)) {
                    transition = R.transition.payment_power_on_enter;
                } else if (Intrinsics.areEqual(from, ConnectingToReaderFragment.class)) {
                    transition = R.transition.payment_power_on_enter;
                } else if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_power_on_enter_from_connect_reader;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, ConnectReaderFragment.class)) {
                if (Intrinsics.areEqual(from, RationaleFragment.class)) {
                    transition = R.transition.payment_connect_card_reader_enter;
                } else if (Intrinsics.areEqual(from, PowerOnReaderFragment.class)) {
                    transition = R.transition.payment_connect_card_reader_enter;
                } else if (Intrinsics.areEqual(from, PresentCardFragment.class)) {
                    transition = R.transition.payment_connect_card_reader_enter;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, UpdatingReaderFragment.class)) {
                transition = R.transition.payment_updating_enter;
            } else if (Intrinsics.areEqual(to, TippingFragment.class)) {
                if (Intrinsics.areEqual(from, ConnectingToReaderFragment.class)) {
                    transition = R.transition.payment_tipping_enter;
                } else if (Intrinsics.areEqual(from, PowerOnReaderFragment.class)) {
                    transition = R.transition.payment_tipping_enter;
                } else if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_tipping_enter;
                } else if (Intrinsics.areEqual(from, UpdatingReaderFragment.class)) {
                    transition = R.transition.payment_tipping_enter_full_screen;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, InstallmentsFragment.class)) {
                if (Intrinsics.areEqual(from, ConnectingToReaderFragment.class)) {
                    transition = R.transition.payment_installments_enter;
                } else if (Intrinsics.areEqual(from, PowerOnReaderFragment.class)) {
                    transition = R.transition.payment_installments_enter;
                } else if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_installments_enter;
                } else if (Intrinsics.areEqual(from, TippingFragment.class)) {
                    transition = R.transition.payment_installments_enter;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, PresentCardFragment.class)) {
                if (Intrinsics.areEqual(from, ConnectingToReaderFragment.class)) {
                    transition = R.transition.payment_present_card_enter;
                } else if (Intrinsics.areEqual(from, PowerOnReaderFragment.class)) {
                    transition = R.transition.payment_present_card_enter;
                } else if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_present_card_enter_from_connect_reader;
                } else if (Intrinsics.areEqual(from, TippingFragment.class)) {
                    transition = R.transition.payment_present_card_enter_from_tipping;
                } else if (Intrinsics.areEqual(from, InstallmentsFragment.class)) {
                    transition = R.transition.payment_present_card_enter_full_screen;
                } else if (Intrinsics.areEqual(from, ProcessingFragment.class)) {
                    transition = R.transition.payment_present_card_enter_from_processing;
                } else if (Intrinsics.areEqual(from, UpdatingReaderFragment.class)) {
                    transition = R.transition.payment_present_card_enter_full_screen;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, ProcessingFragment.class)) {
                if (Intrinsics.areEqual(from, ConnectingToReaderFragment.class)) {
                    transition = R.transition.payment_processing_enter;
                } else if (Intrinsics.areEqual(from, PowerOnReaderFragment.class)) {
                    transition = R.transition.payment_processing_enter;
                } else if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_processing_enter_full_screen;
                } else if (Intrinsics.areEqual(from, TippingFragment.class)) {
                    transition = R.transition.payment_processing_enter;
                } else if (Intrinsics.areEqual(from, InstallmentsFragment.class)) {
                    transition = R.transition.payment_processing_enter_full_screen;
                } else if (Intrinsics.areEqual(from, PinFragment.class)) {
                    transition = R.transition.payment_processing_enter_full_screen;
                } else if (Intrinsics.areEqual(from, PresentCardFragment.class)) {
                    transition = R.transition.payment_processing_enter;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, PinFragment.class)) {
                if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_pin_enter;
                } else if (Intrinsics.areEqual(from, PresentCardFragment.class)) {
                    transition = R.transition.payment_pin_enter;
                } else if (Intrinsics.areEqual(from, ProcessingFragment.class)) {
                    transition = R.transition.payment_pin_enter;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, SignatureFragment.class)) {
                if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_signature_enter;
                } else if (Intrinsics.areEqual(from, ProcessingFragment.class)) {
                    transition = R.transition.payment_signature_enter;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, RemoveCardFragment.class)) {
                if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
                    transition = R.transition.payment_remove_card_enter;
                } else if (Intrinsics.areEqual(from, ProcessingFragment.class)) {
                    transition = R.transition.payment_remove_card_enter;
                } else if (Intrinsics.areEqual(from, SignatureFragment.class)) {
                    transition = R.transition.payment_remove_card_enter;
                } else {
                    transition = R.transition.payment_default_enter;
                }
            } else if (Intrinsics.areEqual(to, PaymentFailedFragment.class)) {
                transition = R.transition.payment_transaction_failed_enter;
            } else {
                transition = R.transition.payment_default_enter;
            }

            // A new Transition is inflated on each call, so the start delay set in navigateTo
            // affects only this one navigation.
            return TransitionInflater.from(this).inflateTransition(transition);
        }
    }

    /**
     * Called only when a previous screen exists. A PaymentFailedFragment target overrides
     * everything; otherwise the choice goes by source class and, for some sources, by target.
     * Example: ProcessingFragment to SignatureFragment gives payment_processing_exit_to_signature,
     * and an unlisted target gets the default exit.
     */
    protected Transition onCreateExitTransition(Class<? extends PaymentFragment> from, Class<? extends PaymentFragment> to) {
        if (Intrinsics.areEqual(to, PaymentFailedFragment.class)) {
            return TransitionInflater.from(this).inflateTransition(R.transition.payment_exit_to_error);
        }
        int transition;
        // RationaleFragment, ConnectReaderFragment, UpdatingReaderFragment, InstallmentsFragment,
        // PinFragment and SignatureFragment sources each use one exit, whatever the target.
        if (Intrinsics.areEqual(from, RationaleFragment.class)) {
            transition = R.transition.payment_rationale_exit;
        } else if (Intrinsics.areEqual(from, ConnectingToReaderFragment.class)) {
            if (Intrinsics.areEqual(to, PowerOnReaderFragment.class)) {
                transition = R.transition.payment_reconnect_exit;
            } else if (Intrinsics.areEqual(to, TippingFragment.class)) {
                transition = R.transition.payment_reconnect_exit;
            } else if (Intrinsics.areEqual(to, PresentCardFragment.class)) {
                transition = R.transition.payment_reconnect_exit;
            } else if (Intrinsics.areEqual(to, InstallmentsFragment.class)) {
                transition = R.transition.payment_reconnect_exit_full_screen;
            } else if (Intrinsics.areEqual(to, UpdatingReaderFragment.class)) {
                transition = R.transition.payment_reconnect_exit_full_screen;
            } else if (Intrinsics.areEqual(to, RationaleFragment.class)) {
                transition = R.transition.payment_reconnect_exit_full_screen;
            } else {
                transition = R.transition.payment_default_exit;
            }
        } else if (Intrinsics.areEqual(from, PowerOnReaderFragment.class)) {
            if (Intrinsics.areEqual(to, ConnectingToReaderFragment.class)) {
                transition = R.transition.payment_power_on_exit;
            } else if (Intrinsics.areEqual(to, TippingFragment.class)) {
                transition = R.transition.payment_power_on_exit;
            } else if (Intrinsics.areEqual(to, PresentCardFragment.class)) {
                transition = R.transition.payment_power_on_exit;
            } else if (Intrinsics.areEqual(to, ConnectReaderFragment.class)) {
                transition = R.transition.payment_power_on_exit_to_connect_reader;
            } else if (Intrinsics.areEqual(to, InstallmentsFragment.class)) {
                transition = R.transition.payment_power_on_exit_full_screen;
            } else if (Intrinsics.areEqual(to, RationaleFragment.class)) {
                transition = R.transition.payment_power_on_exit_full_screen;
            } else if (Intrinsics.areEqual(to, UpdatingReaderFragment.class)) {
                transition = R.transition.payment_power_on_exit_full_screen;
            } else {
                transition = R.transition.payment_default_exit;
            }
        } else if (Intrinsics.areEqual(from, ConnectReaderFragment.class)) {
            transition = R.transition.payment_connect_card_reader_exit;
        } else if (Intrinsics.areEqual(from, UpdatingReaderFragment.class)) {
            transition = R.transition.payment_updating_exit;
        } else if (Intrinsics.areEqual(from, TippingFragment.class)) {
            if (Intrinsics.areEqual(to, ConnectingToReaderFragment.class)) {
                transition = R.transition.payment_tipping_exit;
            } else if (Intrinsics.areEqual(to, PresentCardFragment.class)) {
                transition = R.transition.payment_tipping_exit;
            } else if (Intrinsics.areEqual(to, RationaleFragment.class)) {
                transition = R.transition.payment_tipping_exit_full_screen;
            } else if (Intrinsics.areEqual(to, InstallmentsFragment.class)) {
                transition = R.transition.payment_tipping_exit_full_screen;
            } else {
                transition = R.transition.payment_default_exit;
            }
        } else if (Intrinsics.areEqual(from, InstallmentsFragment.class)) {
            transition = R.transition.payment_installments_exit;
        } else if (Intrinsics.areEqual(from, PresentCardFragment.class)) {
            if (Intrinsics.areEqual(to, ConnectingToReaderFragment.class)) {
                transition = R.transition.payment_present_card_exit_to_reconnect;
            } else if (Intrinsics.areEqual(to, ConnectReaderFragment.class)) {
                transition = R.transition.payment_present_card_exit;
            } else if (Intrinsics.areEqual(to, ProcessingFragment.class)) {
                transition = R.transition.payment_present_card_exit;
            } else if (Intrinsics.areEqual(to, PinFragment.class)) {
                transition = R.transition.payment_present_card_exit;
            } else {
                transition = R.transition.payment_default_exit;
            }
        } else if (Intrinsics.areEqual(from, ProcessingFragment.class)) {
            if (Intrinsics.areEqual(to, PresentCardFragment.class)) {
                transition = R.transition.payment_processing_exit;
            } else if (Intrinsics.areEqual(to, PinFragment.class)) {
                transition = R.transition.payment_processing_exit;
            } else if (Intrinsics.areEqual(to, SignatureFragment.class)) {
                transition = R.transition.payment_processing_exit_to_signature;
            } else if (Intrinsics.areEqual(to, RemoveCardFragment.class)) {
                transition = R.transition.payment_exit_to_remove_card;
            } else {
                transition = R.transition.payment_default_exit;
            }
        } else if (Intrinsics.areEqual(from, PinFragment.class)) {
            transition = R.transition.payment_pin_exit;
        } else if (Intrinsics.areEqual(from, SignatureFragment.class)) {
            // SignatureFragment shares the remove-card exit that ProcessingFragment uses when
            // going to RemoveCardFragment.
            transition = R.transition.payment_exit_to_remove_card;
        } else {
            transition = R.transition.payment_default_exit;
        }

        return TransitionInflater.from(this).inflateTransition(transition);
    }

    /**
     * Holds no state. Its public constructor taking a DefaultConstructorMarker only delegates to
     * the private one, and the static Companion field is its single instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

}

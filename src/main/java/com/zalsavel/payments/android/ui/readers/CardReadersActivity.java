/*
 * Hosts one fragment at a time in R.id.container and lets the view model drive the navigation.
 * onCreate gets the activity-scoped view model, may start the add-reader flow, and observes the
 * state. onState maps each state to a fragment class and swaps the fragment only when that class
 * changes, and back either finishes or sends Return so that the next state picks the screen.
 */
package com.zalsavel.payments.android.ui.readers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.ui.R;

/**
 * Card reader management: shows the screen that the shared CardReadersViewModel's state asks for
 * (paired readers, reader details, add a reader: model, instructions, scan, bond, code, result),
 * and steps back through those screens on back.
 */
public final class CardReadersActivity extends AppCompatActivity {
    /**
     * Read only in onCreate, and only on the first creation.
     */
    private static final String EXTRA_ADD_READER = "CardReadersActivity::AddReader";

    public static final Companion Companion = new Companion();

    private CardReadersViewModel viewModel;
    /**
     * Class of the fragment last committed, null until the first state arrives. It decides both
     * whether onState swaps the fragment and whether back finishes; it is not saved, so after
     * recreation the first state commits again.
     */
    private Class<? extends Fragment> shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pairing_activity);
        viewModel = new ViewModelProvider(this).get(CardReadersViewModel.class);
        // On recreation savedInstanceState is non-null, so ConnectReader is not sent a second
        // time.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_ADD_READER, false)) {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.ConnectReader.INSTANCE);
        }
        StateExtKt.toLiveData(viewModel.getState()).observe(this, this::onState);
    }

    private void onState(ReadersSettingsViewModel.State state) {
        // Invalid ends the activity before any fragment is chosen.
        if (state instanceof ReadersSettingsViewModel.State.Invalid) {
            finish();
            return;
        }
        Fragment next;
        if (state instanceof ReadersSettingsViewModel.State.RequirementsDenied) {
            next = RationaleFragment.Companion.newInstance();
        } else if (state instanceof ReadersSettingsViewModel.State.ReaderSelected) {
            next = ReaderInfoFragment.Companion.newInstance();
        } else if (state instanceof ReadersSettingsViewModel.State.SelectModel) {
            next = AvailableModelsFragment.Companion.newInstance();
        } else if (state instanceof ReadersSettingsViewModel.State.ShowPowerOnInstructions
                || state instanceof ReadersSettingsViewModel.State.ShowPairingModeInstructions) {
            next = PairSetupFragment.Companion.newInstance();
        } else if (state instanceof ReadersSettingsViewModel.State.Scanning) {
            next = ScanningFragment.Companion.newInstance();
        } else if (state instanceof ReadersSettingsViewModel.State.ConfirmCode
                || state instanceof ReadersSettingsViewModel.State.ConfirmCodeOnReader) {
            next = BondingCodeFragment.Companion.newInstance();
        } else if (state instanceof ReadersSettingsViewModel.State.Bonding
                || state instanceof ReadersSettingsViewModel.State.AdvertisingStopNeeded
                || state instanceof ReadersSettingsViewModel.State.FinalizingBonding) {
            next = BondingFragment.Companion.newInstance();
        } else if (state instanceof ReadersSettingsViewModel.State.BondSuccess
                || state instanceof ReadersSettingsViewModel.State.BondFailed) {
            next = BondStatusFragment.Companion.newInstance();
        } else {
            // Any state not matched above falls back to the paired readers list.
            next = PairedReadersFragment.Companion.newInstance();
        }
        // A screen stays while the state changes within it; the screen itself follows the state.
        if (next.getClass() != shown) {
            // For example, going from ShowPowerOnInstructions to ShowPairingModeInstructions gives
            // PairSetupFragment both times, so no transaction runs and the new instance is
            // dropped.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            // current is null when the container is still empty, as on the first commit.
            TransitionControllerKt.beginSharedElementTransaction(getSupportFragmentManager(), this, current, next, (from, to) -> 0)
                    .replace(R.id.container, next)
                    .commit();
            // Set after committing so that later states mapping to the same class leave the
            // fragment in place.
            shown = next.getClass();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity from the list or before any screen shows; elsewhere the view
        // model handles Return and its next state chooses the fragment.
        if (shown == null || shown == PairedReadersFragment.class) {
            finish();
        } else {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Return.INSTANCE);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * addReader opens the screens that add a reader, as the payment's "connect a reader" asks.
         */
        public Intent newIntent(Context context, boolean addReader) {
            // With addReader false the activity opens on whatever screen the view model's current
            // state selects.
            return new Intent(context, CardReadersActivity.class).putExtra(EXTRA_ADD_READER, addReader);
        }
    }
}

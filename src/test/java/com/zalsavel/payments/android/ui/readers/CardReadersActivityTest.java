package com.zalsavel.payments.android.ui.readers;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsavel.payments.android.PaymentsBackend;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardReadersActivityTest {
    private SdkBackend sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkBackend();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    private static Fragment screen(CardReadersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** With no reader paired yet it offers the reader models; picking one shows how to switch it on. */
    @Test
    public void addingAReaderOffersTheModelsAndThenThePowerOnInstructions() throws Exception {
        CardReadersActivity activity = Robolectric.buildActivity(CardReadersActivity.class,
                CardReadersActivity.Companion.newIntent(sdk.backend.app, false)).setup().get();
        RecyclerView models = PaymentsBackend.await(() -> screen(activity) instanceof AvailableModelsFragment
                ? activity.<RecyclerView>findViewById(R.id.pairing_available_models_list) : null);
        View model = PaymentsBackend.await(() -> {
            models.measure(0, 0);
            models.layout(0, 0, 320, 2000);
            return activity.findViewById(R.id.pairing_available_models_item_reader_model_name);
        });

        ((View) model.getParent()).performClick();
        PaymentsBackend.await(() -> screen(activity) instanceof PairSetupFragment ? true : null);
    }
}

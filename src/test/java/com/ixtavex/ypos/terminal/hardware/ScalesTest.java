package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.hardware.usb.UsbConstants;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.store.AmountInputDialog;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import devices.usb.BulkDevice;
import devices.usb.FtdiScale;
import devices.usb.MassaKScale;
import ru.pelveno.usb.UsbTestDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTestDevices.ShadowBulkConnection.class, UsbTestDevices.ShadowBulkRequest.class})
public class ScalesTest {
    /** Other tests find no scale left selected. */
    @After
    public void deselectTheScale() {
        HardwareRegister.selectScales(null);
    }

    /** A Brecknell scale on USB with the weight on it, picked on the hardware screen. */
    private static SimpleFragmentActivity pickBrecknell(String weight) {
        FtdiScale scale = new FtdiScale();
        scale.place(weight);
        return pick(scale, "Brecknell");
    }

    /** The scale attached on USB behind its FTDI chip and picked by name on the hardware screen. */
    private static SimpleFragmentActivity pick(BulkDevice scale, String name) {
        UsbTestDevices.attach(scale, 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        Screen.tapRow(activity.findViewById(R.id.settings_recycler_view), activity.getString(R.string.scales), null);
        Screen.pick(name);
        return activity;
    }

    /** Weighs on the amount dialog's scale input, confirms, and gives the amount entered. */
    private static BigDecimal weigh(SimpleFragmentActivity activity, String shown) throws Exception {
        BigDecimal[] entered = new BigDecimal[1];
        new AmountInputDialog(activity, "Weight", "", value -> entered[0] = value, () -> { }, true, UOM.Kg).show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.scales_input).performClick();
        EditText amount = dialog.findViewById(R.id.edit_text_amount);
        Screen.await(() -> amount.getText().toString().startsWith(shown));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return entered[0];
    }

    /** The Brecknell scale on USB, picked and tested on the hardware screen, shows the weight it reads. */
    @Test
    public void brecknellScaleReadsTheWeight() throws Exception {
        SimpleFragmentActivity activity = pickBrecknell("2.50LB");
        Screen.tapRow(activity.findViewById(R.id.settings_recycler_view), activity.getString(R.string.scales), activity.getString(R.string.test));
        Screen.await(() -> ShadowToast.showedToast(activity.getString(R.string.done)));
        assertEquals(true, ShadowToast.showedToast("2.50"));
    }

    /** With the Brecknell scale picked, the amount dialog's scale input takes the weight it reads. */
    @Test
    public void brecknellWeightGoesIntoTheAmountDialog() throws Exception {
        assertEquals(new BigDecimal("0.750"), weigh(pickBrecknell("0.75KG"), "0.75"));
    }

    /** With the Massa-K scale picked, the amount dialog's scale input takes the grams it reads. */
    @Test
    public void massaKWeightGoesIntoTheAmountDialog() throws Exception {
        MassaKScale scale = new MassaKScale();
        scale.place(1250);
        assertEquals(new BigDecimal("1.250"), weigh(pick(scale, "Massa-K"), "1.25"));
    }
}

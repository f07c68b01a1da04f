package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConstants;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import devices.usb.FtdiScale;
import ru.pelveno.usb.UsbTestDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTestDevices.ShadowBulkConnection.class, UsbTestDevices.ShadowBulkRequest.class})
public class ScalesTest {

    /** The Brecknell scale on USB, picked and tested on the hardware screen, shows the weight it reads. */
    @Test
    public void brecknellScaleReadsTheWeight() throws Exception {
        FtdiScale scale = new FtdiScale();
        scale.place("2.50LB");
        UsbTestDevices.attach(scale, 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_recycler_view);
        Screen.tapRow(list, activity.getString(R.string.scales), null);
        Screen.pick("Brecknell");
        Screen.tapRow(list, activity.getString(R.string.scales), activity.getString(R.string.test));
        Screen.await(() -> ShadowToast.showedToast(activity.getString(R.string.done)));
        assertEquals(true, ShadowToast.showedToast("2.50"));
    }
}

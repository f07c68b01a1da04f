/*
 * Checks the crop-photo screen. A 300x200 PNG that is red only in its middle 200 columns is given
 * as the source. After Crop the activity must finish with RESULT_OK and the JPEG output must be a
 * 200x200 red square. The local waitFor polls a condition while advancing the main looper 50 ms a
 * pass.
 */
package com.ixtavex.ypos.terminal.common.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.activities.CropPhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The crop-photo screen: a landscape photo is cropped to its centred square and saved as JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPhotoTest {
    @Test
    public void cropSavesTheCentredSquare() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "photo.png"), output = new File(dir, "cropped.jpg");
        // Blue 300x200 image with columns 50 to 249 painted red. The centred square of side
        // min(300, 200) = 200 starts at (300 - 200) / 2 = 50, so it holds exactly the red columns.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int x = 50; x < 250; x++) for (int y = 0; y < 200; y++) photo.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(source)) {
            // PNG is lossless, so the source keeps its exact colours.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPhotoActivity.class)
                .putExtra("source_uri", Uri.fromFile(source)).putExtra("output_uri", Uri.fromFile(output));
        Activity activity = Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
        // Crop is tapped only after the image view has a drawable, i.e. the source has been
        // loaded.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.cropImageView)).getDrawable() != null);
        activity.findViewById(R.id.crop_button).performClick();
        // Saving finishes the activity, so waiting for isFinishing waits for the output file.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(output.getPath());
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        // Column 5 of the crop is source column 55, red if the square is centred. A crop starting
        // at column 0 would show blue here.
        int left = cropped.getPixel(5, 100); // the blue sides are cut off
        // JPEG is lossy, so the colour is checked against thresholds rather than for exact red.
        assertEquals(true, Color.red(left) > 200 && Color.blue(left) < 60);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in 20 s");
            // Idling by 50 ms advances the looper's clock, so delayed posts also run and not only
            // those already due.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}

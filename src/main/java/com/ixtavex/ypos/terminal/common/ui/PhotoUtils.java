/*
 * Decodes an image file at a reduced sample size and rotates it upright from the file's EXIF
 * orientation tag. The observable form defers that work until subscription and runs it on whatever
 * thread subscribes.
 */
package com.ixtavex.ypos.terminal.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

import rx.Observable;

/** Photos read from files, turned upright by their EXIF orientation. */
public final class PhotoUtils {
    private PhotoUtils() {
    }

    /** Emits the decoded bitmap (null when the file does not decode), sampled down by sampleSize. */
    public static Observable<Bitmap> getRotatedBitmapObservable(File file, int sampleSize) {
        return Observable.fromCallable(() -> getRotatedBitmap(file, sampleSize));
    }

    public static Bitmap getRotatedBitmap(File file, int sampleSize) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample sizes below 1 fall back to full size; 4 gives a quarter of each side.
        options.inSampleSize = Math.max(1, sampleSize);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        int degrees;
        switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            // A missing tag reads as normal. Mirrored orientations also land here, so the bitmap
            // comes back unrotated.
            default: return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps the sides, so a 400x300 bitmap comes back 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}

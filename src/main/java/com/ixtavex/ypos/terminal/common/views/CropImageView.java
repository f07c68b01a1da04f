package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The photo crop view of CropPhotoFragment, reduced to what the app asks of it (the first commit
 * used a crop-view library with a movable frame): it shows the preview and crops the centred
 * part of the given ratio, 1:1 being the only mode the app sets.
 */
public class CropImageView extends AppCompatImageView {

    public enum CropMode {
        RATIO_1_1, FREE
    }

    private CropMode cropMode = CropMode.RATIO_1_1;
    private Bitmap preview;
    private Bitmap original;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        preview = bitmap;
        super.setImageBitmap(bitmap);
    }

    /** The full-resolution bitmap that getOriginalCroppedBitmap crops. */
    public void setOriginalImageBitmap(Bitmap bitmap) {
        original = bitmap;
    }

    public Bitmap getOriginalCroppedBitmap() {
        return crop(original);
    }

    public Bitmap getCroppedBitmap() {
        return crop(preview);
    }

    private Bitmap crop(Bitmap source) {
        if (source == null || cropMode == CropMode.FREE) {
            return source;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
    }
}

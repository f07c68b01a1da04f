/*
 * A Picasso transformation that crops a bitmap to a centred square and draws it with rounded
 * corners on a white background. The radius is given in dp and converted to pixels per device. The
 * cache key includes the radius.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

public class RoundedCornersTransformation implements Transformation {
    int radius;

    public RoundedCornersTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final float r = DeviceUtils.dpToPx((float)radius);
        // A radius that converts to under 0.1 px returns the source untouched, and no new bitmap
        // is made.
        if (r < 0.1) return source;
        final int size = Math.min(source.getWidth(), source.getHeight());

        // Example: a 300x200 source gives size 200 and offsets (50, 0), keeping the middle 200x200
        // square.
        Bitmap cropped = Bitmap.createBitmap(source,
                (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2,
                size,
                size);

        // createBitmap can return the same object when the crop covers the whole source, so
        // recycling it here would destroy the bitmap still in use.
        if (cropped != source) {
            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(size, size, cropped.getConfig());
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final BitmapShader shader = new BitmapShader(cropped, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);

        paint.setAntiAlias(true);
        // Fills the corners outside the rounded shape with white.
        canvas.drawColor(Application.getInstance().getResources().getColor(R.color.white));
        // the output is the square crop, so round its corners, not the original bounds
        canvas.drawRoundRect(new RectF(0, 0, size, size), r, r, paint);

        // The crop is drawn into output and is not needed after this point.
        cropped.recycle();

        return output;
    }

    @Override
    public String key() {
        // The key differs for each radius.
        return "round_corners" + radius;
    }
}

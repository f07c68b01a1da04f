/*
 * A button that draws a bitmap icon left of its text and shifts both so the icon, its start
 * padding and the text sit centered as a group. Icon, size, start padding and tint are read from
 * the IconButton styleable when the view is inflated; the icon becomes a bitmap once, and the
 * paint and source rect exist only when it does. onDraw moves the canvas right by half the icon
 * area, lets the button draw its text, then paints the icon in the same translated space.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.ixtavex.ypos.terminal.common.util.ViewResources;

public class IconButton extends AppCompatButton {
    /**
     * Both sizes are in pixels and stay 0 when their attribute is missing.
     */
    private int iconSize;
    private int startPadding;
    private Bitmap icon;
    private Rect sourceRect;
    private Paint paint;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, com.ixtavex.ypos.terminal.R.styleable.IconButton);
        int idx;
        int iconResId = 0;
        int iconResTintId = 0;
        // The IconButton styleable: start padding, icon size, icon, tint (the last three are
        // Material's attributes, reused).
        for (int i = 0; i < arr.getIndexCount(); i++) {
            idx = arr.getIndex(i);
            if (idx == com.ixtavex.ypos.terminal.R.styleable.IconButton_iconStartPadding) {
                startPadding = arr.getDimensionPixelSize(idx, 0);
            } else if (idx == com.ixtavex.ypos.terminal.R.styleable.IconButton_iconSize) {
                iconSize = arr.getDimensionPixelSize(idx, 0);
            } else if (idx == com.ixtavex.ypos.terminal.R.styleable.IconButton_icon) {
                iconResId = arr.getResourceId(idx, 0);
            } else if (idx == com.ixtavex.ypos.terminal.R.styleable.IconButton_iconTint) {
                iconResTintId = arr.getResourceId(idx, 0);
            }
        }
        if (iconResId != 0) {
            // With a tint, ViewResources builds the drawable; without one, the resource is loaded
            // as is.
            Drawable icon = iconResTintId == 0 ? context.getDrawable(iconResId) : ViewResources.getTintedDrawable(iconResId, iconResTintId);
            this.icon = toBitmap(icon);
        }
        arr.recycle();

        if (this.icon != null) {
            paint = new Paint();
            sourceRect = new Rect(0, 0, this.icon.getWidth(), this.icon.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half of icon plus padding moves the text right by as much as the icon group extends left
        // of the centered text.
        int translation = (iconSize + startPadding) / 2; // shift the content by half of the icon area

        // save and restore keep the translation from reaching whatever draws on this canvas
        // afterwards.
        canvas.save();
        canvas.translate(translation, 0);
        super.onDraw(canvas);
        if (icon != null) {
            float textWidth = getPaint().measureText((String) getText());

            // Places the icon as if the text were centered in the full width; width 300, text 100,
            // icon 24 and padding 8 give left 150 - 50 - 24 - 8 = 68, which the 16 px shift moves
            // to 84, so icon, gap and text span 84 to 216, centered on 150.
            int left = (int) (getWidth() / 2f - textWidth / 2f - iconSize - startPadding); // icon start padding from text

            int top = getHeight() / 2 - iconSize / 2;
            Rect targetRect = new Rect(left, top, left + iconSize, top + iconSize);

            // The whole bitmap is scaled into the iconSize square.
            canvas.drawBitmap(icon, sourceRect, targetRect, paint);
        }
        canvas.restore();
    }

    public static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own bitmap; any other drawable is rendered once at its
        // intrinsic size into a new ARGB_8888 bitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        // A drawable without an intrinsic size reports -1, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}

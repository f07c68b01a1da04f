/*
 * View group that gives foreground drawables to platforms lacking framework support for ViewGroup
 * foregrounds. When the device or the app's target is below API 23, a ForegroundHelper is created
 * from the layout attributes and every foreground getter, setter, state, hotspot, size and draw
 * call is forwarded to it. Otherwise each call goes to the framework implementation.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;


public class ForegroundViewGroup extends ViewGroup
{
    /**
     * Null means the framework handles foregrounds; non-null means every foreground call in this
     * class is forwarded here.
     */
    ForegroundHelper foregroundHelper;

    public ForegroundViewGroup(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Construct a ViewGroup with support for foregrounds.
     */
    public ForegroundViewGroup(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initForeground(context, attrs, defStyle, 0);
    }

    /*--------------------------------------------------------------------------------*/

    private void initForeground(Context ctx, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        // Below API 23 (device or target) the foreground is handled by the helper instead of the framework.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M)
        {
            foregroundHelper = new ForegroundHelper(this);
            // The helper reads the foreground attributes from the same attribute set and style as
            // the view.
            foregroundHelper.loadAttributes(ctx, attrs, defStyle, defStyleRes);
        }
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public int getForegroundGravity()
    {
        if (foregroundHelper == null)
        {
            return super.getForegroundGravity();
        }

        return foregroundHelper.getForegroundGravity();
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void setForegroundGravity(int gravity)
    {
        if (foregroundHelper == null)
        {
            super.setForegroundGravity(gravity);
        }

        else
        {
            foregroundHelper.setForegroundGravity(gravity);
        }
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        if (foregroundHelper == null)
        {
            return super.verifyDrawable(who);
        }

        // Also recognises the helper's foreground, so invalidations coming from that drawable
        // redraw this view.
        return super.verifyDrawable(who) || (who == foregroundHelper.getForeground());
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        if (foregroundHelper == null)
        {
            return;
        }

        // The framework's drawables are reset first, then the helper's foreground skips its
        // transition animations too.
        foregroundHelper.jumpToCurrentState();
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        if (foregroundHelper == null)
        {
            return;
        }

        // Forwards pressed/focused state changes so the helper's foreground can reflect them.
        foregroundHelper.onDrawableStateChanged();
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void setForeground(Drawable drawable)
    {
        if (foregroundHelper == null)
        {
            super.setForeground(drawable);
        }

        else
        {
            foregroundHelper.setForeground(drawable);
        }
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public Drawable getForeground()
    {
        return foregroundHelper == null ? super.getForeground() : foregroundHelper.getForeground();
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (foregroundHelper != null)
        {
            // No children are positioned here; the only action is to tell the helper about the new
            // bounds.
            foregroundHelper.onLayout(changed, left, top, right, bottom);
        }
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundHelper != null)
        {
            // The helper is told about the new size so it can resize its foreground.
            foregroundHelper.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        if (foregroundHelper != null)
        {
            // The foreground is drawn after super.draw, so it sits on top of the children.
            foregroundHelper.draw(canvas);
        }
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);

        if (foregroundHelper != null)
        {
            // Forwarding the touch point lets a ripple foreground start where the finger is.
            foregroundHelper.onHotspotChanged(x, y);
        }
    }
}

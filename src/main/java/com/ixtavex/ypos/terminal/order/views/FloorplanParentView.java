/*
 * Lets the user pan and pinch-zoom the floor plan child, which it finds by the id floorplan. Touch
 * events go through normal dispatch first, and onTouchEvent feeds the scale detector. When a pinch
 * changed the scale, the event is consumed as a zoom; otherwise single-pointer moves become
 * translation of the child. The cumulative zoom lives in the inner listener: showFloorPlan resets
 * it, and setScale aligns it with whatever scale the floor plan view has applied. Parent and child
 * share position and zoom only through the child's translation and scale properties.
 */
package com.ixtavex.ypos.terminal.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.core.view.MotionEventCompat;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.activeorders.FloorTableContract;

public class FloorplanParentView extends FrameLayout {

    /**
     * Holds the cumulative zoom between gestures; showFloorPlan and setScale write into it
     * directly.
     */
    private final ScaleListener scaleListener = new ScaleListener();
    private ScaleGestureDetector scaleDetector;
    /**
     * Cleared at the start of every onTouchEvent and set by onScale, so it tells whether this
     * particular event was consumed as a zoom.
     */
    private boolean scaling;
    /**
     * Last screen position of the tracked pointer, used as the reference for the next move delta.
     */
    private int downX, downY;
    /**
     * Any single move step larger than this is treated as a jump and dropped, not panned.
     */
    private int touchSlop;
    private FloorplanView floorplanView;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public FloorplanParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    private void initGestures() {
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        // Converted to pixels so the limit is the same physical distance on every density; at
        // density 2 it is 60 px.
        touchSlop = DeviceUtils.dpToPx(30.0F);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true unconditionally claims every event of the gesture for this frame;
        // onTouchEvent is called directly when normal dispatch reports the event unhandled.
        if (!super.dispatchTouchEvent(event)) {
            onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaling = false;
        scaleDetector.onTouchEvent(event);

        if (scaling) {
            // scaling handled by below method
            return true;
        }

        final int action = MotionEventCompat.getActionMasked(event);
        final int index = MotionEventCompat.getActionIndex(event);
        // Screen coordinates rounded to whole pixels, so deltas between events are integer pixel
        // distances.
        final int x = Math.round(event.getRawX());
        final int y = Math.round(event.getRawY());

        switch (action) {

            case MotionEvent.ACTION_MOVE:

                // Only move if the pointer is down
                if (activePointerId == MotionEventCompat.getPointerId(event, 0)) {
                    int dx = x - downX;
                    int dy = y - downY;
                    // Deltas are incremental: a down at (100,200) then a move to (112,195) pans by
                    // (12,-5), and the reference is updated so the next move measures from
                    // (112,195).
                    pan(dx, dy);

                    downX = x;
                    downY = y;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;

                // Save the ID of this pointer
                activePointerId = MotionEventCompat.getPointerId(event, 0);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // All fingers went up, so we reset our tracking
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When the tracked pointer lifts, tracking moves to the other pointer. Its screen
                // position is estimated by adding the raw-minus-local offset of the first pointer
                // to its local coordinates. Example: a first pointer at raw 500 and local 300
                // gives an offset of 200, so a remaining pointer at local 350 sets downX to 550.
                if (MotionEventCompat.getPointerId(event, index) == activePointerId) {
                    int id = index == 0 ? 1 : 0;
                    downX = Math.round(event.getX(id) + event.getRawX() - event.getX());
                    downY = Math.round(event.getY(id) + event.getRawY() - event.getY());
                    activePointerId = MotionEventCompat.getPointerId(event, id);
                }
                break;
        }

        return true;
    }

    private void pan(int dx, int dy) {

        // A zero delta would start a no-op animation, so it returns early.
        if (dx == 0 && dy == 0) {
            return;
        }

        // Example: with touchSlop 60 px, a step of dx 70 is logged and ignored, while dx 25 moves
        // the plan instantly.
        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            AppLogger.logWarn("FloorplanParentView", String.format(" too strong touch for moving dx %s dy %s", dx, dy));
            return;
        }

        // move floorplanview
        getFloorplanView().animate()
                .translationXBy(dx)
                .translationYBy(dy)
                .setDuration(0)
                .start();

    }

    /**
     * Looked up lazily and cached, since the child exists only after inflation; it stays null
     * until the layout supplies a view with that id.
     */
    public FloorplanView getFloorplanView() {
        if (floorplanView == null) {
            floorplanView = findViewById(R.id.floorplan);
        }

        return floorplanView;
    }

    /**
     * Always resets the cumulative zoom. Re-showing the plan already displayed also resets
     * translation and scale and clears the stored camera, so setFloorPlan lays it out fresh
     * instead of saving or restoring the old view. A different plan lets setFloorPlan save the
     * previous plan's camera and restore the new one's.
     */
    public void showFloorPlan(FloorPlan floorPlan, FloorTableContract orderSource) {
        scaleListener.scale = 1;

        if (getFloorplanView().getFloorPlan() == floorPlan) {
            getFloorplanView().setTranslationX(0);
            getFloorplanView().setTranslationY(0);
            getFloorplanView().setScaleX(1);
            getFloorplanView().setScaleY(1);
            scaleListener.scale = 1;
            getFloorplanView().clearCameraParams();
        }
        getFloorplanView().setFloorPlan(floorPlan, orderSource);
    }

    public void selectTable(String owner, FloorTable table) {
        getFloorplanView().selectTable(owner, table);
    }

    public void removeOrder(Order order) {
        getFloorplanView().removeOrder(order);
    }

    /**
     * Called by the floor plan view after it applies a saved or fitted scale, so the next pinch
     * multiplies from that value rather than from 1.
     */
    public void setScale(float scale) {
        scaleListener.scale = scale;
    }

    public void refreshOrders() {
        getFloorplanView().refreshAllOrders();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Cumulative zoom applied to the floor plan view, kept within the range set by clampScale.
         */
        public float scale = 1;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom accumulates across events and is clamped: 1.2 times a factor of 1.2 gives 1.44,
            // which is limited to 1.3.
            scale *= detector.getScaleFactor();
            scale = clampScale(scale);

            final FloorplanView view = getFloorplanView();

            final float fx = detector.getFocusX();
            final float fy = detector.getFocusY();
            final float centerX = view.getX() + view.getWidth() / 2;
            final float centerY = view.getY() + view.getHeight() / 2;

            // Distance from the view's center to the focus point, in unscaled view units, found by
            // dividing the on-screen distance by the current scale.
            float cdx = (view.getWidth() / 2 - (fx - view.getX())) / view.getScaleX();
            float cdy = (view.getHeight() / 2 - (fy - view.getY())) / view.getScaleY();

            // calculate current zoom center
            float czx = centerX - (view.getScaleX() * cdx);
            float czy = centerY - (view.getScaleY() * cdy);

            // calculate after scaling center
            float nczx = centerX - (scale * cdx);
            float nczy = centerY - (scale * cdy);

            // apply scale and translate
            view.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .translationXBy(czx - nczx)
                    .translationYBy(czy - nczy)
                    .setDuration(0)
                    .start();

            // Tells onTouchEvent that this event was a zoom, so it skips the pan handling.
            scaling = true;
            return true;
        }
    }

    /**
     * Keeps the zoom between 0.1 and 1.3.
     */
    private float clampScale(float scale) {
        return Math.max(0.1f, Math.min(scale, 1.3f));
    }
}

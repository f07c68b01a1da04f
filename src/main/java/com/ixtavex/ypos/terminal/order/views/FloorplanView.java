/*
 * Draws a floor plan as a filled, outlined polygon from its points, with one inflated
 * FloorTableView child for each table. layoutTables finds the plan's bounds from the points and
 * tables, moves them to the origin, adds a margin, centers the plan in the available screen area
 * and works out a scale that fits it. It then binds each table to its orders, grouped by the order
 * source. Finally it restores the plan's saved camera (translation and scale) from AppSettings, or
 * falls back to the fitted scale. The camera is saved under the plan id when the plan is replaced
 * or the view detaches, except in preview mode or right after clearCameraParams. Selection and
 * order changes are forwarded to the table children, and setPreview must be called before
 * setFloorPlan because layoutTables reads it.
 */
package com.ixtavex.ypos.terminal.order.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.TerminalFloorPoint;
import com.ixtavex.ypos.terminal.order.activeorders.FloorTableContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FloorplanView extends FrameLayout {

    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();
    private FloorPlan floorPlan;
    private FloorTableContract orderSource;
    private List<TerminalFloorPoint> points;
    private Path path;
    private boolean showEmptyText;
    /**
     * Drawn centered in onDraw only while the plan has no tables; its width is measured once so it
     * can be centered.
     */
    private String emptyText;
    private float emptyTextWidth;
    private String selectedOwner;
    private String selectedTableId;
    /**
     * Set by clearCameraParams so the next saveCameraParams skips writing once; that call consumes
     * the flag.
     */
    private boolean cameraReset;
    /**
     * Preview mode lays the plan out in a fixed 164 by 164 area and never saves, restores or syncs
     * the camera with the parent.
     */
    private boolean preview;

    public FloorplanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DeviceUtils.dpToPx(10.0F));
        strokePaint.setColor(0xffe0e0e0);
        strokePaint.setAntiAlias(true);

        fillPaint.setColor(0xffacacac);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        textPaint.setColor(getResources().getColor(R.color.text_black));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DeviceUtils.dpToPx(24.0F));
        emptyText = getResources().getText(R.string.floorplan_is_empty).toString();
        emptyTextWidth = textPaint.measureText(emptyText);

        setWillNotDraw(false);
        // A FrameLayout skips onDraw by default; without setWillNotDraw(false) neither the polygon
        // nor the empty text would be drawn.
        setDrawingCacheEnabled(true);
    }

    public void setFloorPlan(FloorPlan floorPlan, FloorTableContract orderSource) {
        // Must run before floorPlan is replaced, because the settings key is built from the
        // current plan id; this stores the outgoing plan's camera under its own key.
        saveCameraParams();

        this.orderSource = orderSource;
        this.floorPlan = floorPlan;
        selectedOwner = null;
        // Old table views are removed before layoutTables adds the new ones, so tables from the
        // previous plan do not pile up.
        removeAllViews();
        layoutTables();
    }

    private void saveCameraParams() {
        // Nothing is saved when no plan has been shown yet or when a reset was requested.
        if (floorPlan == null || cameraReset) {
            cameraReset = false;
            return;
        }

        if (preview) {
            return;
        }
        // Stored as "tx*ty*scale", for example "12.500*-40.000*0.850". The US locale keeps '.' as
        // the decimal mark, so the split and Float.parseFloat in layoutTables can read it back.
        String params = String.format(Locale.US, "%.3f*%.3f*%.3f", getTranslationX(), getTranslationY(), getScaleX());
        AppSettings.setStringSetting(getCameraParamsKey(), params);
    }

    private String getCameraParamsKey() {
        return "camera_params_" + floorPlan.planId;
    }

    @SuppressLint("RestrictedApi")
    private void layoutTables() {
        Rect planBounds = null;

        points = floorPlan.points == null ? new ArrayList<TerminalFloorPoint>() : new ArrayList<>(floorPlan.points);
        for (TerminalFloorPoint point : points) {
            if (planBounds == null) {
                // The bounds start at the first point and grow to include every point. Tables then
                // widen them by their full extent; if there are no points, the first table seeds
                // them.
                planBounds = new Rect((int) point.x, (int) point.y, (int) point.x, (int) point.y);
            }
            if (planBounds.left > point.x) {
                planBounds.left = (int) point.x;
            }
            if (planBounds.right < point.x) {
                planBounds.right = (int) point.x;
            }
            if (planBounds.top > point.y) {
                planBounds.top = (int) point.y;
            }
            if (planBounds.bottom < point.y) {
                planBounds.bottom = (int) point.y;
            }
        }

        List<FloorTable> tables = floorPlan.tables == null ? new ArrayList<FloorTable>() : floorPlan.tables;

        // Stays true only when the table list is empty, even if outline points exist.
        showEmptyText = true;
        for (FloorTable table : tables) {
            showEmptyText = false;
            if (planBounds == null) {
                planBounds = new Rect((int) table.x, (int) table.y, (int) (table.x + table.width), (int) (table.y + table.height));
            }
            if (planBounds.left > table.x) {
                planBounds.left = (int) table.x;
            }
            if (planBounds.right < table.x + table.width) {
                planBounds.right = (int) (table.x + table.width);
            }
            if (planBounds.top > table.y) {
                planBounds.top = (int) table.y;
            }
            if (planBounds.bottom < table.y + table.height) {
                planBounds.bottom = (int) (table.y + table.height);
            }
        }

        // With neither points nor tables, an empty rectangle at the origin is used.
        if (planBounds == null) {
            planBounds = new Rect();
        }

        int boundsXOffset = planBounds.left;
        int boundsYOffset = planBounds.top;
        // Moves the bounds to the origin; boundsXOffset and boundsYOffset are later subtracted
        // from every table and point coordinate.
        planBounds.offset(-boundsXOffset, -boundsYOffset);

        int margin = 2;
        if (DeviceUtils.isTablet()) {
            margin = 10;
        }

        int topOffset = margin;
        int leftOffset = margin;

        // A negative inset grows the bounds by the margin on each side: 2 units on phones, 10 on
        // tablets.
        planBounds.inset(-leftOffset, -topOffset);

        int scrW, scrH;

        // The available area is in dp: the screen minus the toolbar and the bottom panel (tablets)
        // or the action button (phones); preview uses a fixed 164.
        if (preview) {
            scrW = 164;
            scrH = 164;
        } else {
            Point screenSize = DeviceUtils.getScreenSize();
            scrW = DeviceUtils.pxToDp(screenSize.x);
            scrH = (int) (DeviceUtils.pxToDp(screenSize.y) - getScaledDimension(R.dimen.toolbar_height));
            if (DeviceUtils.isTablet()) {
                scrH -= getScaledDimension(R.dimen.bottom_panel_height);
            } else {
                scrH -= getScaledDimension(R.dimen.action_button_height);
            }
        }

        // Extra room is split evenly: with an available width of 800 and a plan width of 500, 150
        // goes to leftOffset and the bounds widen to 800 at scale 1. A plan 1600 wide would
        // instead get scale 0.5. When both sides overflow, the smaller of the two ratios wins.
        float scale = 1;

        // adjust scale and planBounds
        if (scrW > planBounds.width()) {
            leftOffset += (scrW - planBounds.width())/2;
            planBounds.inset(-(scrW - planBounds.width())/2, 0);
        } else {
            scale =  (scrW*1.0f) / (planBounds.width()*1.0f);
        }

        if (scrH > planBounds.height()) {
            topOffset += (scrH - planBounds.height())/2;
            planBounds.inset(0, -(scrH - planBounds.height())/2);
        } else {
            scale = Math.min((scrH*1.0f) / (planBounds.height()*1.0f), scale);
        }

        // Tables without orders get null from the map, and that null is passed straight to
        // setOrders.
        Map<String, List<Order>> orders = orderSource.groupOrdersByTable(floorPlan.planId);

        for (FloorTable t : tables) {
            FloorTableView ftv = (FloorTableView) LayoutInflater.from(getContext()).inflate(R.layout.floorplan_v_table, null, false);
            ftv.bind(t, floorPlan, orderSource);
            List<Order> tableOrders = orders.get(t.tableId);
            ftv.setOrders(tableOrders);
            ftv.setIsPreview(preview);
            addView(ftv, LayoutParamsFactory.create((int) t.width,
                    (int) t.height, Gravity.LEFT | Gravity.TOP,
                    t.x + leftOffset - boundsXOffset, t.y + topOffset - boundsYOffset, 0.0F, 0.0F));
        }

        // Plan coordinates are converted with dpToPx, so points are treated as dp; the outline is
        // closed back to the first point.
        path = points.isEmpty() ? null : new Path();

        for (int i = 0; i < points.size(); i++) {
            TerminalFloorPoint point = points.get(i);
            float x = point.x + leftOffset - boundsXOffset;
            float y = point.y + topOffset - boundsYOffset;
            if (i == 0) {
                path.moveTo(DeviceUtils.dpToPx(x), DeviceUtils.dpToPx(y));
            } else {
                path.lineTo(DeviceUtils.dpToPx(x), DeviceUtils.dpToPx(y));
            }
        }
        if (path != null) {
            path.close();
        }

        // Sizes this view to the padded bounds in pixels; the cast requires the parent to supply
        // FrameLayout layout parameters.
        FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.width = DeviceUtils.dpToPx(planBounds.width());
        layoutParams.height = DeviceUtils.dpToPx(planBounds.height());
        setLayoutParams(layoutParams);

        // A valid saved camera replaces the fitted scale and returns early. A value that does not
        // split into three parts, or fails to parse, falls back to the fitted scale, and parse
        // errors are logged.
        final String params = AppSettings.getStringSetting(getCameraParamsKey(), null);
        if (!preview && params != null) {
            try {
                final String[] split = params.split("\\*");
                if (split.length == 3) {
                    setTranslationX(Float.parseFloat(split[0]));
                    setTranslationY(Float.parseFloat(split[1]));
                    final float params_scale = Float.parseFloat(split[2]);
                    setScaleX(params_scale);
                    setScaleY(params_scale);
                    // getFloorplanParent returns null unless the parent is a FloorplanParentView,
                    // so non-preview use expects that parent.
                    getFloorplanParent().setScale(params_scale);
                    return;
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        if (preview) {
            setTranslationX(0);
            setTranslationY(0);
        } else {
            setTranslationX(0);
            setTranslationY(0);
        }
        // The fitted scale from above applies when no saved camera was used.
        setScaleX(scale);
        setScaleY(scale);
        if (!preview) {
            getFloorplanParent().setScale(scale);
        }
    }

    private FloorplanParentView getFloorplanParent() {
        final ViewParent parent = getParent();
        return parent instanceof FloorplanParentView ? (FloorplanParentView) parent : null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Saving on detach keeps the camera when the screen is left and later reopened.
        saveCameraParams();
    }

    private int getScaledDimension(int dimenId) {
        // Converts a pixel dimension back to dp so it can be subtracted from the dp screen size:
        // 56 dp at density 2 gives 112 px, which becomes 56 again.
        return (int) (getContext().getResources().getDimensionPixelSize(dimenId) / DeviceUtils.density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showEmptyText) {
            // Centered horizontally by subtracting half the measured width; the y value is the
            // text baseline at mid-height.
            canvas.drawText(emptyText, canvas.getWidth()/2 - emptyTextWidth/2, canvas.getHeight()/2, textPaint);
        }

        if (path == null) {
            return;
        }

        // The fill is drawn first so the wide stroke outlines it on top.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Stores the selection and pushes it to every table view; a null table clears the selected
     * table id.
     */
    public void selectTable(String selectedOwner, FloorTable table) {
        this.selectedOwner = selectedOwner;
        this.selectedTableId = table != null ? table.tableId : null;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof FloorTableView) {
                FloorTableView ftv = (FloorTableView) view;
                ftv.updateSelection(selectedOwner, selectedTableId);
            }
        }
    }

    /**
     * Every table view receives the order together with the current owner.
     */
    public void updateOrder(Order order) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof FloorTableView) {
                FloorTableView ftv = (FloorTableView) view;
                ftv.updateOrder(order, selectedOwner);
            }
        }
    }

    /**
     * Every table view is asked to remove the order.
     */
    public void removeOrder(Order order) {
        int childCount = getChildCount();
        boolean updated = false;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof FloorTableView) {
                FloorTableView ftv = (FloorTableView) view;
                updated = ftv.removeOrder(order) || updated;
            }
        }
    }

    public FloorPlan getFloorPlan() {
        return floorPlan;
    }

    /**
     * Stores null under this plan's key and sets cameraReset, so the following saveCameraParams
     * does not write the old camera back; a plan must be set, since the key uses its id.
     */
    public void clearCameraParams() {
        cameraReset = true;
        AppSettings.setStringSetting(getCameraParamsKey(), null);
    }

    /**
     * Regroups the orders and reassigns them to the existing table views without laying the plan
     * out again; views with no table are logged and skipped.
     */
    public void refreshAllOrders() {
        if (floorPlan == null) {
            AppLogger.logException(new PosFailThrowable("Missing floorplan at refreshAllOrders"));
            return;
        }

        Map<String, List<Order>> orders = orderSource.groupOrdersByTable(floorPlan.planId);

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);

            if (view instanceof FloorTableView) {
                FloorTableView ftv = (FloorTableView) view;
                FloorTable table = ftv.getTable();

                if (table == null) {
                    AppLogger.logException(new PosFailThrowable("Missing table in FloorTableView in refreshAllOrders"));
                    continue;
                }

                List<Order> tabOrders = orders.get(table.tableId);
                ftv.setOrders(tabOrders);
            }
        }
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }
}

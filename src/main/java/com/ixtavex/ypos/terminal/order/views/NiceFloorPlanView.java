/*
 * Draws a restaurant floor plan as a filled, outlined polygon and places one child view per table,
 * scaled to fit the view and centred in it. setFloorPlan rebuilds the child table views and
 * computes bounds over the outline points and table rectangles. onMeasure asks for the size of
 * those bounds plus padding, and onLayout works out a scale and origin, positions each child and
 * rebuilds the path that onDraw paints. Table views are kept both as children and in a map keyed
 * by table id, which the selection and preview setters use, while the order update methods walk
 * the children. The order refresh depends on the plan and the orders provider that setFloorPlan
 * stores.
 */
package com.ixtavex.ypos.terminal.order.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.TerminalFloorPoint;
import com.ixtavex.ypos.terminal.order.activeorders.FloorTableContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Widget which displays restaurant floor plan and tables on it
 */

public class NiceFloorPlanView extends ViewGroup {

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  CLASS DATA MEMBERS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////
        //  private  //
        ///////////////

    private Paint fillPaint = new Paint();
    /**
     * Outline paint, 2dp wide; onDraw strokes the same path that fillPaint fills.
     */
    private Paint strokePaint = new Paint();
    /**
     * Outline polygon in view pixels, rebuilt by every onLayout and left empty when there is no
     * plan or no points, which onDraw treats as nothing to draw.
     */
    private Path path = new Path();
    private FloorPlan floorPlan;
    /**
     * Table views keyed by tableId; they are the same views that are added as children. When two
     * tables share an id, the later one replaces the earlier in this map while both stay children.
     */
    private Map<String, FloorTableView> tableViews;
    /**
     * Union box of outline points and table rectangles in plan units, with coordinates truncated
     * to int; null until a non-null plan is set.
     */
    private Rect bounds;
    private String selectedTableId;
    /**
     * Preview flag handed to each table view when it is created and whenever the flag changes.
     */
    private boolean preview;
    /**
     * Kept from the last setFloorPlan call and reused by refreshAllOrders.
     */
    private FloorTableContract ordersProvider;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  CLASS CONSTRUCTORS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    public NiceFloorPlanView( final Context context, final AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    /**
     * Both constructors end here, so the paints and the table map exist before any plan is set.
     */
    public NiceFloorPlanView( final Context context, final AttributeSet attrs, final int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        initPaints();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	CLASS INITS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    private void initPaints() {
        tableViews = new HashMap<>();
        strokePaint.setStyle( Paint.Style.STROKE );
        strokePaint.setStrokeWidth( DeviceUtils.dpToPx( 2.0F ) );
        strokePaint.setColor( getResources().getColor( R.color.bg_secondary ) );
        strokePaint.setAntiAlias( true );

        fillPaint.setColor( getResources().getColor( R.color.bg_grey_light ) );
        fillPaint.setStyle( Paint.Style.FILL );
        fillPaint.setAntiAlias( true );
        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the outline.
        setWillNotDraw( false );
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	CLASS PROPERTIES
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setIsPreview( final boolean value ) {
        // An unchanged value returns early so the table views are not touched.
        if ( preview == value ) {
            return;
        }

        preview = value;

        for ( FloorTableView tab : tableViews.values() ) {
            tab.setIsPreview( value );
        }
    }

    /**
     * The provider is stored before the equality check, so it is updated even when the plan itself
     * is unchanged.
     */
    public void setFloorPlan(final FloorPlan floorPlan, final FloorTableContract ordersProvider) {
        this.ordersProvider = ordersProvider;
        // A plan equal to the current one, by equals, keeps the children, the selection and the
        // bounds as they are.
        if ( Objects.equals( this.floorPlan, floorPlan ) ) {
            return;
        }
        this.floorPlan = floorPlan;
        // A null plan leaves the old bounds in place; onMeasure ignores them and onLayout returns
        // early, because both check floorPlan first.
        if ( floorPlan != null ) {
            computeBounds();
        }
        // The old table views are discarded, so a selection that pointed into them is cleared too.
        selectedTableId = null;
        tableViews.clear();
        removeAllViews();

        // Orders are grouped once for the whole plan, so the provider must be non-null whenever
        // the plan is. A table id with no entry gives null from get, and that null is passed
        // straight to setOrders.
        Map<String, List<Order>> orders = this.floorPlan == null ? null : ordersProvider.groupOrdersByTable(this.floorPlan.planId);

        if ( this.floorPlan != null && this.floorPlan.tables != null && ! this.floorPlan.tables.isEmpty() ) {
            for (FloorTable floorTable : this.floorPlan.tables) {
                // Tables without an id get no child; onLayout skips the same tables, which keeps
                // children and tables paired by position.
                if (TextUtils.isEmpty(floorTable.tableId)) {
                    continue;
                }
                // Inflated without a parent, then added with params sized to the table in plan
                // units; onLayout later places it at the scaled size.
                FloorTableView tableView = (FloorTableView) LayoutInflater.from(getContext()).inflate( R.layout.floorplan_v_table, null, false );
                tableView.bind(floorTable, floorPlan, ordersProvider);
                tableView.setIsPreview(preview);
                tableView.setOrders( orders.get( floorTable.tableId ) );
                tableViews.put( floorTable.tableId, tableView );
                addView( tableView, new LayoutParams( (int) floorTable.width, (int) floorTable.height ) );
            }
        }

        requestLayout();
        invalidate();
    }

    /**
     * Widens one Rect over the outline points, then over the tables, with the first item seeding
     * it. Example: points (0,0), (100,0), (100,50) and a table at 90,40 sized 30x20 give left 0,
     * top 0, right 120, bottom 60.
     */
    private void computeBounds() {
        bounds = null;
        // Iterates a copy of the points list, with null treated as empty.
        List<TerminalFloorPoint> points = floorPlan.points == null ? new ArrayList<>() : new ArrayList<>( floorPlan.points );
        for ( TerminalFloorPoint point : points ) {
            if ( bounds == null ) {
                bounds = new Rect( (int) point.x, (int) point.y, (int) point.x, (int) point.y );
            }
            if ( bounds.left > point.x ) {
                bounds.left = (int) point.x;
            }
            if ( bounds.right < point.x ) {
                bounds.right = (int) point.x;
            }
            if ( bounds.top > point.y ) {
                bounds.top = (int) point.y;
            }
            if ( bounds.bottom < point.y ) {
                bounds.bottom = (int) point.y;
            }
        }
        List<FloorTable> tables = floorPlan.tables == null ? new ArrayList<FloorTable>() : floorPlan.tables;
        for ( FloorTable table : tables ) {
            if ( bounds == null ) {
                // With no points, the first table seeds the box with its full rectangle.
                bounds = new Rect( (int) table.x, (int) table.y, (int) (table.x + table.width), (int) (table.y + table.height) );
            }
            if ( bounds.left > table.x ) {
                bounds.left = (int) table.x;
            }
            if ( bounds.right < table.x + table.width ) {
                bounds.right = (int) (table.x + table.width);
            }
            if ( bounds.top > table.y ) {
                bounds.top = (int) table.y;
            }
            if ( bounds.bottom < table.y + table.height ) {
                bounds.bottom = (int) (table.y + table.height);
            }
        }
        // When there is nothing to measure, an empty Rect gives width and height 0 instead of
        // leaving bounds null.
        if ( bounds == null ) {
            bounds = new Rect();
        }
    }

    public FloorPlan getFloorPlan() {
        return floorPlan;
    }

    /**
     * Deselects the old table view, then selects the new one; a null or empty id clears the
     * selection. An id without a view is still stored and simply selects nothing.
     */
    public void setSelectedTableId( final String tableId ) {
        if ( Objects.equals( selectedTableId, tableId ) ) {
            return;
        }

        if ( ! TextUtils.isEmpty( selectedTableId ) ) {
            FloorTableView autoTableView = tableViews.get( selectedTableId );
            if ( autoTableView != null ) {
                autoTableView.setSelected( false );
            }
        }

        selectedTableId = tableId;

        if ( ! TextUtils.isEmpty( selectedTableId ) ) {
            FloorTableView autoTableView = tableViews.get( selectedTableId );
            if ( autoTableView != null ) {
                autoTableView.setSelected( true );
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	CLASS METHODS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the bounds size in plan units plus padding, at least the suggested minimum,
        // then lets resolveSizeAndState fit it to the parent spec. Example: bounds of 120x60 with
        // 8px padding on every side ask for 136x76.
        int width = 0, height = 0;
        if ( floorPlan != null ) {
            width = bounds.width();
            height = bounds.height();
        }
        int w = width + ( getPaddingLeft() + getPaddingRight() );
        int h = height + ( getPaddingTop() + getPaddingBottom() );
        w = Math.max( w, getSuggestedMinimumWidth() );
        h = Math.max( h, getSuggestedMinimumHeight() );
        int widthSize = resolveSizeAndState( w, widthMeasureSpec, 0 );
        int heightSize = resolveSizeAndState( h, heightMeasureSpec, 0 );
        setMeasuredDimension( widthSize, heightSize );
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        FloorPlan fp = floorPlan;
        // The path is reset before the early return, so a cleared plan leaves no stale outline for
        // onDraw.
        path.reset();
        if ( fp == null || bounds == null ) {
            return;
        }
        int autoTables = getChildCount();
        int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
        int availableHeight = bottom - top - getPaddingTop() - getPaddingBottom();
        // One scale from Utilities.fitScale is used for both axes, so tables and outline keep the
        // plan's proportions.
        float scale = Utilities.fitScale(bounds.width(), bounds.height(), availableWidth, availableHeight, 1f);
        // Centres the scaled bounds in the free area. Example: an available area of 400x200,
        // bounds of 120x60 and a scale of 2 give a 240x120 drawing, so originX is the left padding
        // plus 80 and originY is the top padding plus 40.
        int originX = getPaddingLeft() + Math.round( (availableWidth - scale * bounds.width() ) / 2f );
        int originY = getPaddingTop() + Math.round( (availableHeight - scale * bounds.height() ) / 2f );
        if ( fp.tables != null && ! fp.tables.isEmpty() ) {
            // Children are paired in order with the tables that have an id, bounded by both counts.
            for ( int i = 0, c = 0; c < autoTables && i < fp.tables.size(); i ++ ) {
                FloorTable table = fp.tables.get( i );
                if ( TextUtils.isEmpty( table.tableId ) ) {
                    continue;
                }
                View child = getChildAt( c ++ );
                // Subtracting bounds.left and bounds.top maps the top-left corner of the bounds to
                // the origin.
                float x = table.x - bounds.left;
                float y = table.y - bounds.top;
                int l = originX + Math.round( x * scale );
                int t = originY + Math.round( y * scale );
                // Right and bottom are the rounded corner plus the rounded scaled size.
                int r = l + Math.round( table.width * scale );
                int b = t + Math.round( table.height * scale );
                child.layout( l, t, r, b );
            }
        }
        if ( fp.points != null && ! fp.points.isEmpty() ) {
            // Points are joined in list order; the first one starts the path and close() joins the
            // last one back to it.
            for ( int i = 0; i < fp.points.size(); i ++ ) {
                TerminalFloorPoint point = fp.points.get( i );
                float x = point.x - bounds.left;
                float y = point.y - bounds.top;
                if ( i == 0 ) {
                    path.moveTo( originX + Math.round( x * scale ), originY + Math.round( y * scale ) );
                } else {
                    path.lineTo( originX + Math.round( x * scale ), originY + Math.round( y * scale ) );
                }
            }
            path.close();
        }
    }

    /**
     * With an empty body, the pressed state is neither stored on this view nor passed on to its
     * children.
     */
    @Override
    public void setPressed( final boolean pressed ) {
    }

    @Override
    protected void onDraw( final Canvas canvas ) {
        super.onDraw( canvas );
        if ( path.isEmpty() ) {
            return;
        }
        // The fill is drawn first and the stroke second, so the border sits on top of the fill.
        canvas.drawPath( path, fillPaint );
        canvas.drawPath( path, strokePaint );
    }

    /**
     * Removes the given order from the table views.
     */
    public void updateOrder(final Order order) {
        // Asks every table view to remove the order; removeOrder is evaluated before the ||, so no
        // view is skipped after one reports true.
        int childCount = getChildCount();
        boolean updated = false;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof FloorTableView) {
                updated = ((FloorTableView) view).removeOrder(order) || updated;
            }
        }
    }

    /**
     * Every table view gets the order through its own updateOrder with a null second argument,
     * whichever table the order belongs to.
     */
    public void updateTableOrders( final Order order ) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof FloorTableView) {
                ((FloorTableView) view).updateOrder(order, null);
            }
        }
    }

    /**
     * Regroups all orders by table through the stored provider and gives each table view its list;
     * without a plan it logs and does nothing.
     */
    public void refreshAllOrders(){
        FloorPlan plan = this.floorPlan;
        if(plan == null){
            AppLogger.logException(new PosFailThrowable("Missing floorplan at refreshAllOrders"));
            return;
        }

        Map<String, List<Order>> ordersByTable = this.ordersProvider.groupOrdersByTable(plan.planId);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof FloorTableView) {
                FloorTableView floorTableView = (FloorTableView) view;
                FloorTable table = floorTableView.getTable();
                // A table view with no bound table is logged and skipped, so the other views are
                // still refreshed.
                if (table == null) {
                    AppLogger.logException(new PosFailThrowable("Missing table in FloorTableView in refreshAllOrders"));
                    continue;
                }

                floorTableView.setOrders(ordersByTable.get(table.tableId));
            }
        }
    }
}

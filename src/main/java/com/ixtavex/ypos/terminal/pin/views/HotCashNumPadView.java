/*
 * Inflates a button layout, chosen by a styleable attribute or a default, into itself and lays out
 * its first six children by hand as one row of three equal cells. Children 0 to 2 are the cells,
 * children 3 and 4 are 1dp vertical lines at the inner column edges, and child 5 is a 1dp
 * horizontal line along the top edge. The column and row edge arrays are refilled on every layout
 * pass, and a child is re-measured exactly only when its cell size has changed. The inflated
 * layout must supply at least six children in that order.
 */
package com.ixtavex.ypos.terminal.pin.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

/**
 * Grid view with a grid layout for the numeric pads
 */
public class HotCashNumPadView extends FrameLayout {

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  CLASS DATA MEMBERS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////
        //  private  //
        ///////////////

    private int[] columnEdges = new int[4];
    /**
     * Top and bottom of the single row; columnEdges above holds the four x positions that bound
     * the three columns.
     */
    private int[] rowEdges = new int[2];

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  CLASS CONSTRUCTORS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    public HotCashNumPadView( final Context context, final AttributeSet attrs ) {
        super( context, attrs );
        inflateLayout( context, attrs, 0, 0 );
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	CLASS INITS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

        ////////////////
        //  private  //
        ////////////////

    private void inflateLayout( final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes ) {
        LayoutInflater inflater = LayoutInflater.from( context );
        // Reads index 0 of the NumPadView styleable as the layout to inflate.
        TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.NumPadView, 0, 0 );
        int layoutResId = R.layout.num_pad_buttons_hot_cash;
        try {
            layoutResId = a.getResourceId( 0, R.layout.num_pad_buttons_hot_cash );
        } catch ( Exception ex ) {
            // Do nothing
        } finally {
            // Recycled in finally, so the TypedArray is released even if the read throws.
            a.recycle();
        }
        // Attached to this view, so the layout's views become direct children in XML order, the
        // order that onLayout indexes.
        inflater.inflate( layoutResId, this, true );
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  INTERFACE IMPLEMENTATIONS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

        ////////////////////
        //  Layout Utils  //
        ////////////////////

    @Override
    protected void onLayout( final boolean changed, final int l, final int t, final int r, final int b ) {
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        int widthAvailable = r - l - pl - pr;
        int heightAvailable = b - t - pt - pb;
        // Integer division leaves a remainder, so the last edge is set to the full width and the
        // last column takes it. Example: 301px gives cWidth 100 and edges 0, 100, 200, 301.
        int cWidth = widthAvailable / 3;
        int rHeight = heightAvailable / 1;
        for ( int i = 0; i < 4; i ++ ) {
            // Edges count from 0 rather than from the padding, so padding shrinks the grid without
            // moving it.
            int xEdge = i == 3 ? widthAvailable : i * cWidth;
            columnEdges[i] = xEdge;
        }
        for ( int i = 0; i < 2; i ++ ) {
            int yEdge = i == 1 ? heightAvailable : i * rHeight;
            rowEdges[i] = yEdge;
        }
        // Children 0 to 2 fill the three cells from left to right.
        for ( int i = 0; i < 3; i ++ ) {
            View child = getChildAt( i );
            int col = i % 3;
            int row = 0;
            int cl = columnEdges[col];
            int ct = rowEdges[row];
            int cr = columnEdges[col + 1];
            int cb = rowEdges[row + 1];
            int childWidth = cr - cl;
            int childHeight = cb - ct;
            // A child is re-measured with exact specs only when the cell size differs from its
            // last measure.
            if ( childWidth != child.getMeasuredWidth() || childHeight != child.getMeasuredHeight() ) {
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY );
                int heightMeasureSpec = MeasureSpec.makeMeasureSpec( childHeight, MeasureSpec.EXACTLY );
                child.measure( widthMeasureSpec, heightMeasureSpec );
            }
            child.layout( cl, ct, cr, cb );
        }
        // vertical 1dp dividers between the columns
        for ( int i = 3; i < 5; i ++ ) {
            // Child 3 gets col 0 and sits at columnEdges[1], and child 4 sits at columnEdges[2];
            // both run from the top of the row to its bottom.
            View child = getChildAt( i );
            int col = i % 3;
            int row = 0;
            int cl = columnEdges[col + 1];
            int ct = rowEdges[row];
            int cr = cl + DeviceUtils.dpToPx( 1.0F );
            int cb = rowEdges[1] + 0;
            int childWidth = cr - cl;
            int childHeight = cb - ct;
            if ( childWidth != child.getMeasuredWidth() || childHeight != child.getMeasuredHeight() ) {
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY );
                int heightMeasureSpec = MeasureSpec.makeMeasureSpec( childHeight, MeasureSpec.EXACTLY );
                child.measure( widthMeasureSpec, heightMeasureSpec );
            }
            child.layout( cl, ct, cr, cb );
        }
        // horizontal 1dp divider across the full width
        for ( int i = 5; i < 6; i ++ ) {
            // For child 5, row is 5 % 5 = 0, so the line lies along the top edge and spans from 0
            // to the full width.
            View child = getChildAt( i );
            int col = 3;
            int row = i % 5;
            int cl = 0;
            int ct = rowEdges[row];
            int cr = columnEdges[col] + 0;
            int cb = rowEdges[row] + DeviceUtils.dpToPx( 1.0F );
            int childWidth = cr - cl;
            int childHeight = cb - ct;
            if ( childWidth != child.getMeasuredWidth() || childHeight != child.getMeasuredHeight() ) {
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY );
                int heightMeasureSpec = MeasureSpec.makeMeasureSpec( childHeight, MeasureSpec.EXACTLY );
                child.measure( widthMeasureSpec, heightMeasureSpec );
            }
            child.layout( cl, ct, cr, cb );
        }
    }
}

/*
 * Inflates a numeric button layout, chosen by a styleable attribute or a default, into itself and
 * lays out its first eighteen children by hand on a grid of three columns and four rows. Children
 * 0 to 11 are the cells, filled row by row. Children 12 and 13 are 1dp vertical lines at the inner
 * column edges, and children 14 to 17 are 1dp horizontal lines at the top of each row. The edge
 * arrays are refilled on every layout pass, and the last edge of each array takes the rounding
 * remainder. The inflated layout must supply at least eighteen children in that order.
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
public class NumPadView extends FrameLayout {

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
     * Five y positions bound the four rows, and the last is the full height. Example: 402px gives
     * rHeight 100 and edges 0, 100, 200, 300, 402, so the bottom row is 102px tall.
     */
    private int[] rowEdges = new int[5];

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  CLASS CONSTRUCTORS
//
////////////////////////////////////////////////////////////////////////////////////////////////////

    public NumPadView( final Context context ) {
        super( context );
        // No XML attributes are passed, so the layout id falls back to the default unless the
        // theme supplies it.
        inflateLayout( context, null, 0, 0 );
    }

    public NumPadView( final Context context, final AttributeSet attrs ) {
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
        int layoutResId = R.layout.num_pad_buttons;
        try {
            layoutResId = a.getResourceId( 0, R.layout.num_pad_buttons );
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
        int cWidth = widthAvailable / 3;
        int rHeight = heightAvailable / 4;
        for ( int i = 0; i < 4; i ++ ) {
            // Edges count from 0 rather than from the padding, so padding shrinks the grid without
            // moving it; the last column also takes the width remainder.
            int xEdge = i == 3 ? widthAvailable : i * cWidth;
            columnEdges[i] = xEdge;
        }
        for ( int i = 0; i < 5; i ++ ) {
            int yEdge = i == 4 ? heightAvailable : i * rHeight;
            rowEdges[i] = yEdge;
        }
        // Child i goes to column i % 3 and row i / 3, so child 7 lands in column 1, row 2, between
        // x edges 1 and 2 and y edges 2 and 3.
        for ( int i = 0; i < 12; i ++ ) {
            View child = getChildAt( i );
            int col = i % 3;
            int row = i / 3;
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
        // vertical 1dp dividers between the columns, full height
        for ( int i = 12; i < 14; i ++ ) {
            View child = getChildAt( i );
            // Children 12 and 13 get col 1 and col 2, which places the lines at the two inner
            // column edges, running from 0 to the full height.
            int col = i % 12 + 1;
            int row = 4;
            int cl = columnEdges[col];
            int ct = 0;
            int cr = cl + DeviceUtils.dpToPx( 1.0F );
            int cb = rowEdges[row] + 0;
            int childWidth = cr - cl;
            int childHeight = cb - ct;
            if ( childWidth != child.getMeasuredWidth() || childHeight != child.getMeasuredHeight() ) {
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY );
                int heightMeasureSpec = MeasureSpec.makeMeasureSpec( childHeight, MeasureSpec.EXACTLY );
                child.measure( widthMeasureSpec, heightMeasureSpec );
            }
            child.layout( cl, ct, cr, cb );
        }
        // horizontal 1dp dividers at the row edges, full width
        for ( int i = 14; i < 18; i ++ ) {
            View child = getChildAt( i );
            int col = 3;
            // Children 14 to 17 get rows 0 to 3, so each line lies at the top edge of a row and
            // none lies at the bottom edge.
            int row = i % 14;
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

package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lays out its children in a grid with two equal columns. Children fill the cells row by row, left to right, and the
 * rows share the available height evenly. Each child is measured to exactly fill its cell minus its margins.
 */
public class TwoColumnGrid extends FrameLayout
{
    /**
     * Column boundaries: left edge, midpoint and right edge. Column c spans entries c and c+1.
     */
    private int[] columnOffsets = new int[3];
    /**
     * Room for at most 63 rows, which is 126 children. Row r spans entries r and r+1.
     */
    private int[] rowOffsets = new int[64];

    /*--------------------------------------------------------------------------------*/

    public TwoColumnGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs, 0, 0);
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    protected void onLayout(boolean changed, int horizontalMargin, int verticalMargin, int right, int bottom)
    {
        // Five children, for example, need three rows and so four boundaries.
        int cells = getChildCount();
        // Number of row boundaries: one more than the number of rows needed for two columns
        int countY = (cells / 2) + (cells % 2) + 1;

        /*--------------------------------------------------------------------------------*/

        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();
        // Right minus horizontalMargin gives this view's width. Removing the padding leaves the
        // width that the two columns share.
        int maxWidth = right - horizontalMargin - leftPadding - rightPadding;
        int maxHeight = bottom - verticalMargin - topPadding - bottomPadding;

        // This halving is integer division. The last boundary is set to maxWidth, so an odd pixel
        // goes to the right column: 301 splits into 0–150 and 150–301.
        int xDivisor = maxWidth / 2;

        /*--------------------------------------------------------------------------------*/
        // Calculate a set of horizontal divisions once, then locate the items across those divisions.

        for (int i = 0; i < 3; i++)
        {
            if (i == 2)
            {
                columnOffsets[i] = leftPadding + maxWidth;
            }

            else
            {
                columnOffsets[i] = leftPadding + i * xDivisor;
            }
        }

        /*--------------------------------------------------------------------------------*/

        int yDivisor = maxHeight / Math.max(countY - 1, 1);

        // The last boundary is pinned to maxHeight, so the division remainder goes to the bottom
        // row. For example, 100 px over three rows gives 0, 33, 66, 100.
        for (int i = 0; i < countY; i++)
        {
            if (i == countY - 1)
            {
                rowOffsets[i] = topPadding + maxHeight;
            }

            else
            {
                rowOffsets[i] = topPadding + (i * yDivisor);
            }
        }

        /*--------------------------------------------------------------------------------*/
        // Walk through the children and place each one in its cell.

        for (int i = 0; i < cells; i++)
        {
            View child = getChildAt(i);
            int xCount = i % 2;
            int yCount = i / 2;

            int x0 = columnOffsets[xCount];
            int y0 = rowOffsets[yCount];
            int x1 = columnOffsets[xCount + 1];
            int y1 = rowOffsets[yCount + 1];
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            x0 += lp.leftMargin;
            x1 -= lp.rightMargin;
            y0 += lp.topMargin;
            y1 -= lp.bottomMargin;

            int cellWidth = x1 - x0;
            int cellHeight = y1 - y0;

            // The child is re-measured only when the cell size differs, so it is always laid out
            // at exactly its cell size.
            if (cellWidth != child.getMeasuredWidth() || cellHeight != child.getMeasuredHeight())
            {
                int spec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
                int specY = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
                child.measure(spec, specY);
            }

            /*--------------------------------------------------------------------------------*/

            child.layout(x0, y0, x1, y1);
        }
    }

    /*--------------------------------------------------------------------------------*/

    private void applyAttributes(Context context, AttributeSet attributes, int attr, int styleDefault)
    {
    }
}

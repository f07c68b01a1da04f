/*
 * Item decoration that reserves space for, and draws, the theme's list divider drawable in a
 * recycler view laid out by a LinearLayoutManager. getItemOffsets leaves a divider-sized gap
 * before each item, optionally skipping the first and adding one after the last. onDrawOver paints
 * the divider in those gaps after the items are drawn. Both methods share the orientation, read
 * once from the layout manager and cached.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the list divider between the items of a recycler view, optionally also before the first and after the last item.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration
{
    private boolean drawLeadingDivider = false;
    private boolean drawTrailingDivider = false;
    private Drawable divider;
    private int insetStart;
    /**
     * -1 means not yet read from the layout manager; resolveOrientation fills it on first use.
     */
    int orientation = -1;

    public ListDividerDecoration(Context context, AttributeSet attributes)
    {
        // Reads android:listDivider from the given attributes and theme; if no divider is defined,
        // the decoration reserves and draws nothing.
        final TypedArray a = context.obtainStyledAttributes(attributes, new int[] {android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null)
        {
            return;
        }

        int position = parent.getChildAdapterPosition(view);

        // Views being removed have no adapter position and get no gap; the first item gets none
        // unless a leading divider is wanted.
        if ((position == RecyclerView.NO_POSITION) || (position == 0 && !drawLeadingDivider))
        {
            return;
        }

        if (orientation == -1)
        {
            resolveOrientation(parent);
        }

        if (orientation == LinearLayoutManager.VERTICAL)
        {
            // Vertical lists leave the divider's height above each item; the last item also gets
            // the same gap below it when a trailing divider is wanted.
            outRect.top = divider.getIntrinsicHeight();

            if (drawTrailingDivider && (position == state.getItemCount() - 1))
            {
                outRect.bottom = outRect.top;
            }
        }

        else
        {
            // Horizontal lists leave the divider's width left of each item, and right of the last
            // one when a trailing divider is wanted.
            outRect.left = divider.getIntrinsicWidth();

            if (drawTrailingDivider && (position == state.getItemCount() - 1))
            {
                outRect.right = outRect.left;
            }
        }
    }

    /*--------------------------------------------------------------------------------*/

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (divider == null)
        {
            super.onDrawOver(c, parent, state);
            return;
        }

        int dividerLeft = 0;
        int dividerTop = 0;
        int dividerRight = 0;
        int dividerBottom = 0;
        int dividerSize;
        int localOrientation = orientation;

        if (localOrientation == -1)
        {
            localOrientation = resolveOrientation(parent);
        }

        int childCount = parent.getChildCount();

        if (localOrientation == LinearLayoutManager.VERTICAL)
        {
            dividerSize = divider.getIntrinsicHeight();
            // Vertical dividers start at insetStart and end at the inner right edge, whatever the
            // left padding.
            dividerLeft = insetStart;
            dividerRight = parent.getWidth() - parent.getPaddingRight();
            dividerTop = 0;
            dividerBottom = 0;
        }

        else
        {
            dividerSize = divider.getIntrinsicWidth();
            dividerTop = parent.getPaddingTop();
            dividerBottom = parent.getHeight() - parent.getPaddingBottom();
            dividerRight = 0;
        }

        int i = 0;

        for (; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            if (!drawLeadingDivider && parent.getChildAdapterPosition(child) == 0)
            {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            if (localOrientation == LinearLayoutManager.VERTICAL)
            {
                // The divider fills the gap above the child's top margin, e.g. a top of 100, a
                // margin of 4 and a divider size of 2 give bounds from 94 to 96.
                dividerTop = child.getTop() - params.topMargin - dividerSize;
                dividerBottom = dividerTop + dividerSize;
            }

            else
            {
                // In horizontal lists the divider starts at the child's left margin edge and
                // extends one divider width to the right.
                dividerLeft = child.getLeft() - params.leftMargin;
                dividerRight = dividerLeft + dividerSize;
            }

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }

        if (drawTrailingDivider)
        {
            if (childCount > 0)
            {
                View child = parent.getChildAt(childCount - 1);
                int position = parent.getChildAdapterPosition(child);

                // The trailing divider is drawn only when the last adapter item is actually on
                // screen.
                if (position == (state.getItemCount() - 1))
                {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    if (localOrientation == LinearLayoutManager.VERTICAL)
                    {
                        // Placed just below the last child's bottom margin, in the gap that
                        // getItemOffsets reserved.
                        dividerTop = child.getBottom() + params.bottomMargin;
                        dividerBottom = dividerTop + dividerSize;
                    }

                    else
                    {
                        dividerLeft = child.getRight() + params.rightMargin;
                        dividerRight = dividerLeft + dividerSize;
                    }

                    divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                    divider.draw(c);
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------*/

    private int resolveOrientation(RecyclerView parent)
    {
        if (orientation == -1)
        {
            if (parent.getLayoutManager() instanceof LinearLayoutManager)
            {
                orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
            }

            else
            {
                // Other layout managers are rejected with an exception, because the orientation
                // cannot be read from them.
                throw new IllegalStateException(
                        "DividerItemDecoration can only be used with a LinearLayoutManager.");
            }
        }

        return orientation;
    }
}

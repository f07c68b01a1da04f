/*
 * Lays out a horizontal bottom panel in which every child gets the panel's height minus vertical
 * padding: an optional square button at the left, items packed from the right edge leftwards, and
 * a left scroll view that fills the remaining gap. Children are visited from last to first, each
 * one pushing panelRight further left, and the walk stops at the view with id left_scroll_view. A
 * view with id right_scroll_view, when met before any other item, reserves 90 dp per entry of its
 * inner group. Children are measured inside onLayout, so they get their sizes here.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

public class BottomPanelView extends FrameLayout {
    public BottomPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int panelLeft;
        int panelRight;
        // Sentinel -1 means no regular item has been placed yet; afterwards it holds the right
        // margin of the first such item, which a later right_scroll_view uses.
        int leftScrollButtonPadding = -1;

        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();

        // view size
        int width = r - l - leftPadding - rightPadding;
        int height = b - t - topPadding - bottomPadding;

        // 1-st button size should be equal to height
        int buttonSize = height;


        View child = getChildAt(0);
        // findViewById also searches this view and its descendants; when the first child is the
        // left scroll view it gets no button box and panelLeft stays 0.
        if (child != findViewById(R.id.left_scroll_view)) {
            // first child is not the scroll view, lay it out as a square button at the left edge
            child.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
            // For example, a panel 60 px tall gives the first button a 60 x 60 px box at the left
            // edge, and panelLeft becomes 60.
            panelLeft = child.getMeasuredWidth();
            child.layout(0, 0, panelLeft, buttonSize);
        } else {
            panelLeft = 0;
        }

        panelRight = width; // layout right-to-left
        // panelRight always marks the left edge of the items placed so far; with width 1000 and
        // two items 200 px wide with a 10 px right margin each, the first goes to 790..990 and the
        // second to 580..780.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            child = getChildAt(i);

            if (child.getId() == R.id.left_scroll_view) {
                // left scroll takes the space between the first button and the items laid out so far
                child.layout(panelLeft, 0, panelRight, buttonSize);
                // Children that come before the left scroll view, other than the first, are not
                // laid out in this pass.
                break;
            } else if (child.getId() == R.id.right_scroll_view) {
                // panelRight still equal to width means nothing has been placed to the right yet.
                if (panelRight == width) {
                    // 1-st item, scroll

                    // right panel items are 90dp wide
                    int requiredScrollSize = Math.max(((ViewGroup)(((ViewGroup)child).getChildAt(0))).getChildCount(), 0) * 90;
                    requiredScrollSize = DeviceUtils.dpToPx((float) requiredScrollSize);

                    // The value returned by dpToPx is subtracted so later items start left of the
                    // scroll area.
                    panelRight -= requiredScrollSize;
                    child.layout(panelRight, 0, width, buttonSize);
                } else {
                    // not the first item: give it only the right margin of the first laid out item
                    child.layout(width - leftScrollButtonPadding, 0, width, buttonSize);
                }
            } else {
                FrameLayout.LayoutParams wrappedChild = (LayoutParams) child.getLayoutParams();
                int childWidth;

                // Wrap-content children are measured with no width limit and keep their measured
                // width.
                if (wrappedChild.width == LayoutParams.WRAP_CONTENT) {
                    child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
                    childWidth = child.getMeasuredWidth();
                } else {
                    // Other non-positive widths, such as match_parent, fall back to 120 dp;
                    // positive widths are used as pixels.
                    if (wrappedChild.width <= 0) {
                        childWidth = DeviceUtils.dpToPx(120.0F);
                    } else {
                        childWidth = wrappedChild.width;
                    }
                    child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
                }

                // The right margin is reserved to the item's right, so the gap sits between it and
                // whatever was placed before it.
                panelRight -= childWidth + wrappedChild.rightMargin;
                child.layout(panelRight, 0, panelRight + childWidth, buttonSize);

                // Only the first regular item met, the rightmost one, sets this value.
                if (leftScrollButtonPadding == -1) {
                    leftScrollButtonPadding = wrappedChild.rightMargin;
                }
            }
        }
    }
}

/*
 * A SwipeRefreshLayout whose test of whether its content can still scroll up can come from a
 * callback; the pull-to-refresh gesture starts only when that test returns false.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ManageableSwipeRefreshLayout extends SwipeRefreshLayout {
    private CanScrollUpCallback canScrollUpCallback;

    public ManageableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpCallback(CanScrollUpCallback callback) {
        canScrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        // With a callback set, it alone decides; otherwise the layout's own check of its child
        // applies.
        if (canScrollUpCallback != null) {
            return canScrollUpCallback.canScrollUp();
        }

        return super.canChildScrollUp();
    }


    public interface CanScrollUpCallback {
        public boolean canScrollUp();
    }
}

/*
 * Controls whether the app bar reacts to nested scrolling, based on the state of one RecyclerView.
 * The app bar only starts collapsing or expanding with a scroll when that list has a linear layout
 * manager and more than two items. In every other case it ignores the scroll.
 */
package com.zalsavel.payments.android.ui.readers;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

final class RecyclerAwareAppBarBehavior extends AppBarLayout.Behavior {

    private final RecyclerView recyclerView;

    public RecyclerAwareAppBarBehavior(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids also pass this check; a missing
        // manager is refused.
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // With 2 items this returns false; with 3 it defers to the superclass's own axis checks.
        if (adapter == null || adapter.getItemCount() <= 2) {
            return false;
        }
        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }
}

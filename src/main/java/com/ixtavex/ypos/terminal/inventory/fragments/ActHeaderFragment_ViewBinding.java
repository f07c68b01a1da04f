/*
 * Binds the header fragment's four views by id and routes clicks on the clear-search view to
 * onCloseSearchClick; unbind reverses both. Every lookup is required, so a layout missing any of
 * these ids fails at bind time.
 */
package com.ixtavex.ypos.terminal.inventory.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class ActHeaderFragment_ViewBinding implements Unbinder {
    private ActHeaderFragment target;

    /**
     * Kept so unbind can remove the click listener set on it.
     */
    private View closeSearchView;

    public ActHeaderFragment_ViewBinding(final ActHeaderFragment target, View source) {
        this.target = target;

        target.searchQueryEdit = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.search_query_edit, "field 'searchQueryEdit'", TextView.class);
        target.filterButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.filter_button, "field 'filterButton'", ImageButton.class);
        closeSearchView = butterknife.internal.Utils.findRequiredView(source, R.id.close_search, "field 'closeSearch' and method 'onCloseSearchClick'");
        target.closeSearch = closeSearchView;
        // The debouncing listener ignores a click that follows the previous one too closely, so a
        // double tap clears the search once.
        closeSearchView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCloseSearchClick();
            }
        });
        target.backButton = butterknife.internal.Utils.findRequiredView(source, R.id.back_button, "field 'backButton'");
    }

    @Override
    public void unbind() {
        final ActHeaderFragment target = this.target;
        // A second unbind is rejected, since the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.searchQueryEdit = null;
        target.filterButton = null;
        target.closeSearch = null;
        target.backButton = null;

        closeSearchView.setOnClickListener(null);
        closeSearchView = null;
    }
}

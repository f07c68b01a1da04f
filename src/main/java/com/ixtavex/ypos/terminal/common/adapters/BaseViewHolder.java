/*
 * Base list-row holder with a cast-free view lookup and click wiring that skips missing views;
 * onInit is a hook run from the constructor.
 */
package com.ixtavex.ypos.terminal.common.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View v) {
        super(v);
        // Runs inside the superclass constructor, so a subclass's own field initializers have not
        // run yet when onInit executes.
        onInit();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) itemView.findViewById(id);
    }

    protected View findViewAndSetClick(int id, View.OnClickListener listener) {
        return setClickListener(itemView.findViewById(id), listener);
    }

    protected <T extends View> T setClickListener(T view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    protected void onInit() {

    }
}

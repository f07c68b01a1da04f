/*
 * Connects the fragment's recycler view and try-again button to an inflated view, and undoes both
 * in unbind. Taps on the button go through a debouncing listener to onTryAgainClick.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CustomPaymentFragment_ViewBinding implements Unbinder {

    private CustomPaymentFragment target;

    private View tryAgainButton;

    public CustomPaymentFragment_ViewBinding(final CustomPaymentFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        tryAgainButton = Utils.findRequiredView(source, R.id.try_again_button, "method 'onTryAgainClick'");
        tryAgainButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTryAgainClick();
            }
        });
    }

    @Override
    public void unbind() {
        CustomPaymentFragment target = this.target;
        // unbind may run only once. A second call throws because target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;

        // Removing the listener stops the button from holding the fragment after unbinding.
        tryAgainButton.setOnClickListener(null);
        tryAgainButton = null;
    }
}

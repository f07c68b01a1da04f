/*
 * Binds the fragment's toolbar and settings list to views found under a root view, and sets those
 * fields back to null on unbind.
 */
package com.taldetra.terminal.hardware.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class N5PinPadConfigurationFragment_ViewBinding implements Unbinder {
    private N5PinPadConfigurationFragment target;

    public N5PinPadConfigurationFragment_ViewBinding(N5PinPadConfigurationFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if no view has the id or the view is of another type; the
        // quoted field name goes into that error message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.settings_recycler_view, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        N5PinPadConfigurationFragment target = this.target;
        // A second unbind throws, because the first one nulls the target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.recyclerView = null;
    }
}

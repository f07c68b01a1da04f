/*
 * Binds the hardware fragment's toolbar and recycler view fields to the views with ids app_toolbar
 * and settings_recycler_view, failing if either view is missing or of the wrong type. unbind
 * clears both fields and the held fragment; a second call throws IllegalStateException because the
 * target is already null.
 */
package com.ixtavex.ypos.terminal.hardware.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class HardwareConfigurationFragment_ViewBinding implements Unbinder
{
    private HardwareConfigurationFragment target;

    public HardwareConfigurationFragment_ViewBinding(HardwareConfigurationFragment target, View source)
    {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.settings_recycler_view, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind()
    {
        HardwareConfigurationFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.recyclerView = null;
    }
}

package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container that settings dialogs put their content in (a list or a form) before handing it to
 * DialogHelper's setCustomView.
 */
public class PosAlertFrameLayout extends FrameLayout {
    public PosAlertFrameLayout(Context context) {
        super(context);
    }
}

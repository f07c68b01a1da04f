package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.view.View;

/** An empty view that only takes room, such as the blank key of the PIN pad's last row. */
public class SpacerView extends View {
    public SpacerView(Context context) {
        super(context);
    }
}

package com.ixtavex.ypos.terminal.common.views.refresh;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

/**
 * Drives a list's pull-to-refresh spinner: shows and hides it for loads started in code, hands
 * the pull to a listener, and sets its colours and where it appears.
 */
public class SwipeRefreshController {

    private final SwipeRefreshLayout layout;

    public SwipeRefreshController(SwipeRefreshLayout layout) {
        this.layout = layout;
    }

    public void setRefreshing(boolean refreshing) {
        // Posted, so a load started before the first layout still shows the spinner.
        layout.post(() -> layout.setRefreshing(refreshing));
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        layout.setOnRefreshListener(listener);
    }

    public void setColorSchemeResources(int... colorResIds) {
        layout.setColorSchemeResources(colorResIds);
    }

    /** The spinner rests offset pixels below the top of the list. */
    public void setProgressOffset(int offset) {
        layout.setProgressViewOffset(false, offset, offset + DeviceUtils.dpToPx(64));
    }
}

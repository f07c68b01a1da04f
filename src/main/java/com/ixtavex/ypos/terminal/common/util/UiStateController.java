/*
 * Keeps a screen on at most one of its state views at a time: the Builder fills the
 * package-private view and animation fields, and build hides every view and starts on the content.
 * Each public show method ends in the private show(View), which stops the swipe-refresh spinner,
 * fades the view in shown out and the new one in, and records it in shown; the is* queries read
 * that same field. Aliases such as showEmptyState, showPaymentPanel and onFirstNotification only
 * forward to these. showLoading also stamps loadingStartTime so callers can tell how long loading
 * has been visible.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixtavex.ypos.terminal.order.fragments.OrderCheckoutFragment;

/**
 * Switches a screen between its loading, content, empty and error views: the one shown fades in,
 * the others fade out. The builder's setters come under the several names its callers use.
 */
public class UiStateController {

    /**
     * Any of these may stay null; showing an unset view hides the current one and leaves nothing
     * visible.
     */
    View loadingView;
    View contentView;
    View errorView;
    View emptyView;
    View secondaryContentView;
    View receiptView;
    View customView;
    SwipeRefreshLayout refreshView;
    /**
     * Animation resource ids; 0 means the views switch without animating.
     */
    int inAnimation;
    int outAnimation;
    /**
     * The view currently made visible by this controller, or null after hide() or after showing an
     * unset view.
     */
    private View shown;
    /**
     * elapsedRealtime in ms when loading last began; 0 until the first showLoading.
     */
    private long loadingStartTime;

    public static class Builder {
        /**
         * Every setter writes straight into this one instance and build hands it out, so calling
         * build twice returns the same controller.
         */
        private final UiStateController controller = new UiStateController();

        public Builder setLoadingView(View view) {
            controller.loadingView = view;
            return this;
        }

        public Builder loadingView(View view) {
            controller.loadingView = view;
            return this;
        }

        public Builder loading(View view) {
            controller.loadingView = view;
            return this;
        }

        public Builder setContentView(View view) {
            controller.contentView = view;
            return this;
        }

        public Builder contentView(View view) {
            controller.contentView = view;
            return this;
        }

        public Builder content(View view) {
            controller.contentView = view;
            return this;
        }

        public Builder setErrorView(View view) {
            controller.errorView = view;
            return this;
        }

        public Builder errorView(View view) {
            controller.errorView = view;
            return this;
        }

        public Builder error(View view) {
            controller.errorView = view;
            return this;
        }

        public Builder setEmptyView(View view) {
            controller.emptyView = view;
            return this;
        }

        public Builder emptyView(View view) {
            controller.emptyView = view;
            return this;
        }

        public Builder empty(View view) {
            controller.emptyView = view;
            return this;
        }

        public Builder setSecondaryContentView(View view) {
            controller.secondaryContentView = view;
            return this;
        }

        public Builder setReceiptView(View view) {
            controller.receiptView = view;
            return this;
        }

        public Builder setCustomView(View view) {
            controller.customView = view;
            return this;
        }

        public Builder setInAnimation(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder inAnimation(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder setFadeIn(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder fadeIn(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder setFadeInAnim(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder fadeInAnim(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder setFadeInAnimation(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder fadeInAnimation(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder setShowAnimation(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder showAnimation(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder setEnterAnimation(int animation) {
            controller.inAnimation = animation;
            return this;
        }

        public Builder setOutAnimation(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder outAnimation(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder setFadeOut(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder fadeOut(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder setFadeOutAnim(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder fadeOutAnim(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder setFadeOutAnimation(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder fadeOutAnimation(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder setHideAnimation(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder hideAnimation(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder setExitAnimation(int animation) {
            controller.outAnimation = animation;
            return this;
        }

        public Builder setRefreshView(SwipeRefreshLayout view) {
            controller.refreshView = view;
            return this;
        }

        public Builder swipeRefresh(SwipeRefreshLayout view) {
            controller.refreshView = view;
            return this;
        }

        public UiStateController build() {
            // Hiding everything first gives a known start whatever visibility the layout declared;
            // the content then appears without the in animation.
            controller.hideAll();
            // the screen starts on its content (a login form shows before anything loads)
            if (controller.contentView != null) controller.contentView.setVisibility(View.VISIBLE);
            // shown points at the content, possibly null, so the first switch fades the content
            // out.
            controller.shown = controller.contentView;
            return controller;
        }
    }

    private void hideAll() {
        for (View view : new View[]{loadingView, contentView, errorView, emptyView, secondaryContentView, receiptView, customView}) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void show(View view) {
        // The spinner is stopped for any view but loading, and before the early return, so
        // re-showing the content still ends a pull-to-refresh.
        if (refreshView != null && view != loadingView) {
            refreshView.setRefreshing(false);
        }
        // Re-showing the visible view neither animates nor touches visibility.
        if (view == shown) {
            return;
        }
        if (shown != null) {
            // The out animation is started on the old view just before it is set GONE.
            if (outAnimation != 0) {
                shown.startAnimation(AnimationUtils.loadAnimation(shown.getContext(), outAnimation));
            }
            shown.setVisibility(View.GONE);
        }
        // Updated even for null, which is how showing an unset view leaves the screen blank.
        shown = view;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            if (inAnimation != 0) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), inAnimation));
            }
        }
    }

    /** Hides whichever view is shown. */
    public void hide() {
        // No out animation here, and the refresh spinner is left as it is.
        if (shown != null) {
            shown.setVisibility(View.GONE);
            shown = null;
        }
    }

    public void showLoading() {
        // The start time is kept while loading stays up: showLoading at 1000 ms and again at 1500
        // ms leaves 1000. It is renewed on the very first call or once another view has been shown
        // in between.
        if (shown != loadingView || loadingStartTime == 0) {
            loadingStartTime = SystemClock.elapsedRealtime();
        }
        show(loadingView);
    }

    public void hideLoading() {
        // Only leaves the loading view; an error or empty view shown meanwhile stays up.
        if (shown == loadingView) {
            showContent();
        }
    }

    public void showContent() {
        show(contentView);
    }

    public void showSecondaryContent() {
        show(secondaryContentView);
    }

    public void showEmpty() {
        show(emptyView);
    }

    public void showEmptyState() {
        showEmpty();
    }

    public void showError() {
        show(errorView);
    }

    public void showPaymentPanel() {
        showContent();
    }

    public void showEmptyPanel() {
        showEmpty();
    }

    public void showReceiptPanel() {
        show(receiptView);
    }

    /** The state numbers the presenters give (ActPresenter.uiState): 0 content, 1 error, 2 loading, 3 receipt. */
    public void setState(int state) {
        // Any other number, 0 included, falls to the content.
        switch (state) {
            case 1: showError(); break;
            case 2: showLoading(); break;
            case 3: showReceiptPanel(); break;
            default: showContent();
        }
    }

    public boolean isLoading() {
        // The null check keeps an unset loading view from counting as loading while nothing is
        // shown.
        return shown != null && shown == loadingView;
    }

    public boolean isContentShown() {
        // Same null guard as isLoading, for an unset content view.
        return shown != null && shown == contentView;
    }

    public boolean isContentShowing() {
        return isContentShown();
    }

    /** When the loading view was last shown (elapsed real time, ms). */
    public long getLoadingStartTime() {
        return loadingStartTime;
    }

    public void onFirstNotification() {
        showLoading();
    }

    public void onSecondNotification() {
        showContent();
    }

    public void onThirdNotification() {
        showError();
    }

    /**
     * Shows the view for a checkout state (OrderCheckoutFragment.STATE_*): a paid or refunded order
     * shows the receipt panel where the screen has one, any other state the content.
     */
    public void showState(int checkoutState) {
        // Only paid or refunded count as closed; without a receipt view even those show the
        // content.
        boolean closed = checkoutState == OrderCheckoutFragment.STATE_PAID
                || checkoutState == OrderCheckoutFragment.STATE_REFUNDED;
        if (closed && receiptView != null) {
            showReceiptPanel();
        } else {
            showContent();
        }
    }

    /** Shows the loading view while an action runs; hide() takes it away again (the cash drawer screens). */
    public void show() {
        showLoading();
    }
}

/*
 * Shows a single URL, passed in the arguments, in a full-screen WebView with JavaScript enabled
 * and links kept inside the view. When requested, a loading view covers the page until loading
 * ends, and redirects are tracked so it stays up until the final page finishes rather than the
 * first one. Views are found by hand in onViewBind because ButterKnife binding is turned off. The
 * url field marks setup as done; onDestroyView clears it and destroys the WebView so a recreated
 * view is set up again.
 */
package com.ixtavex.ypos.terminal.common.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;

public class WebBrowserFragment extends BaseFragment {

    WebView webView;

    TextView loadingLabel;

    private String url;
    private boolean showLoading;

    private UiStateController loadingState;

    public static WebBrowserFragment newInstance(String url, boolean showLoading) {
        final WebBrowserFragment fragment = new WebBrowserFragment();
        final Bundle args = new Bundle();
        args.putInt("layoutIdArg", R.layout.common_f_browser_fullscreen);
        args.putString("EXTRA_URL", url);
        args.putBoolean("EXTRA_SHOW_LOADING", showLoading);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isButterKnifeEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-null url means this view was already set up, so setup and loading are not
        // repeated.
        if (this.url != null) {
            return;
        }

        view.setPadding(0, 0, 0, 0);

        url = getArguments().getString("EXTRA_URL", null);
        showLoading = getArguments().getBoolean("EXTRA_SHOW_LOADING", false);

        loadingLabel.setText("");
        hideSoftKeyboard();

        loadingState = new UiStateController.Builder()
                .setLoadingView(view.findViewById(R.id.loading_ui))
                .setContentView(view.findViewById(R.id.webview))
                .setFadeIn(R.anim.fade_in)
                .setFadeOut(R.anim.fade_out)
                .build();

        if (showLoading) {
            loadingState.showLoading();
        } else {
            loadingState.showContent();
        }

        // An initial scale of 1 with overview mode and a wide viewport lets the page start zoomed
        // out to fit the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new WebPageClient());

        // load the page after a short delay
        view.postDelayed(WebBrowserFragment.this::loadPage, 300);
    }

    private void loadPage() {
        // The view may be destroyed during the delay.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onViewBind(View rootView) {
        webView = (WebView) findView(R.id.webview);
        loadingLabel = (TextView) findView(R.id.loading_ui_label);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        url = null;
    }

    @Override
    public String getLogTag() {
        return "WebBrowserFragment";
    }

    /**
     * ready is false while a load is in progress; redirected marks a new URL requested before the
     * current one finished.
     */
    private class WebPageClient extends WebViewClient {

        boolean ready = true;
        boolean redirected = false;

        /**
         * Every navigation is loaded in this same WebView, and returning true stops the system
         * from handling the URL elsewhere. A request that arrives mid-load counts as a redirect.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url1) {
            if (!ready) {
                redirected = true;
            }
            ready = false;
            webView.loadUrl(url1);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toaster.showMessage(getActivity(), getString(R.string.web_error, description));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ready = false;
        }

        /**
         * Example: page A starts, redirects to B, so A's finish only clears redirected; B's finish
         * then sets ready and, if showLoading, reveals the content 100 ms later.
         */
        @Override
        public void onPageFinished(WebView view, String url1) {
            if (!redirected) {
                ready = true;
            }
            if (ready && !redirected) {
                if (null != view && showLoading) {
                    ThreadUtils.runDelayed(WebPageClient.this::showContent, 100);
                }
            } else {
                redirected = false;
            }
        }

        /**
         * The delayed call may run after the view is destroyed, so the content is switched only
         * while a view exists.
         */
        private void showContent() {
            if (getView() != null) {
                loadingState.showContent();
            }
        }
    }
}

/*
 * Shows a URL in a full-screen dialog with an OK button that dismisses it. show inflates the
 * layout, and ViewHolder binds its views, starts in the loading state, enables JavaScript and DOM
 * storage, and loads the URL 300 ms later. PageWebViewClient keeps every navigation inside the
 * same WebView. It switches to the content view 100 ms after a page finishes that was not cut
 * short by a redirect. Load errors are shown as an error toast built from the fragment's web_error
 * string.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

public class WebBrowserDialogShower {
    private final BaseFragment fragment;
    private final String       url;

    public WebBrowserDialogShower(BaseFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    public void show() {
        Context context = fragment.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.common_f_browser, null, false);
        // The holder is not stored; it stays reachable through the web view client and the posted
        // load.
        new ViewHolder(v, this);

        new DialogHelper.DialogBuilder(fragment.getActivity())
            .setCustomView(v)
            .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
            .setHeight(WindowManager.LayoutParams.MATCH_PARENT)
            .setPositiveButton(R.string.ok_button_text, WebBrowserDialogShower::dismissDialog)
            .show();
    }

    /**
     * Used as the OK button listener; it only dismisses, whatever button index is passed.
     */
    private static void dismissDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    public static class ViewHolder {
        @BindView(R.id.webview) WebView  webView;
        @BindView(R.id.loading_ui_label) TextView loadingLabel;

        private final UiStateController stateController;
        private final WebBrowserDialogShower shower;
        private final View rootView;

        public ViewHolder(View rootView, WebBrowserDialogShower shower) {
            this.rootView = rootView;
            this.shower = shower;

            ButterKnife.bind(this, rootView);

            // Clears the loading label, so the loading view shows no text.
            this.loadingLabel.setText("");

            this.stateController = new UiStateController.Builder()
                .setLoadingView(rootView.findViewById(R.id.loading_ui))
                .setContentView(rootView.findViewById(R.id.content_ui))
                .setInAnimation(R.anim.fade_in)
                .setOutAnimation(R.anim.fade_out)
                .build();

            // The content view stays hidden until PageWebViewClient calls showContent.
            stateController.showLoading();

            webView.setWebViewClient(new PageWebViewClient());
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);

            // The URL is loaded 300 ms after setup, through the root view's message queue, not
            // inside the constructor.
            rootView.postDelayed(() -> loadUrl(shower), 300);
        }

        private void loadUrl(WebBrowserDialogShower shower) {
            webView.loadUrl(shower.url);
        }

        /**
         * redirected marks a navigation started after the first one; firstLoad is true while no
         * page has started since the last finished load.
         */
        private class PageWebViewClient extends WebViewClient {
            boolean redirected;
            boolean firstLoad = true;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any override after a page has started counts as a redirect.
                if (!firstLoad) redirected = true;

                firstLoad = false;
                // Loads the new URL in the same WebView and returns true, so the system never
                // hands the link to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Uses the shower's fragment for both the activity and the message string, with
                // the WebView's description inserted.
                Toaster.showError(shower.fragment.getActivity(), shower.fragment.getString(R.string.web_error, description));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Marks that a page is in progress, so a later override counts as a redirect.
                firstLoad = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trace: a plain load finishes with redirected false and shows the content. With a
                // redirect, the interrupted page's finish only clears redirected, and the next
                // finish shows the content.
                if (!redirected) firstLoad = true;

                if (firstLoad && !redirected) {
                    // The 100 ms delay gives the page time to render before the fade to content;
                    // with a null view, nothing is shown.
                    if (view != null) view.postDelayed(stateController::showContent, 100);
                } else redirected = false;
            }
        }
    }
}

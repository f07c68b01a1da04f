/*
 * Finds the WebView and the loading label by id in the source view, assigns them to
 * WebBrowserDialogShower.ViewHolder, and clears them on unbind.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class WebBrowserDialogShower$ViewHolder_ViewBinding implements Unbinder {
  private WebBrowserDialogShower.ViewHolder target;

  public WebBrowserDialogShower$ViewHolder_ViewBinding(WebBrowserDialogShower.ViewHolder target, View source) {
    this.target = target;

    target.webView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    target.loadingLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.loading_ui_label, "field 'loadingLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    WebBrowserDialogShower.ViewHolder target = this.target;
    // A second unbind call throws instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.loadingLabel = null;
  }
}

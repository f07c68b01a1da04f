/*
 * Fills LoginFragment's annotated view fields from a root view and clears them again through the
 * Unbinder interface. A required lookup throws if its view is missing or has the wrong type. The
 * two logo views are optional and may stay null. centerContainer uses plain findViewById, so it
 * may also be null. unbind may run only once: it drops the target reference first, so a second
 * call throws IllegalStateException.
 */
package com.ixtavex.ypos.terminal.auth.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  public LoginFragment_ViewBinding(LoginFragment target, View source) {
    this.target = target;

    // The quoted field name goes into the error message when a required view is missing.
    target.loginEdit = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login_edit, "field 'loginEdit'", EditText.class);
    target.centerContainer = source.findViewById(R.id.center_container);
    target.tabletLogoImageView = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.logo_image_view, "field 'tabletLogoImageView'", ImageView.class);
    target.phoneLogoImageView = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.logo_image_view_phone, "field 'phoneLogoImageView'", ImageView.class);
    target.endpointLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.endpoint_label, "field 'endpointLabel'", TextView.class);
    target.versionLabel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.version_label, "field 'versionLabel'", TextView.class);
    target.softwareLicense = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.software_license, "field 'softwareLicense'", TextView.class);
    target.privacyAndSecurity = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.privacy_and_security, "field 'privacyAndSecurity'", TextView.class);
    target.userAgreement = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.user_agreement, "field 'userAgreement'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field releases the view references, so the fragment no longer holds its views
    // after unbinding.
    target.loginEdit = null;
    target.centerContainer = null;
    target.tabletLogoImageView = null;
    target.phoneLogoImageView = null;
    target.endpointLabel = null;
    target.versionLabel = null;
    target.softwareLicense = null;
    target.privacyAndSecurity = null;
    target.userAgreement = null;
  }
}

/*
 * Runs the login screen. It collects a tenant, a login and a password, checks them, and on submit
 * calls AuthService.login. On success it stores the returned tokens as a PosAccount and tells the
 * main activity that login is complete. Views are wired in onViewBind and set up in onViewCreated.
 * Focusing any field animates the centre block up, and the IME back key brings it down, with
 * _centerShifted stopping repeat animations. A region menu on the endpoint label changes the
 * selected ServerEndpoints entry, which decides which legal-document links are shown.
 */
package com.ixtavex.ypos.terminal.auth.fragments;

import android.accounts.Account;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.api.AuthService;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.Validators;
import com.ixtavex.ypos.terminal.common.util.ViewResources;
import com.ixtavex.ypos.terminal.common.ui.ViewUtils;
import com.ixtavex.ypos.terminal.common.views.EditTextBackEvent;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.ILoginResponse;
import com.ixtavex.ypos.terminal.core.theme.ThemeResources;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends BaseFragment {

    /**
     * Switches between the loading_ui and content_ui views; it is built in onViewCreated, so
     * attemptLogin and onLoginError need the view to exist first.
     */
    private UiStateController _loader;
    /**
     * True while the centre block is moved up; shiftCenterContent compares against it so only real
     * changes animate.
     */
    private boolean _centerShifted;

    /**
     * Set by findView in onViewBind, not by binding annotations; _tanantLink and _password must be
     * EditTextBackEvent instances because setupFocusListeners casts them.
     */
    View _login;
    EditText _tanantLink;
    EditText _password;
    @BindView(R.id.center_container) View centerContainer;
    @BindView(R.id.login_edit) EditText loginEdit;
    @BindView(R.id.logo_image_view) ImageView tabletLogoImageView;
    @BindView(R.id.logo_image_view_phone) ImageView phoneLogoImageView;
    @BindView(R.id.endpoint_label) TextView endpointLabel;
    @BindView(R.id.version_label) TextView versionLabel;
    @BindView(R.id.software_license) TextView softwareLicense;
    @BindView(R.id.privacy_and_security) TextView privacyAndSecurity;
    @BindView(R.id.user_agreement) TextView userAgreement;

    public static BaseFragment newInstance() {

        LoginFragment fragment = new LoginFragment();

        final Bundle args = new Bundle();
        // The layout resource id travels in the arguments bundle under the key layoutIdArg.
        args.putInt("layoutIdArg", R.layout.auth_f_login);

        fragment.setArguments(args);

        return fragment;
    }

    // ################################
    // Lifecycle
    // ################################

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both the loading and the content view are looked up from the root view, so both ids must
        // exist in the layout.
        _loader = new UiStateController.Builder()
                .loadingView(view.findViewById(R.id.loading_ui))
                .contentView(view.findViewById(R.id.content_ui))
                .fadeIn(R.anim.new_fade_in)
                .fadeOut(R.anim.new_fade_out)
                .build();

        // _password is only assigned in onViewBind, so that hook must have run before this line or
        // it throws NullPointerException.
        _password.setOnEditorActionListener((v, actionId, event) -> {
            return handleEditorAction(v, actionId, event);
        });

        setupFocusListeners();

        // Both logo views are optional in the binding and may be absent from a given layout, hence
        // the null checks.
        if (phoneLogoImageView != null) {
            phoneLogoImageView.setImageResource(ThemeResources.getLogo(ThemeResources.PHONE_PIN_LOCK));
        }

        if (tabletLogoImageView != null) {
            tabletLogoImageView.setImageResource(ThemeResources.getLogo(ThemeResources.TABLET_LOGIN));
        }

        versionLabel.setText(Formatter.getVersionString());

        // Zero means no override, so the label shows the selected endpoint's own name.
        updateEndpointLabel(0);

        // chevron icon on phones
        if (!DeviceUtils.isTablet()) {
            // On phones a white-tinted down triangle is drawn at the end of the label as a cue
            // that it opens the region menu.
            endpointLabel.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ViewResources.getTintedDrawable(R.drawable.ic_triangle_down, R.color.white),
                    null);
        }
    }

    /**
     * Only the Go action starts a login and consumes the event; any other action returns false so
     * default handling goes on.
     */
    private boolean handleEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            attemptLogin();
            return true;
        }

        return false;
    }

    /**
     * One shared focus listener and one shared back listener go on all three fields, so the shift
     * state is tracked for the whole screen, not per field.
     */
    private void setupFocusListeners() {
        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            onFieldFocusChanged(v, hasFocus);
        };

        _tanantLink.setOnFocusChangeListener(listener);
        loginEdit.setOnFocusChangeListener(listener);
        _password.setOnFocusChangeListener(listener);

        // IME back key
        EditTextBackEvent.ImeBackListener backListener = (editText, text) -> {
            onImeBack(editText, text);
        };

        ((EditTextBackEvent) _tanantLink).setOnEditTextImeBackListener(backListener);
        ((EditTextBackEvent) loginEdit).setOnEditTextImeBackListener(backListener);
        ((EditTextBackEvent) _password).setOnEditTextImeBackListener(backListener);
    }

    /**
     * Losing focus does nothing here; the block only moves down on IME back or when a login
     * starts.
     */
    private void onFieldFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            shiftCenterContent(true);
        }
    }

    private void onImeBack(EditTextBackEvent editText, String text) {
        shiftCenterContent(false);

        // Clearing focus on all three fields makes a later tap on any field fire hasFocus true
        // again and shift the block up.
        _tanantLink.clearFocus();
        loginEdit.clearFocus();
        _password.clearFocus();
    }

    // shift the center content up while a field has focus and the keyboard is shown
    private void shiftCenterContent(boolean up) {
        // Moving focus from one field to another calls this with up true again; the early return
        // stops a second upward animation.
        if (_centerShifted == up) return;
        _centerShifted = up;

        final int tableLogoHeight;

        // On phones 30dp is subtracted from the logo height, so the block moves up 30dp less than
        // the full logo height would give.
        if (DeviceUtils.isTablet()) {
            tableLogoHeight = tabletLogoImageView.getMeasuredHeight();
        } else {
            tableLogoHeight = phoneLogoImageView.getMeasuredHeight() - DeviceUtils.dpToPx(30.0F);
        }


        // Going up, the offset is -getY() - H + 16dp, which puts the block's top at 16dp minus H.
        // For example, getY 300px, H 200px and 16dp = 48px give translationY -452 and a final top
        // of -152. getY is read while the translation is still 0, which the _centerShifted guard
        // ensures. Going down just resets the translation to 0.
        centerContainer.animate()
                .translationY(up ? (-centerContainer.getY() - tableLogoHeight + DeviceUtils.dpToPx(16.0F)) : 0.0F)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    @Override
    protected void onViewBind(View view) {
        // These three views are looked up by hand, and the rest come from the binding class, so
        // annotated fields such as endpointLabel must already be bound when this runs.
        _login = findView(R.id.login_button);
        _tanantLink = findView(R.id.tenant_link_edit);
        _password = findView(R.id.password_edit);

        onClick(R.id.login_button, this::onLoginClicked);
        endpointLabel.setOnClickListener(this::onEndpointClicked);

        // The parent is fetched once here and captured by the three link listeners, so they keep
        // using that same instance.
        LoginGodFragment authFragment = getAuthParent();
        softwareLicense.setOnClickListener(v -> onSoftwareLicenseClicked(authFragment, v));
        privacyAndSecurity.setOnClickListener(v -> onPrivacyClicked(authFragment, v));
        userAgreement.setOnClickListener(v -> onUserAgreementClicked(authFragment, v));
    }

    // ################################
    // INTERNAL
    // ################################

    private void onLoginClicked(View view) {
        attemptLogin();
    }

    private void onEndpointClicked(View view) {
        showEndpointDialog();
    }

    /**
     * These static handlers get the parent passed in and only forward the click to
     * LoginGodFragment.
     */
    private static void onSoftwareLicenseClicked(LoginGodFragment parent, View view) {
        parent.openSoftwareLicense();
    }

    private static void onPrivacyClicked(LoginGodFragment parent, View view) {
        parent.openPrivacyPolicy();
    }

    private static void onUserAgreementClicked(LoginGodFragment parent, View view) {
        parent.openUserAgreement();
    }

    /**
     * Throws ClassCastException if the parent fragment is not a LoginGodFragment;
     * getParentFragment returns null when this fragment is not nested.
     */
    private LoginGodFragment getAuthParent() {
        return (LoginGodFragment) getParentFragment();
    }

    /**
     * Builds one menu entry per endpoint, in list order, and anchors the popup to endpointLabel.
     */
    private void showEndpointDialog() {
        List<DialogOptions> options = new ArrayList<>();
        List<ServerEndpoints.Endpoint> regions = ServerEndpoints.getEndpoints();

        for (int i = 0; i < regions.size(); i++) {
            final ServerEndpoints.Endpoint region = regions.get(i);
            options.add(
                    new DialogOptions(
                            getString(region.nameResId),
                            null,
                            0,
                            dialog -> onRegionChosen(region, dialog)));

            // The endpoint with id 2 gets a second entry right after it, labelled R.string.europa,
            // which selects the same endpoint but keeps the europa text on the label. For example,
            // endpoints with ids 1, 2 and 3 give four entries: 1, 2, europa, 3.
            if (region.id == 2) { // add Europa
                options.add(
                        new DialogOptions(
                                getString(R.string.europa),
                                null,
                                0,
                                dialog -> onEuropaChosen(region, dialog)));
            }
        }

        AlertDialogHelper.showPopupMenu(options, endpointLabel, getActivity());
    }

    private void onRegionChosen(ServerEndpoints.Endpoint region, DialogInterface dialog) {
        ServerEndpoints.setSelected(region);
        updateEndpointLabel(0);
    }

    private void onEuropaChosen(ServerEndpoints.Endpoint region, DialogInterface dialog) {
        ServerEndpoints.setSelected(region);
        updateEndpointLabel(R.string.europa);
    }

    /**
     * A non-zero overrideStrRes replaces the endpoint name, and 0 falls back to ep.nameResId; it
     * is called from onViewCreated and after each menu choice.
     */
    private void updateEndpointLabel(int overrideStrRes) {
        final ServerEndpoints.Endpoint ep = ServerEndpoints.getSelected();
        // With zero or one endpoint there is nothing to choose, so the label is hidden entirely.
        final boolean singleEndpoint = ServerEndpoints.getEndpoints().size() <= 1;
        endpointLabel.setVisibility(singleEndpoint ? View.GONE : View.VISIBLE);

        endpointLabel.setText(overrideStrRes == 0 ? ep.nameResId : overrideStrRes);

        // A non-empty termsOfUseUrl on the endpoint's currency shows only the user agreement link;
        // otherwise the software licence and privacy links show and the agreement is hidden.
        boolean hasAcceptanceDocuments = !Utilities.isEmptyText(ep.currency.termsOfUseUrl);
        ViewUtils.setVisibility(softwareLicense, hasAcceptanceDocuments ? View.GONE : View.VISIBLE);
        ViewUtils.setVisibility(privacyAndSecurity, hasAcceptanceDocuments ? View.GONE : View.VISIBLE);
        ViewUtils.setVisibility(userAgreement, hasAcceptanceDocuments ? View.VISIBLE : View.GONE);
    }

    /**
     * Every field is checked even after an earlier one fails, so all empty fields show their error
     * at once; it returns true only when all three pass.
     */
    private boolean validateInputs() {
        String tenant = _tanantLink.getText().toString().trim();
        String login = loginEdit.getText().toString().trim();
        // Unlike tenant and login, the password is not trimmed, so any spaces typed around it are
        // kept.
        String password = _password.getText().toString();

        String tenantMsg = Validators.validateNotEmpty(tenant);
        boolean valid = true;

        if (tenantMsg != null) {
            _tanantLink.setError(tenantMsg);
            valid = false;
        }

        tenantMsg = Validators.validateNotEmpty(login);
        if (tenantMsg != null) {
            loginEdit.setError(tenantMsg);
            valid = false;
        }

        tenantMsg = Validators.validateNotEmpty(password);
        if (tenantMsg != null) {
            _password.setError(tenantMsg);
            valid = false;
        }

        return valid;
    }

    /**
     * Stops without a request if validation fails; otherwise it shows the loader, hides the
     * keyboard and drops the centre block before sending.
     */
    public void attemptLogin() {
        if (!validateInputs()) return;

        _loader.showLoading();
        hideSoftKeyboard();
        shiftCenterContent(false);

        // The text is read again with the same trimming used in validation, so the values sent
        // match the ones that were checked.
        String tenant = _tanantLink.getText().toString().trim();
        String login = loginEdit.getText().toString().trim();
        String password = _password.getText().toString();

        // The subscription is registered through addSub, and success and error each go to their
        // own handler.
        addSub(AuthService.getInstance().login(tenant, login, password)
                .subscribe(
                        response -> onLoginSuccess(login, tenant, response),
                        this::onLoginError));
    }

    /**
     * If the fragment's view is gone when the response arrives, the account step is skipped. The
     * login typed on screen names the account, and the tenant is stored together with the tokens
     * and the employee id.
     */
    private void onLoginSuccess(String langin, String tenant, ILoginResponse response) {
        if (getView() == null) return;

        PosAccount account = new PosAccount(langin);
        Credentials creds = new Credentials(
                response.getAccessToken(),
                response.getRefreshToken(),
                tenant,
                response.getEmployeeId());

        onAccountAdded(account, creds);
    }

    /**
     * The exception is logged before the view check, so a failure is recorded even after the view
     * is destroyed.
     */
    private void onLoginError(Throwable e) {
        AppLogger.logException(e);

        if (getView() == null) return;

        _loader.hideLoading();

        // The throwable becomes a PosFail and is shown in a dialog from ErrorHandler; the loader
        // was hidden first so the form can be used again.
        PosFail fail = PosFail.fromThrowable(e);
        processDialog(ErrorHandler.createFailDialog(fail, getActivity()));
    }

    /**
     * Saves the account with its credentials, then hands control to the main activity; it is
     * public and takes any Account, not only one built here.
     */
    public void onAccountAdded(Account account, Credentials credentials) {
        PosAccount.addAccount(account, credentials, getContext());
        getMainActivity().onLoginCompleted();
    }

    @Override
    public String getLogTag() {
        return "LoginFragment";
    }
}

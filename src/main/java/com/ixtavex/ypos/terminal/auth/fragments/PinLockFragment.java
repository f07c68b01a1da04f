/*
 * Turns a PIN entered on the pad into a login on the stored tenant. On success the new tokens and
 * employee go into the account's credentials and session, and the account is unlocked. On failure
 * the error is logged and shown, and the pad is reset.
 */
package com.ixtavex.ypos.terminal.auth.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.api.AuthService;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.ILoginResponse;
import com.ixtavex.ypos.terminal.pin.views.PinPadView;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The locked terminal: a four-digit PIN signs an employee in again (by PIN, on the account's
 * tenant), which unlocks the terminal for that employee.
 */
public class PinLockFragment extends BaseFragment {

    private PinPadView pinPad;

    public static BaseFragment newInstance() {
        return new PinLockFragment();
    }

    @Override
    public String getLogTag() {
        return "PinLockFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pinPad = new PinPadView(inflater.getContext(), false, true, false);
        pinPad.setOnCodeEnteredListener(this::onCodeEntered);
        return pinPad;
    }

    private void onCodeEntered(CharSequence pin) {
        Credentials credentials = PosAccount.getCredentials();
        // With no credentials there is no account to unlock, so logout returns to the login
        // screen.
        if (credentials == null) {
            PosAccount.logout(null);
            return;
        }
        // The callbacks touch the session and the pad, so results are delivered on the Android
        // main thread.
        addSub(AuthService.getInstance().login(credentials.tenant, null, pin.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onUnlocked(credentials, response), this::onUnlockFailed));
    }

    private void onUnlocked(Credentials credentials, ILoginResponse response) {
        // A missing stored employee counts as another one: with a null stored id,
        // switchCredentials is used.
        boolean otherEmployee = credentials.employeeId == null || !credentials.employeeId.equals(response.getEmployeeId());
        // getCredentials returns the account's own object, so these changes reach the account, and
        // unlockIfValid below saves them.
        credentials.accessToken = response.getAccessToken();
        credentials.refreshToken = response.getRefreshToken();
        credentials.employeeId = response.getEmployeeId();
        credentials.accessTokenIsInvalid = false;
        PosSession session = PosAccount.getSession();
        if (otherEmployee) {
            session.switchCredentials(credentials);
        } else {
            session.setCredentials(credentials);
        }
        // unlockIfValid returns false and keeps the lock when the credentials do not count as
        // valid. hasView guards against a response that arrives after the view was destroyed.
        if (PosAccount.unlockIfValid() && hasView()) {
            getMainActivity().getImageLoader();
        }
    }

    private void onUnlockFailed(Throwable e) {
        AppLogger.logException(e);
        // The steps below need the pad and the view's context.
        if (!hasView()) {
            return;
        }
        pinPad.scheduleReset(false);
        Toaster.showAlert(getContext(), PosFail.fromThrowable(e).getErrorDescription(getContext()).getDisplayText());
    }
}

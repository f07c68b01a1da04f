/*
 * Handles taps on the login button of OAuthTestActivity. The first tap registers a
 * UsernameObserver on the auth instance's user config state. Every tap then calls login with the
 * activity's baseScopes and a callback that takes the resulting Result through two passes. The
 * first pass reveals loginSuccess on a Success. The second pass reveals loginFail on a Failure,
 * including a Failure created when the first pass threw.
 */
package com.zalsavel.android.auth;

import android.view.View;

import com.zalsavel.android.auth.model.AuthData;
import com.zalsavel.android.commons.state.StateObserver;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class LoginClickListener implements View.OnClickListener {
    final OAuthTestActivity activity;
    /**
     * OAuthTestActivity.onDestroy reads this field to unregister the observer. A null value means
     * no click has happened yet.
     */
    UsernameObserver usernameObserver;

    public final void onClick(View it) {
        // The UsernameObserver is created and registered on the first click only, so repeated
        // clicks reuse the same observer on the username view; the activity removes it at destroy.
        if (this.usernameObserver == null) {
            this.usernameObserver = new UsernameObserver(this);
            this.activity.getZalsaVelAuth().getUserConfigState().addObserver((StateObserver) this.usernameObserver);
        }
        // Every click starts a new login request with its own callback. Callbacks only set views
        // VISIBLE and never hide the other one, so after a failed and then a successful attempt
        // both loginSuccess and loginFail are shown.
        this.activity.getZalsaVelAuth().login(this.activity, -16711936, this.activity.baseScopes, new
                Function1() {
            public Object invoke(Object arg) {
                this.showLoginResult((Result) arg);
                return Unit.INSTANCE;
            }

            public final void showLoginResult(Result result) {
                Intrinsics.checkParameterIsNotNull(result, "result");
                // Example: if the layout has no loginSuccess view, findViewById returns null and
                // the null check throws. The catch then replaces result with a Failure, so the
                // second pass shows loginFail instead.
                try {
                    if (result instanceof Result.Success) {
                        AuthData data = (AuthData) ((Result.Success) result).getData();
                        View loginSuccess = activity.findViewById(R.id.loginSuccess);
                        Intrinsics.checkExpressionValueIsNotNull(loginSuccess, "findViewById<View>(R.id.loginSuccess)");
                        loginSuccess.setVisibility(View.VISIBLE);
                    } else if (!(result instanceof Result.Failure)) {
                        throw new NoWhenBranchMatchedException();
                    }
                } catch (Exception e) {

                    result = new Result.Failure(null, e, 1, null);
                }

                // Acts on any Failure, whether login returned it or the first pass produced it. A
                // Success passes through untouched.
                try {
                    if (!(result instanceof Result.Success)) {
                        if (!(result instanceof Result.Failure)) {
                            throw new NoWhenBranchMatchedException();
                        }

                        ((Result.Failure) result).getThrowable();
                        View loginFail = activity.findViewById(R.id.loginFail);
                        Intrinsics.checkExpressionValueIsNotNull(loginFail, "findViewById<View>(R.id.loginFail)");
                        loginFail.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                    Result failure = new Result.Failure(null, e, 1, null);
                }

            }
        });
    }

    LoginClickListener(OAuthTestActivity activity) {
        this.activity = activity;
    }
}

/*
 * Test screen for the auth library. The login button goes to a LoginClickListener, and the verify
 * button calls verify with verifyScopes and a callback that reveals verifySuccess or verifyFail.
 * The ZalsaVelAuthInternal instance is never held in a field. It comes from the delegate with
 * delegatedProperties[0] as the property argument. onDestroy dereferences loginClickListener,
 * which only onCreate assigns, and uses it to unregister the observer that a login tap may have
 * added.
 */
package com.zalsavel.android.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zalsavel.android.auth.model.AuthData;
import com.zalsavel.android.commons.state.StateObserver;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class OAuthTestActivity extends Activity {

    /**
     * Property metadata passed to the delegate. Index 0 is the zalsaVelAuth property, the only
     * entry.
     */
    static final KProperty[] delegatedProperties;

    static {
        // Built once when the class loads. ServiceLocatorDelegate.getValue only checks that this
        // property argument is non-null, so the lookup goes by the delegate's class, not by this
        // metadata.
        delegatedProperties = new KProperty[]{
                (KProperty) Reflection.property1(new PropertyReference1Impl(
                        Reflection.getOrCreateKotlinClass(OAuthTestActivity.class), "zalsaVelAuth",
                        "getZalsaVelAuth()Lcom/zalsavel/android/auth/ZalsaVelAuthInternal;"))
        };
    }

    /**
     * Kept in a field so onDestroy can reach the observer it registers on the first login tap.
     */
    private LoginClickListener loginClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_test);

        loginClickListener = new LoginClickListener(this);
        findViewById(R.id.login).setOnClickListener(loginClickListener);
        findViewById(R.id.verify)
                .setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        // Each tap starts a new verify with its own callback. Unlike login, no
                        // observer is registered, so there is nothing to remove in onDestroy.
                        OAuthTestActivity.this.getZalsaVelAuth()
                                .verify(OAuthTestActivity.this, -16711936, OAuthTestActivity.this.verifyScopes,
                                        new Function1() {
                                            public Object invoke(Object result) {
                                                this.showVerifyResult((Result) result);
                                                return Unit.INSTANCE;
                                            }

                                            public final void showVerifyResult(Result result) {
                                                Intrinsics.checkParameterIsNotNull(result, "result");
                                                // If the layout lacks verifySuccess, the null check
                                                // throws. The catch then turns result into a
                                                // Failure, so the next block reveals verifyFail
                                                // instead.
                                                try {
                                                    if (result instanceof Result.Success) {
                                                        AuthData data = (AuthData) ((Result.Success) result).getData();
                                                        View verifySuccess = OAuthTestActivity.this.findViewById(R.id.verifySuccess);
                                                        Intrinsics.checkExpressionValueIsNotNull(verifySuccess, "findViewById<View>(R.id.verifySuccess)");
                                                        verifySuccess.setVisibility(View.VISIBLE);
                                                    } else if (!(result instanceof Result.Failure)) {
                                                        throw new NoWhenBranchMatchedException();
                                                    }
                                                } catch (Exception e) {
                                                    result = new Result.Failure(null, e, 1, null);
                                                }

                                                try {
                                                    // Reveals verifyFail for any Failure. Neither block
                                                    // hides the other view, so after a failed and then a
                                                    // successful tap both stay visible.
                                                    if (!(result instanceof Result.Success)) {
                                                        if (!(result instanceof Result.Failure)) {
                                                            throw new NoWhenBranchMatchedException();
                                                        }

                                                        ((Result.Failure) result).getThrowable();
                                                        View verifyFail = OAuthTestActivity.this.findViewById(R.id.verifyFail);
                                                        Intrinsics.checkExpressionValueIsNotNull(verifyFail, "findViewById<View>(R.id.verifyFail)");
                                                        verifyFail.setVisibility(View.VISIBLE);
                                                    }
                                                } catch (Exception e) {
                                                    Result failure = new Result.Failure(null, e, 1, null);
                                                }

                                            }
                                        });
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The username observer that a login tap registered must not keep this screen alive.
        if (loginClickListener.usernameObserver != null) {
            getZalsaVelAuth().getUserConfigState().removeObserver((StateObserver) loginClickListener.usernameObserver);
        }
        super.onDestroy();
    }

    /**
     * The delegate asks the service locator on every getZalsaVelAuth call and keeps no value of its
     * own.
     */
    private final ServiceLocatorDelegate zalsaVelAuthDelegate = new
            ServiceLocatorDelegate<>(ZalsaVelAuthInternal.class);

    /**
     * The cast is needed because the field uses the raw ServiceLocatorDelegate type, so getValue
     * returns Object at this call.
     */
    final ZalsaVelAuthInternal getZalsaVelAuth() {
        return (ZalsaVelAuthInternal) this.zalsaVelAuthDelegate.getValue(this, delegatedProperties[0]);
    }

    /**
     * Thirteen scopes, passed to login by LoginClickListener. This field must stay declared before
     * verifyScopes, which is built from it during field initialization; below it, ArraysKt.plus
     * would receive null.
     */
    final String[] baseScopes = new String[] {"READ:PURCHASE", "WRITE:PURCHASE", "READ:PRODUCT",
            "WRITE:PRODUCT", "READ:FINANCE", "WRITE:FINANCE", "READ:USERINFO", "WRITE:USERINFO",
            "READ:ONLINEPAYMENT", "WRITE:ONLINEPAYMENT", "READ:PAYMENT", "WRITE:PAYMENT", "ALL:INTERNAL"};

    /**
     * A new 15-element array: the 13 base scopes in order, then the two refund scopes. baseScopes
     * itself is not changed.
     */
    private final String[] verifyScopes
            = ArraysKt.plus(baseScopes, new String[] {"WRITE:REFUND", "WRITE:REFUND2"});
}

/*
 * Wraps a CardPaymentActivity as a Kotlin no-argument function. Its invoke calls the activity's
 * package-private onNegativeButton and returns Unit, so the handler can go wherever a Function0 is
 * expected, such as the activity's cancel prompt. The name, owner and signature overrides describe
 * that method to Kotlin reflection.
 */
package com.zalsavel.payments.android.ui.payment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

// Function reference to CardPaymentActivity::onNegativeButton
final class NegativeButtonAction extends FunctionReference implements Function0 {
    public final void invokeNegativeButton() {
        ((CardPaymentActivity) this.receiver).onNegativeButton();
    }

    @Override
    public Object invoke() {
        this.invokeNegativeButton();
        return Unit.INSTANCE;
    }

    NegativeButtonAction(CardPaymentActivity activity) {
        super(0, activity);
    }

    @Override
    public final String getName() {
        return "onNegativeButton";
    }

    @Override
    public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(CardPaymentActivity.class);
    }

    @Override
    public final String getSignature() {
        return "onNegativeButton()V";
    }
}

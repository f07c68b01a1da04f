package com.zalsavel.payments.android.sdk.refunds

import com.zalsavel.payments.android.payment.refunds.RefundVerifyActivity
import com.zalsavel.payments.android.payment.refunds.RefundsManager
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

/** The SDK's refund re-verification screen: RefundVerifyActivity on the SDK's refunds manager. */
class RefundsActivity : RefundVerifyActivity() {
    override val refundsManager: RefundsManager
        get() = ZalsaVelSDK.INSTANCE.refundsManager
}

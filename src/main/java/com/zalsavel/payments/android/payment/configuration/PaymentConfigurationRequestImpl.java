/*
 * Fills a JSON object once in the constructor with SDK details from AppInfo and platform details
 * from PlatformInfo, and build turns that object into a string on each call. An exception thrown
 * while filling it escapes the constructor as it is, without wrapping.
 */
package com.zalsavel.payments.android.payment.configuration;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import org.json.JSONObject;

final class PaymentConfigurationRequestImpl implements PaymentConfigurationRequest {
    private final JSONObject json;

    public PaymentConfigurationRequestImpl(AppInfo appInfo,
                                           PlatformInfo platformInfo) {
        json = new JSONObject();
        try {
            JsonKt.putSdkInfo(json, appInfo);
            JsonKt.putPlatformInfo(json, platformInfo);
        } catch (Throwable cause) {
            // rethrow itself throws; the throw keyword only lets Java treat this branch as ending
            // the constructor.
            throw rethrow(cause);
        }
    }

    @Override
    public String build() {
        return json.toString();
    }

    /** Rethrows the given throwable unchanged, whether it is checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

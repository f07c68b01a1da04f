/*
 * Builds a refund request's JSON body. The constructor seeds it with app, platform and location
 * data, amount and cardPaymentUuid add top-level fields, and build returns the serialised text.
 * Unlike the other request builders here, it keeps no separate references object.
 */
package com.zalsavel.payments.android.payment.network;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.readers.core.network.JsonKt;

import org.json.JSONException;
import org.json.JSONObject;

final class RefundRequestJson implements RefundRequest {
    private final JSONObject payload;

    public RefundRequestJson(AppInfo appInfo, PlatformInfo platformInfo, LocationData location) {
        JSONObject json = new JSONObject();
        JsonKt.putSdkInfo(json, appInfo);
        JsonKt.putPlatformInfo(json, platformInfo);
        JsonKt.putLastLocation(json, location);
        payload = json;
    }

    @Override
    public RefundRequest amount(long amount) {
        try {
            // The amount is written as a JSON number exactly as given; no range or sign check
            // happens here.
            payload.put("REFUND_AMOUNT", amount);
        } catch (JSONException e) {
            throw rethrow(e);
        }

        return this;
    }

    @Override
    public RefundRequest cardPaymentUuid(String cardPaymentUuid) {
        try {
            // put with a null uuid removes any earlier CARD_PAYMENT_UUID instead of storing null.
            payload.put("CARD_PAYMENT_UUID", cardPaymentUuid);
        } catch (JSONException e) {
            throw rethrow(e);
        }

        return this;
    }

    @Override
    public String build() {
        return payload.toString();
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

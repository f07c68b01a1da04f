/*
 * Interface for a chainable update request builder plus its factory; every request created through
 * FACTORY is a JsonUpdateRequest.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;

import java.util.List;

import org.json.JSONException;

public interface UpdateRequest {

    String build();

    UpdateRequest context(String context) throws JSONException;

    UpdateRequest protocolState(String protocolState) throws JSONException;

    UpdateRequest responses(List<byte[]> responses) throws JSONException;

    UpdateRequest serial(String serial) throws JSONException;

    /**
     * Interface fields are implicitly public static final, so callers reach the single Factory
     * through UpdateRequest.FACTORY.
     */
    Factory FACTORY = Factory.INSTANCE;

    final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        /**
         * A JSONException raised while the constructor writes the first fields reaches the caller
         * unchanged.
         */
        public final UpdateRequest create(AppInfo appInfo, PlatformInfo platformInfo, LocationData locationData) throws JSONException {
            return new JsonUpdateRequest(appInfo, platformInfo, locationData);
        }
    }
}

/*
 * Defines a fluent builder for a key-injection request. Each setter returns a KeyInjectorRequest
 * so calls can be chained, and build turns the collected values into a String. Instances come from
 * Companion.create, which returns a KeyInjectorJsonRequest made from the app, platform and
 * location info given.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;

import java.util.List;

public interface KeyInjectorRequest {

    KeyInjectorRequest context(String context);
    KeyInjectorRequest identifier(String identifier);
    KeyInjectorRequest serial(String serial);
    KeyInjectorRequest protocolState(String state);
    KeyInjectorRequest responses(List<byte[]> responses);

    String build();

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {}

        /**
         * Callers reach this method through the interface's Companion field, because interface
         * fields are implicitly public static final.
         */
        public final KeyInjectorRequest create(AppInfo appInfo,
                                               PlatformInfo platformInfo,
                                               LocationData locationData) {
            return new KeyInjectorJsonRequest(appInfo, platformInfo, locationData);
        }
    }
    // Qualified so that it is not read as a self-reference of the field below
    Companion Companion = KeyInjectorRequest.Companion.INSTANCE;
}

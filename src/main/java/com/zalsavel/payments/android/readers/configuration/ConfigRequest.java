/*
 * Declares a fluent builder for a configuration request: each setter returns a ConfigRequest so
 * that calls can be chained, and build() produces the final String. Companion.create supplies the
 * JSON implementation, seeded with app, platform and location data.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;

import java.util.List;

public interface ConfigRequest {

  Companion Companion = ConfigRequest.Companion.INSTANCE;

  String build();

  ConfigRequest context(String context);

  ConfigRequest currency(String currency);

  ConfigRequest identifier(String identifier);

  ConfigRequest protocolState(String protocolState);

  ConfigRequest responses(List<byte[]> responses);

  ConfigRequest serial(String serial);

  public static final class Companion {

    public static final Companion INSTANCE = new Companion();

    private Companion() {
    }

    /**
     * Each call returns a new JsonConfigRequest, so separate requests never share builder state.
     */
    public final ConfigRequest create(AppInfo appInfo, PlatformInfo platformInfo, LocationData location) {
      return new JsonConfigRequest(appInfo, platformInfo, location);
    }
  }
}

/*
 * Holds the retry settings for starting reader configuration, which are a 10-attempt limit and a
 * 30-second retry timeout, along with the list of configurator errors grouped as network errors.
 */
package com.zalsavel.payments.android.readers.configuration;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ConfiguratorStarterKt {
   private static final String STARTER_TAG = "ReaderConfiguratorStarter";
   private static final int MAX_ATTEMPTS = 10;
   private static final long RETRY_TIMEOUT_SEC = 30L;
   /**
    * Five error kinds are grouped here: network, unsupported conversation, empty response, empty
    * payload and backend errors.
    */
   static final List<ReaderConfigurator.Error> networkErrors = CollectionsKt.listOf(new ReaderConfigurator.Error[]{ReaderConfigurator.Error.NetworkError, ReaderConfigurator.Error.UnsupportedConversation, ReaderConfigurator.Error.EmptyResponse, ReaderConfigurator.Error.EmptyPayload, ReaderConfigurator.Error.BackendError});
}

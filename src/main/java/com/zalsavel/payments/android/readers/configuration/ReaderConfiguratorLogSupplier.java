/*
 * Supplies the ReaderConfigurator logger as a no-argument function and serves as the factory for
 * the lazy logger in ConfiguratorKt.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReaderConfiguratorLogSupplier extends Lambda implements Function0 {
   public static final ReaderConfiguratorLogSupplier INSTANCE = new ReaderConfiguratorLogSupplier();

   ReaderConfiguratorLogSupplier() {
      // An arity of 0 marks this lambda as taking no arguments, which matches Function0.
      super(0);
   }

   public final Log createLogger() {
      return Log.Companion.get("ReaderConfigurator");
   }

   @Override
   public Object invoke() {
      // Each call asks Log.Companion for the logger tagged ReaderConfigurator.
      return createLogger();
   }
}

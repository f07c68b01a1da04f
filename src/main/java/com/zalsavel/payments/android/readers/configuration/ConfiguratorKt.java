/*
 * Gathers configuration rules for each reader model: which config path a model uses, whether its
 * configuration step may be skipped, and whether a stored configuration is still current. It also
 * exposes a lazily created logger tagged ReaderConfigurator, reached through Log.Companion.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class ConfiguratorKt {
   /**
    * Reflection metadata that describes the ReaderConfigurator property and the signature of its
    * getter.
    */
   static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ConfiguratorKt.class, "readers_release"), "ReaderConfigurator", "getReaderConfigurator(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
   /**
    * One day in milliseconds, which is 86,400,000.
    */
   private static final long CONFIGURATION_CACHE_LIFETIME = TimeUnit.DAYS.toMillis(1L);
   private static final String URL_MIURA_CONFIG = "miura/config";
   private static final String URL_DATECS_CONFIG = "datecs/config";
   private static final Lazy ReaderConfigurator$delegate;

   /**
    * Maps each group of models to one relative config path, and throws for any model that is not
    * listed.
    */
   static final String configurationUrl(ReaderModel model) {
      String url;
      switch(model) {
      case DatecsV1:
      case DatecsV2:
      case DatecsTouchV1:
         url = "datecs/config";
         break;
      case Miura:
      case MiuraContactless:
         url = "miura/config";
         break;
      default:
         throw new NoWhenBranchMatchedException();
      }

      return url;
   }

   /**
    * Models in the first group may skip configuration and the second group may not; any other
    * model throws.
    */
   static final boolean getCanSkipConfiguration(ReaderModel model) {
      boolean canSkip;
      switch(model) {
      case DatecsV1:
      case DatecsV2:
      case DatecsTouchV1:
         canSkip = true;
         break;
      case Miura:
      case MiuraContactless:
         canSkip = false;
         break;
      default:
         throw new NoWhenBranchMatchedException();
      }

      return canSkip;
   }

   static final boolean isUpToDate(ReaderConfiguration configuration, long currentTimestamp, ReaderSoftwareInfo softwareInfo) {
      // A configuration is current only if all four conditions hold: its timestamp is not in the
      // future, it is under one day old, and both the software version name and the firmware
      // version match the stored ones. Example: stored at 1,000 and checked at 86,400,999 gives
      // age 86,399,999, so it is still current; at 86,401,000 the age equals the lifetime and the
      // check fails.
      return currentTimestamp >= configuration.getTimestamp() && currentTimestamp - configuration.getTimestamp() < CONFIGURATION_CACHE_LIFETIME && Intrinsics.areEqual(softwareInfo.getSoftwareVersionName(), configuration.getSoftwareVersion()) && Intrinsics.areEqual(softwareInfo.getFirmwareVersion(), configuration.getFirmwareVersion());
   }

   public static final Log getReaderConfigurator(Log.Companion companion) {
      // The companion argument is not read and only places the getter on Log.Companion. The first
      // call creates the logger through the supplier, and later calls return that same logger.
      return (Log)ReaderConfigurator$delegate.getValue();
   }

   static {
      // LazyKt.lazy without a mode is synchronized, so the logger is created at most once even
      // when several threads reach it.
      ReaderConfigurator$delegate = LazyKt.lazy((Function0)ReaderConfiguratorLogSupplier.INSTANCE);
   }
}

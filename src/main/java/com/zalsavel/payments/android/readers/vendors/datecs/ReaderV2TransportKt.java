/*
 * Shared constants for the second reader transport: a ten-second command timeout, two power-state
 * bytes, the main service UUID and four characteristic UUIDs. It also holds a transport log that
 * is built only when it is first requested.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import java.util.UUID;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.Lazy;
import kotlin.reflect.KProperty;

public final class ReaderV2TransportKt {
   static final long COMMAND_TIMEOUT_SEC = 10L;
   static final byte POWER_STATE_OFF = 48;
   static final byte POWER_STATE_ON = 49;
   /**
    * Reflection metadata describing the lazily delegated transport log property.
    */
   static final KProperty[] delegatedProperties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderV2TransportKt.class, "readers_release"), "DatecsReaderV2Transport", "getDatecsReaderV2Transport(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
   /**
    * Holds the transport log; the provider runs at most once, on the first getValue call, and
    * later calls reuse its result.
    */
   private static final Lazy datecsReaderV2TransportDelegate = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)V2TransportLogProvider.INSTANCE);
   private static final UUID DATECS_V2_MAIN_SERVICE_UUID = new UUID(5009019170844404319L, 3045458486284692145L);
   static final UUID DATECS_V2_CHARACTERISTIC_PW = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae");
   static final UUID DATECS_V2_CHARACTERISTIC_RX = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e");
   static final UUID DATECS_V2_CHARACTERISTIC_TX = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4");
   static final UUID DATECS_V2_CHARACTERISTIC_CN = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae");

   public static final UUID getDATECS_V2_MAIN_SERVICE_UUID() {
      return DATECS_V2_MAIN_SERVICE_UUID;
   }

   // Lazily created log for the transport layer
   public static final Log getDatecsReaderV2Transport(Log.Companion companion) {
      // The companion argument serves only as a receiver and is not read; every call returns the
      // same cached log.
      return (Log)datecsReaderV2TransportDelegate.getValue();
   }
}

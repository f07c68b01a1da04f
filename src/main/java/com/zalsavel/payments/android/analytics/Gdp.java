/*
 * Groups the pieces for one analytics format: an event carrying domain, subdomain, page, action
 * and a JSON payload, a time formatter, a session source and an adapter factory. The session
 * singleton forwards to a single shared implementation built with a five-minute span, and the
 * adapter factory builds adapters from user config state and app info.
 */
package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.payments.android.core.AppInfo;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public interface Gdp {


  public final class Event implements Analytics.Event {
    private final String domain;
    private final String subdomain;
    private final String page;
    private final String action;
    private final JSONObject payload;

    public final String getAction() {
      return this.action;
    }

    public final String getDomain() {
      return this.domain;
    }

    public final String getPage() {
      return this.page;
    }

    public final JSONObject getPayload() {
      return this.payload;
    }

    public final String getSubdomain() {
      return this.subdomain;
    }

    public Event(String domain, String subdomain, String page, String action, JSONObject payload) {
      this.domain = domain;
      this.subdomain = subdomain;
      this.page = page;
      this.action = action;
      this.payload = payload;
    }
  }

  public interface DataFormatter {
    String format(long time);


     final class Companion {
      static final Companion INSTANCE = new Companion();

      /**
       * Each call returns a new synchronized formatter rather than a shared one.
       */
      public final DataFormatter create() {
        return new SynchronizedDataFormatterImpl();
      }

       private Companion() {}
    }
     Companion companion =  Companion.INSTANCE;

  }

   public interface Session {
    String next(long nowMs);


     /**
      * All callers go through this one instance and its single delegate, so they all draw from the
      * same session sequence.
      */
     final class Instance implements Session {
      static final Instance INSTANCE = new Instance();
      private final SessionImpl delegate;

      @Override
      public String next(long nowMs) {
        return this.delegate.next(nowMs);
      }

       /**
        * The first argument is five minutes in milliseconds, 5 × 60 × 1000 = 300000.
        */
       private Instance() {
        // Default-argument call: mask 2 leaves the second argument at its default.
        SessionImpl sessionImpl = new SessionImpl(TimeUnit.MINUTES.toMillis(5L), null, 2, null);
        this.delegate = sessionImpl;
      }
    }

     Instance instance =  Instance.INSTANCE;

  }

   public interface Adapter extends Analytics.Adapter {

     final class Companion {
      static final Companion INSTANCE = new Companion();

      /**
       * Each call builds a new adapter around the given user config state and app info.
       */
      public final Adapter create(State<UserConfig> userConfigState, AppInfo appInfo) {

        return new GdpAdapterImpl(userConfigState, appInfo);
      }

       private Companion() {}
    }
     Companion companion =  Companion.INSTANCE;

  }
}

/*
 * Coordinates analytics dispatch: events are handed over with a tag and a scheduler, and the
 * manager exposes an observable state that is either Ready or Working with a list of dispatcher
 * and observer pairs. A single instance per process is created lazily from a context, combining
 * two clients, event storage and the shared analytics loop.
 */
package com.zalsavel.payments.android.analytics;

import android.content.Context;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONObject;

public interface AnalyticsManager {
  void startDispatching();

  void dispatch(String tag, JSONObject payload, Scheduler limit);

  com.zalsavel.android.commons.state.State<State> getState();


   final class Companion {
    private static volatile AnalyticsManager analytics;
    public static final Companion INSTANCE = new Companion();

    /**
     * Double-checked locking: the volatile field is read without the lock on the fast path, then
     * read again inside synchronized so two threads racing on first use build only one instance.
     * Once it exists, the context passed to later calls is ignored.
     */
    public final AnalyticsManager getInstance(Context context) {
      AnalyticsManager current = analytics;
      if(current != null) {
        return current;
      } else {
        AnalyticsManager result;
        synchronized(this) {
          result = analytics;
          if(result == null) {
            // Both clients are created with false, and their order here becomes the order of the
            // list passed to the implementation.
            AnalyticsClient herdClient = HerdAnalyticsClient.Companion.create(false);
            AnalyticsClient gdpClient = GdpAnalyticsClient.Companion.create(false);
            EventStorage storage = EventStorage.companion.create(context);
            AnalyticsManagerImpl impl = new AnalyticsManagerImpl(kotlin.collections.CollectionsKt.listOf(new AnalyticsClient[]{herdClient, gdpClient}), storage, AnalyticsKt.getAnalyticsLoop(EventsLoop.Companion));
            analytics = (AnalyticsManager)impl;
            result = (AnalyticsManager)impl;
          }
        }

        return result;
      }
    }

     private Companion() {}
  }
   abstract class State {
     private State() {}
      public static final class Ready extends State {
      /**
       * Ready is a single shared instance, so it can be compared by reference.
       */
      public static final Ready INSTANCE = new Ready();

      @Override
      public String toString() {
        return "Ready";
      }

       private Ready() {
        super( null );
      }
    }

     public static final class Working extends State {
      private final List<Pair<Dispatcher, StateObserver<Dispatcher.State>>> observers;

      public final List<Pair<Dispatcher, StateObserver<Dispatcher.State>>> getObservers() {
        return this.observers;
      }

      @Override
      public String toString() {
        return "Working";
      }

      public Working( List<? extends Pair<? extends Dispatcher, ? extends StateObserver<Dispatcher.State>>> observers) {
        super( null );
        // The list is cast, not copied, so the state shares the caller's list and sees any later
        // changes to it.
        this.observers = (List<Pair<Dispatcher, StateObserver<Dispatcher.State>>>)(List)observers;
      }
    }

    public State( DefaultConstructorMarker marker) {
      this();
    }
  }

   Companion companion =  Companion.INSTANCE;

}

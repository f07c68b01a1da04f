package com.zalsavel.payments.android.analytics;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import org.json.JSONObject;

/**
 * Stores events per client tag, and on startDispatching has one dispatcher per client send what is
 * stored; it is Working until every dispatcher is done, then Ready again. Everything runs on the
 * analytics loop.
 */
final class AnalyticsManagerImpl implements AnalyticsManager {
    private final List<AnalyticsClient> clients;
    private final EventStorage storage;
    private final EventsLoop loop;
    private final MutableState<State> state = MutableState.Companion.create(State.Ready.INSTANCE, null);

    AnalyticsManagerImpl(List<AnalyticsClient> clients, EventStorage storage, EventsLoop loop) {
        this.clients = clients;
        this.storage = storage;
        this.loop = loop;
    }

    @Override
    public com.zalsavel.android.commons.state.State<State> getState() {
        return state;
    }

    @Override
    public void dispatch(String tag, JSONObject payload, Scheduler scheduler) {
        loop.post(() -> {
            int limit = 50;
            for (AnalyticsClient client : clients) {
                if (client.getTag().equals(tag)) limit = client.getMaxBatchSize();
            }
            storage.put(tag, payload, limit);
            scheduler.schedule();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void startDispatching() {
        loop.post(() -> {
            if (!(stateValue instanceof State.Ready)) return Unit.INSTANCE;
            List<Pair<Dispatcher, StateObserver<Dispatcher.State>>> observers = new ArrayList<>();
            done.clear();
            for (AnalyticsClient client : clients) {
                Dispatcher dispatcher = new Dispatcher.Impl(client, storage, loop);
                StateObserver<Dispatcher.State> observer = value -> {
                    if (value instanceof Dispatcher.State.Done) {
                        loop.post(() -> {
                            done.add(dispatcher);
                            return onDispatcherDone();
                        });
                    }
                };
                observers.add(new Pair<>(dispatcher, observer));
            }
            set(new State.Working(observers));
            for (Pair<Dispatcher, StateObserver<Dispatcher.State>> pair : observers) {
                pair.getFirst().getState().addObserver(pair.getSecond(), loop);
                pair.getFirst().start();
            }
            return Unit.INSTANCE;
        });
    }

    /** The state as the loop last set it. */
    private State stateValue = State.Ready.INSTANCE;

    private void set(State next) {
        stateValue = next;
        state.update(previous -> next);
    }

    private Unit onDispatcherDone() {
        if (!(stateValue instanceof State.Working)) return Unit.INSTANCE;
        List<Pair<Dispatcher, StateObserver<Dispatcher.State>>> observers = ((State.Working) stateValue).getObservers();
        for (Pair<Dispatcher, StateObserver<Dispatcher.State>> pair : observers) {
            if (!done.contains(pair.getFirst())) return Unit.INSTANCE;
        }
        for (Pair<Dispatcher, StateObserver<Dispatcher.State>> pair : observers) {
            pair.getFirst().getState().removeObserver(pair.getSecond());
        }
        set(State.Ready.INSTANCE);
        return Unit.INSTANCE;
    }

    /** Dispatchers of the current run that are done. */
    private final List<Dispatcher> done = new ArrayList<>();
}
